package com.calreren.sdk.ui.view;

/**
 * Releases the shape on the UI thread; it assumes the shape has not already been cleared.
 */
final class BackgroundClearTask implements Runnable {
	private BackgroundDrawer owner;
	BackgroundClearTask(BackgroundDrawer owner) { this.owner = owner; }
	@Override
	public final void run() {
		// Removing the callback stops the view from being asked to redraw through this drawable.
		owner.backgroundShape.setCallback(null);
		owner.backgroundShape = null;
	}
}
