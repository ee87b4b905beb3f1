package com.calreren.sdk.ui.view;

import android.os.Handler;
import android.os.Message;

/**
 * Advances and redraws a LoadingBarView about every 125 ms while the bar is shown.
 */
final class RedrawHandler extends Handler {
	private LoadingBarView view;
	private RedrawHandler(LoadingBarView view) { this.view = view; }
	RedrawHandler(LoadingBarView view, byte ignored) { this(view); }
	public final void scheduleNext(long delay) {
		// Only one pending message is kept; the delay argument is ignored and 125 ms is always
		// used.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), 125);
	}	
	@Override
	public final void handleMessage(Message msg) {
		// A hidden bar stops the timer; showing it again or reset() starts it anew.
		if (view.getVisibility() == android.view.View.VISIBLE) {
			view.advance();
			scheduleNext(125);
		}
	}
}
