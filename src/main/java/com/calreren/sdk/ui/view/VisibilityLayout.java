/*
 * ContainerView bound to a FormComponent: bind runs the superclass attach with the given position
 * values, then shows the layout or sets it GONE from the model's visibility, so a hidden form
 * takes no space.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class VisibilityLayout extends ContainerView {
	
	private static final String TAG = VisibilityLayout.class.getSimpleName();
	
	public VisibilityLayout(Context context) {
		super(context);
	}

	public final void bind(Activity hostActivity, ViewGroup rootGroup, com.calreren.sdk.scene.FormComponent model, ViewGroup.LayoutParams desiredLayoutParams, int x, int y, int z) {
		super.attach(hostActivity, rootGroup, model, desiredLayoutParams, x, y, z);
		setVisibility(model.isVisible() ? View.VISIBLE : View.GONE);
	}
}
