/*
 * UI-thread task that sets a plain background color on a view; BackgroundDrawer posts it when no
 * rounded shape is used.
 */
package com.calreren.sdk.ui.view;

import android.view.View;

final class BackgroundColorTask implements Runnable {
	private View target;
	private int color;
	BackgroundColorTask(BackgroundDrawer backgroundDrawer, View view, int color) { target = view; this.color = color; }
	@Override
	public final void run() { target.setBackgroundColor(color); }
}
