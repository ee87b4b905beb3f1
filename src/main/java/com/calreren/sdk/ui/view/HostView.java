/*
 * A plain View bound to a Component: bind creates a new ViewBinding with addToRoot true, so the
 * view is added to the container on the UI thread; getContent returns null until bind runs.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.scene.Component;

public class HostView extends View implements ContentSource {
	private static final String TAG = HostView.class.getSimpleName();
	ViewBinding binding;

	public HostView(Context context) {
		super(context);
	}

	@Override
	public final ViewBinding getContent() {
		return binding;
	}
	
	public final void bind(Activity hostActivity, Component model, ViewGroup container, FrameLayout.LayoutParams lp) {
		binding = new ViewBinding();
		binding.bind(hostActivity, model, this, container, lp, true);
	}
}
