/*
 * Animation clock for LoadingBarView: each message calls advance and re-posts itself 125 ms later,
 * with pending messages removed first so only one stays queued.
 */
package com.calreren.sdk.ui.view;

import android.os.Handler;
import android.os.Message;

final class RedrawHandler extends Handler {
	private LoadingBarView view;
	private RedrawHandler(LoadingBarView view) { this.view = view; }
	RedrawHandler(LoadingBarView view, byte ignored) { this(view); }
	public final void scheduleNext(long delay) {
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), 125);
	}	
	@Override
	public final void handleMessage(Message msg) {
		view.advance();
		scheduleNext(125);
	}
}
