/*
 * Builds a view's background from a Component: a rounded-rectangle ShapeDrawable when any corner
 * radius is non-zero, otherwise a plain background color. The shape lives in backgroundShape,
 * which the apply and clear tasks read and write on the UI thread and which applyAlpha and
 * paintBackground later adjust in place. setupBackground and refreshBackground both lead to
 * applyBackground, and clearBackground releases the shape.
 */
package com.calreren.sdk.ui.view;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.EditText;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;

class BackgroundDrawer {
	private static final String TAG = BackgroundDrawer.class.getSimpleName();
	ShapeDrawable backgroundShape = null;

	/**
	 * Text fields never get a shape and return before backgroundShape is touched, so they keep any
	 * earlier one. When ascync is false, a new shape is only stored and not set on the view.
	 */
	private void applyBackground(View view, Component model, boolean ascync) {
		if (view == null) return;
		ShapeDrawable backgroundDrawable = null;
		if (view instanceof EditText) {
			applyFallbackColor(view, model);
			return;
		}
		if(model != null && !model.isDestroyed() && model.getRoundedCorners() != null){
			if (model.getRoundedCorners().getTopLeft() != null) {
				int topLeftRadius = com.calreren.sdk.media.CommonUtils.dpToPxInt(com.calreren.sdk.media.CommonUtils.toInt(
						model.getRoundedCorners().getTopLeft().getValue()));
				int topRightRadius = com.calreren.sdk.media.CommonUtils.dpToPxInt(com.calreren.sdk.media.CommonUtils.toInt(
						model.getRoundedCorners().getTopRight().getValue()));
				int bottomRightRadius = com
						.calreren
						.sdk
						.media
						.CommonUtils
						.dpToPxInt(com.calreren.sdk.media.CommonUtils.toInt(model.getRoundedCorners().getBottomRight().getValue()));
				int bottomLeftRadius = com
						.calreren
						.sdk
						.media
						.CommonUtils
						.dpToPxInt(com.calreren.sdk.media.CommonUtils.toInt(model.getRoundedCorners().getBottomLeft().getValue()));
				// All four radii zero means square corners, so no shape is built and the fallback
				// color path runs instead.
				if (topLeftRadius != 0 || topRightRadius != 0 || bottomLeftRadius != 0 || bottomRightRadius != 0) {
					RoundRectShape rectShape;
					// RoundRectShape takes an x and a y radius per corner, clockwise from
					// top-left, so each value appears twice.
					float[] radii = {
							topLeftRadius, topLeftRadius, //Top Left
							topRightRadius, topRightRadius, //Top Right
							bottomRightRadius, bottomRightRadius, //Bottom Right
							bottomLeftRadius, bottomLeftRadius //Bottom Left
					};
					rectShape = new RoundRectShape(radii, null, null);
					backgroundDrawable = new ShapeDrawable(rectShape);
					// An opacity of 0.5 gives an alpha of (int)(0.5 * 255) = 127.
					if (Helpers.isSet(model.getOpacity()))
						backgroundDrawable.setAlpha((int) (model.getOpacity() * 255));
					int bgColor = com.calreren.sdk.media.CommonUtils.parseColorOrDefault(model.getBackgroundColor(), 0);
					Paint mPaint = backgroundDrawable.getPaint();
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setAntiAlias(true);
					mPaint.setColor(bgColor);
				}
			}
		}
		// A null here also replaces any earlier shape, so a model that has lost its rounding falls
		// back to a plain color.
		backgroundShape = backgroundDrawable;

		if (backgroundShape == null) {
			applyFallbackColor(view, model);
			return;
		}
		// refreshBackground passes false for RoundedGradientView, so those views get the shape
		// stored but not posted.
		if(ascync){
			CalrerenCore.getInstance().runOnUiThread(new BackgroundApplyTask(this, view));
		}
	}

	private void applyFallbackColor(View view, Component model) {
		if (view == null || model == null || model.isDestroyed()) return;

		int bgColor = com.calreren.sdk.media.CommonUtils.parseColorOrDefault(model.getBackgroundColor(), 0);
		// A color that parses to 0, whether fully transparent black or unparseable, leaves the
		// view's background untouched.
		if (bgColor != 0) {
			com.calreren.sdk.infra.CalrerenCore.getInstance().runOnUiThread(new BackgroundColorTask(this, view, bgColor));
		}
	}
	
	public final void clearBackground() {
		// The posted task checks for null again, since the shape may be gone by the time it runs.
		if (backgroundShape != null) {
			com.calreren.sdk.infra.CalrerenCore.getInstance().runOnUiThread(new BackgroundClearTask(this));
		}
	}
	
	final void applyAlpha(double d) {
		if (backgroundShape != null) backgroundShape.setAlpha((int)(255 * d));
	}
	/**
	 * Without a shape the color goes straight onto the view; with one, the shape's paint is
	 * recolored so the rounded corners stay.
	 */
	final void paintBackground(View view, int color) {
		if(backgroundShape == null){
			view.setBackgroundColor(color);
			view.invalidate();
		}else {
			Paint mPaint = backgroundShape.getPaint();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(true);
			mPaint.setColor(color);
			backgroundShape.invalidateSelf();
		}
	}
	final void refreshBackground(View view, Component model) {
		if (view != null) {
			applyBackground(view, model, !(view instanceof RoundedGradientView));
		}
		if (backgroundShape != null) {
			backgroundShape.invalidateSelf();
		}
	}
	final void setupBackground(View view, Component model) {
		applyBackground(view, model, true);
	}
	
}
