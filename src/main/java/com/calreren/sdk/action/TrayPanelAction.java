/*
 * Tray action that shows a panel on one edge with a size and template and component ids, or closes
 * the tray. create builds a fixed action from given values; parse builds a non-fixed one from a
 * JSON array whose first element picks the type through ActionTypeIds. execute either closes
 * through TrayAction.execute or calls the activity's showTrayPanel with this action, which exposes
 * getEdge, getSize, isFixed and the ids. copy and copyTray both return the same full copy.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;
import org.json.simple.JSONArray;

/**
 * Opens a tray panel on one edge with a given size and content ids, or closes the tray.
 */
public final class TrayPanelAction extends TrayAction {
	/**
	 * False for parsed actions; when true, a toggle always takes the show path.
	 */
	private boolean fixed;
	/**
	 * 1 top, 2 right, 3 bottom, 0 for anything else.
	 */
	private int edge;
	private PropertyValue size;

	public static TrayPanelAction create(int edge, int size,
										 String templateId,
										 String compId,
										 boolean fixed){
		TrayPanelAction action = new TrayPanelAction();
		action.fixed = true;
		action.type = 23;
		action.edge = edge;
		// No scene exists here, so the holders are built with a null component; the size is boxed
		// as an Integer.
		action.size = PropertyValue.ofValue(null, 4, Integer.valueOf(size), 0);
		action.tId = PropertyValue.ofValue((Component)null, 6, templateId, 0);
		action.cId = PropertyValue.ofValue((Component)null, 6, compId, 0);
		return action;
	}

	public static TrayPanelAction parse(Component scene, JSONArray array) {
		TrayPanelAction action = new TrayPanelAction();
		action.setScene(scene);
		// The type comes from element 0, so a single class serves the close, toggle and other tray
		// types.
		action.type = ActionTypeIds.typeOf(ExpressionValues.getStringAt(array, 0));
		action.fixed = false;
		String edgeArg   = null;
		int length       = array.size();
		edgeArg     = (length > 1) ? ExpressionValues.getStringAt(array, 1) : null;

		// Matching ignores case: "Top" gives 1, "RIGHT" gives 2, "bottom" gives 3, and "left", any
		// other word or a missing argument gives 0.
		action.edge = StringUtils.isNotEmpty(edgeArg) ?
			(Helpers.textEquals("top", edgeArg, true)
				? 1 :
				Helpers.textEquals("right", edgeArg, true)
					? 2 :
					Helpers.textEquals("bottom", edgeArg, true)
						? 3 : 0) : 0;
		final String sizeString = (length > 2) ? ExpressionValues.getStringAt(array, 2) : null;
		// 200 is passed as the fallback value alongside the size string from position 2.
		action.size = PropertyValue.ofCoerced(scene, 4,
										 	  sizeString, Integer.valueOf(200),
										 	  0);
		final String tIdString = (length > 3) ? ExpressionValues.getStringAt(array, 3) : null;
		// The id holders get null as their fallback, so a missing position carries no id.
		action.tId = PropertyValue.ofCoerced(scene, 6,
												tIdString, null,
												0);
		final String cIdString = (length > 4) ? ExpressionValues.getStringAt(array, 4) : null;
		action.cId = PropertyValue.ofCoerced(scene, 6,
											 cIdString, null,
											 0);
		return action;
	}
	@Override
	public final void execute() {
		if(done) {
			ActionQueue.getInstance().finishAction(this);
		} else if(type == ActionTypeIds.TRAY_CLOSE || (type == ActionTypeIds.TRAY_TOGGLE && !fixed && CalrerenCore.getInstance().getActivity().isDrawerOpen())) {
			// close_tray, and toggle_tray on an open tray, hide it through TrayAction; a fixed
			// (reload) action always opens.
			super.execute();
		} else {
			// Reached for any other type and for a toggle when the tray is fixed or the drawer is
			// closed. For example, toggle_tray with the drawer closed opens the panel here.
			CalrerenCore.getInstance().getActivity().showTrayPanel(this);
		}
	}

	@Override
	public final boolean isSameAs(Action action) {
		if(action == null || !(action instanceof TrayPanelAction)) return false;
		TrayPanelAction dialog = (TrayPanelAction) action;
		// fixed is not compared; edge and size are checked here, and TrayAction compares the ids
		// and the base fields.
		return edge  			   == dialog.edge &&
			   Helpers.objectEquals(size, dialog.size) &&
			   super.isSameAs(dialog);
	}
	@Override
	public final void reset() {
		// size is cleared whatever the done state; the ids follow TrayAction.reset, which acts
		// only while not done.
		if(null != size) {
			size.clear();
			size = null;
		}
		super.reset();
	}
	@Override
	public final String describe() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("TRAY>");
		// The edge is always written, so even an action with no holders gives "TRAY>,mEdge=0".
		strBuilder.append(",mEdge=").append(edge);
		if(size != null) {
			strBuilder.append(",mSize=").append(size.getValueLazily());
		}
		if(tId != null) {
			strBuilder.append(",tId=").append(tId.getValueLazily());
		}
		if(tId != null) {
			strBuilder.append(",cId=").append(cId.getValueLazily());
		}
		return strBuilder.toString();
	}
	@Override
	public final Action copy() {
		return copyFields();
	}

	public final int getEdge() {
		return edge;
	}
	public final boolean isFixed() {
		return fixed;
	}
	public final int getSize() {
		// Falls back to 200 when the size holder is absent, matching the parse default.
		return size != null ? CommonUtils.toInt(size.getValueLazily()) : 200;
	}

	@Override
	public final TrayAction copyTray(){
		return copyFields();
	}

	/**
	 * Shared by copy and copyTray; copies edge, fixed and each holder, keeping null holders as
	 * null.
	 */
	private TrayPanelAction copyFields() {
		TrayPanelAction action = new TrayPanelAction();
		copyInto(this, action);
		action.edge = edge;
		action.fixed = fixed;
		action.tId = (tId != null) ? tId.copy() : null;
		action.cId = (cId != null) ? cId.copy() : null;
		action.size = (size != null) ? size.copy() : null;
		return action;
	}

	@Override
	public final String toString() {
		return super.toString();
	}
}
