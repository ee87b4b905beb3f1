/*
 * Detaches an overlay view from whatever parent holds it, and does nothing when the overlay has no
 * parent.
 */
package com.calreren.sdk.ui.view;

import android.view.ViewGroup;

final class RemoveViewTask implements Runnable
{
	private ShapedOverlayView overlayView;
	
	RemoveViewTask(ShapedOverlayView view)
	{
		overlayView = view;
	}
	
	@Override
	public final void run()
	{
		if (overlayView.getParent() != null)
		{
			((ViewGroup) overlayView.getParent()).removeView(overlayView);
		}
	}
}
