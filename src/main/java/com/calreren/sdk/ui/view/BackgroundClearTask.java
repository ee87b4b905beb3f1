package com.calreren.sdk.ui.view;

/**
 * Releases the shape on the UI thread; does nothing if the shape has already been cleared.
 */
final class BackgroundClearTask implements Runnable {
	private BackgroundDrawer owner;
	BackgroundClearTask(BackgroundDrawer owner) { this.owner = owner; }
	@Override
	public final void run() {
		if (owner.backgroundShape == null) {
			return;
		}
		// Removing the callback stops the view from being asked to redraw through this drawable.
		owner.backgroundShape.setCallback(null);
		owner.backgroundShape = null;
	}
}
