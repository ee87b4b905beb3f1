/*
 * Queued action that carries a title, subject, URL and text for a share request. parse fills the
 * four PropertyValue holders from array positions 1 to 4, each coerced with its own final
 * argument. execute hands the action to AppLifecycle.openShareDialog, which can read the four
 * getters; only the done path calls finishAction here. reset, copy and isSameAs treat the four
 * holders together with the base state.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.share.AppLifecycle;
import org.json.simple.JSONArray;

public final class ShareAction extends Action {
	private PropertyValue mTitle, mSubject, mText, mUrl;

	public static ShareAction parse(Component scene, JSONArray array) {
		ShareAction share = new ShareAction();
		share.type = 22;
		share.setScene(scene);

		String value = null;
		int length   = array.size();
		// The array order is title, subject, URL, text, which differs from the field order.
		// Strings are not unquoted, and a missing trailing position passes null as both input and
		// fallback.
		value        = (length > 1) ? ExpressionValues.getStringAt(array, 1) : null;
		share.mTitle =
			PropertyValue.ofCoerced(scene, 6, value, value, 180);

		value = (length > 2) ? ExpressionValues.getStringAt(array, 2) : null;
		share.mSubject =
			PropertyValue.ofCoerced(scene, 6, value, value, 179);

		value = (length > 3) ? ExpressionValues.getStringAt(array, 3) : null;
		share.mUrl =
			PropertyValue.ofCoerced(scene, 6, value, value, 181);

		value = (length > 4) ? ExpressionValues.getStringAt(array, 4) : null;
		share.mText =
			PropertyValue.ofCoerced(scene, 6, value, value, 182);

		return share;
	}
	@Override
	public final void execute() {
		// A done action only reports completion and opens no dialog.
		if(done) {
			ActionQueue.getInstance().finishAction(this);
		} else {
			AppLifecycle.getInstance().openShareDialog(this);
		}
	}
	@Override
	public final boolean isSameAs(Action action) {
		if(action == null || !(action instanceof ShareAction)) return false;
		ShareAction share = (ShareAction)action;
		// All four holders must be equal under Helpers.objectEquals, and the base fields must
		// match too.
		return Helpers.objectEquals(mUrl, share.mUrl) 	 &&
			   Helpers.objectEquals(mSubject, share.mSubject) &&
			   Helpers.objectEquals(mText, share.mText) 		 &&
			   Helpers.objectEquals(mTitle, share.mTitle) 	 &&
			   super.isSameAs(share);
	}
	@Override
	public final void reset() {
		// All four holders are cleared and dropped only while not done.
		if(!done) {
			if(mTitle != null) {
				mTitle.clear();
				mTitle = null;
			}
			if(mSubject != null) {
				mSubject.clear();
				mSubject = null;
			}
			if(mText != null) {
				mText.clear();
				mText = null;
			}
			if(mUrl != null) {
				mUrl.clear();
				mUrl = null;
			}
			super.reset();
		}
	}
	@Override
	public final String describe() {
		String title = getTitle();
		StringBuilder res = new StringBuilder();
		// Only the title appears, with no label: a title of "Hello" gives "SHARE>Hello", and a
		// missing title gives "SHARE>title=null".
		res.append("SHARE>").append(title != null ? title : "title=null");
		return res.toString();
	}
	@Override
	public final Action copy() {
		ShareAction action = new ShareAction();
		copyInto(this, action);
		// Each holder is replaced by its own copy() result, and a null holder stays null.
		action.mTitle = (mTitle != null) ? mTitle.copy() : null;
		action.mUrl   = (mUrl != null) ? mUrl.copy() : null;
		action.mSubject = (mSubject != null) ? mSubject.copy() : null;
		action.mText    = (mText != null) ? mText.copy() : null;
		return action;
	}
	public final String getTitle() {
		// Each getter resolves its holder lazily at call time and returns null when the holder is
		// absent.
		return (mTitle != null) ? CommonUtils.toStringValue(mTitle.getValueLazily()) : null;
	}
	public final String getSubject() {
		return (mSubject != null) ? CommonUtils.toStringValue(mSubject.getValueLazily()) : null;
	}
	public final String getText() {
		return (mText != null) ? CommonUtils.toStringValue(mText.getValueLazily()) : null;
	}
	public final String getUrl() {
		return (mUrl != null) ? CommonUtils.toStringValue(mUrl.getValueLazily()) : null;
	}
	@Override
	public final String toString() {
		return super.toString();
	}
}
