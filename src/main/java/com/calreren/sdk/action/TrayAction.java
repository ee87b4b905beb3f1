/*
 * Base for tray actions. It holds template-id and component-id holders that together make a
 * CompositeKey. By default execute refreshes the activity's drawer and then finishes in the queue.
 * There is no factory here; subclasses fill tId and cId directly. copy goes through copyTray so
 * that a subclass can copy its own fields.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.PropertyValue;

public class TrayAction extends Action {
	/**
	 * Package-private so that TrayPanelAction can assign them in its factories.
	 */
	PropertyValue tId, cId;

	@Override
	public void execute() {
		// The drawer is refreshed only when not done, but finishAction runs either way.
		if(!done)
			CalrerenCore.getInstance().getActivity().refreshDrawer();
		ActionQueue.getInstance().finishAction(this);
	}

	@Override
	public boolean isSameAs(Action action) {
		if(action == null || !(action instanceof TrayAction)) return false;
		TrayAction trayAction = (TrayAction) action;
		return Helpers.objectEquals(tId, trayAction.tId) &&
		Helpers.objectEquals(cId, trayAction.cId) &&
				super.isSameAs(trayAction);
	}

	@Override
	public void reset() {
		if(!done) {
			if (null != tId){
				tId.clear();
				tId = null;
			}
			if (null != cId){
				cId.clear();
				cId = null;
			}
			super.reset();
		}
	}

	@Override
	public String describe() {
		return "TRAY";
	}

	@Override
	public Action copy() {
		// Delegates so that an override of copyTray also governs copy.
		return copyTray();
	}

	public TrayAction copyTray() {
		TrayAction action = new TrayAction();
		copyInto(this, action);
		action.cId = (cId != null) ? cId.copy() : null;
		action.tId = (tId != null) ? tId.copy() : null;
		return action;
	}

	public final String getTId() {
		return tId != null ? CommonUtils.toStringValue(tId.getValueLazily()) : null;
	}
	public final String getCId() {
		return cId != null ? CommonUtils.toStringValue(cId.getValueLazily()) : null;
	}

	public final CompositeKey toKey() {
		// Built from the resolved string ids, so either part can be null when its holder is
		// absent.
		return CompositeKey.of(getTId(), getCId());
	}
}
