/*
 * Inserts a border overlay into a parent group as a Runnable; ShapedOverlayView.create posts it to
 * the UI thread after configuring the overlay.
 */
package com.calreren.sdk.ui.view;

import android.view.View;
import android.view.ViewGroup;

final class AddViewTask implements Runnable
{
	private ShapedOverlayView view;
	private ViewGroup parent;
	private ContentSource contentSource;

	AddViewTask(ShapedOverlayView view, ViewGroup parent, ContentSource contentSource)
	{
		this.view = view;
		this.parent = parent;
		this.contentSource = contentSource;
	}

	@Override
	public final void run()
	{
		// Inserting at the content's index pushes the content one slot later, so the overlay is
		// drawn just beneath it; when the content is not a child (-1) the overlay is appended last
		// instead.
		int index = this.parent.indexOfChild((View) this.contentSource);
		if (index == -1)
		{
			this.parent.addView(this.view, view.layoutParams);
		}
		else
		{
			this.parent.addView(this.view, index, view.layoutParams);
		}
	}
}
