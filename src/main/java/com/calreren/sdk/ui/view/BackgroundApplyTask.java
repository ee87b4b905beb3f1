/*
 * UI-thread task that sets the drawer's current rounded shape as the view's background, doing
 * nothing if the shape is null by then.
 */
package com.calreren.sdk.ui.view;

import android.view.View;

final class BackgroundApplyTask implements Runnable {
	private BackgroundDrawer owner;
	private View target;

	BackgroundApplyTask(BackgroundDrawer owner, View view) {
		this.owner = owner;
		target = view;
	}

	@Override
	public final void run() {
		if(owner.backgroundShape != null)
			target.setBackground(owner.backgroundShape);
	}
}
