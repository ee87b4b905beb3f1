/*
 * Ties a view to its Component for the lifetime of one binding. bind links the two, creates the
 * background drawer and an optional overlay, applies opacity, visibility and text color, and may
 * post adding the view to its container. Later update calls each change one aspect and act only
 * while isAttached holds, and destroy ends the binding for good.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calreren.sdk.scene.Gradient;

public class ViewBinding {
	com.calreren.sdk.scene.Component model;
	ContentSource view;
	BackgroundDrawer backgroundDrawer;
	ShapedOverlayView animator;
	FrameLayout.LayoutParams layoutParams;
	boolean destroyed = false;

	/**
	 * A ContainerView hands touch and layout to its touch target, so the background and overlay
	 * are built on that view instead.
	 */
	private ContentSource resolveView() {
		if (view instanceof ContainerView) {
			return ((ContainerView)view).getTouchTarget();
		}
		else {
			return view;
		}
	}
	
	
	public void destroy() {
		// The destroyed flag makes repeat calls do nothing; the drawer releases its shape on the
		// UI thread.
		if(!destroyed){
			destroyed = true;
			view = null;
			model = null;
			layoutParams = null;
			if (backgroundDrawer != null) {
				backgroundDrawer.clearBackground();
				backgroundDrawer = null;
			}
			if (animator != null) {
				animator.dispose();
				animator = null;
			}
		}
	}

	void bind(Activity hostActivity, com.calreren.sdk.scene.Component model, ContentSource view, 
			ViewGroup container, FrameLayout.LayoutParams lp, boolean addToRoot) {
		
		this.model = model;
		this.model.setView(view);
		this.view = view;
		((View)this.view).setTag(model.getName());
		layoutParams = lp;
		// Gradient models get no BackgroundDrawer, so every background step below skips them.
		if (!(model instanceof Gradient)) {
			backgroundDrawer = new BackgroundDrawer();
			backgroundDrawer.setupBackground(((View)this.view), model);
		}
		if (this.model.hasOverlay()) {
			animator = ShapedOverlayView.create(resolveView(), model, container, lp);
		}
		// These run after the fields are set, because each one requires isAttached.
		applyAlpha();
		applyVisibility();
		applyTextColor();
		if(addToRoot) {
			// Adding to the container is posted to the activity's UI thread, so the view appears
			// after bind returns.
			hostActivity.runOnUiThread(new AddChildTask(this,container,lp));
		}
	}
	
	public void updateLayout(FrameLayout.LayoutParams layoutParams) {
		if (isAttached()) {
			this.layoutParams = layoutParams;
			boolean scrollable = true;
			View v;
			if (view instanceof ContainerView) {
				ContentSource viewToTouch = ((ContainerView)view).getTouchTarget();
				v = (View)viewToTouch;
				if(viewToTouch instanceof SwipeableScrollView)
					scrollable = ((SwipeableScrollView)viewToTouch).scrollable;
				else if(viewToTouch instanceof ScrollContainer)
					scrollable = ((ScrollContainer)viewToTouch).scrollable;
			}
			else {
				v = (View)view;
			}

			// When the scroll target has scrolling disabled, the new params are recorded but not
			// applied to the view.
			if(scrollable){
				v.setLayoutParams(layoutParams);
				v.postInvalidate();
			}
		
		}

	}
	
	public void detachModel() {
		model = null;
	}
	
	public com.calreren.sdk.scene.Component getModel() { return model; }
	public boolean isAttached() {
		// A binding counts as live only while it and its model are both undestroyed and both
		// references are set.
		return model != null && !model.isDestroyed() && view != null && !destroyed;
	}
	public FrameLayout.LayoutParams getLayoutParams() { return layoutParams; }
		
	/**
	 * Returns 0 when detached.
	 */
	public float getAlpha2() { return isAttached() ? ((View)view).getAlpha() : 0.0f; }
	
	public void applyAlpha() {
		if (isAttached()) {
			double opacity = model.getOpacity();
			((View)view).setAlpha((float)opacity);
			if(backgroundDrawer != null)
				backgroundDrawer.applyAlpha(opacity);
			if(animator != null) {
				animator.setOpacity(opacity);
			}
		}
	}

	public void applyVisibility() {
		if (isAttached()) {
			// GONE is used rather than INVISIBLE, so a hidden view gives up its layout space.
			boolean visible = model.isVisible();
			((View)view).setVisibility(visible ? View.VISIBLE : View.GONE);
			if(animator != null) {
				animator.setShown(visible);
			}
		}
	}

	public void refreshAnimator() {
		if (isAttached()) {
			if (backgroundDrawer != null) {
				backgroundDrawer.refreshBackground(((View)resolveView()), model);
			}
			// The overlay is reconfigured, created against the view's parent, or disposed and
			// removed, to match hasOverlay.
			if (model.hasOverlay()) {
				if (animator != null) {
					animator.applyConfig(model, layoutParams);
				}
				else {
					animator = ShapedOverlayView.create(
							resolveView(), model, (ViewGroup)((View)view).getParent(), layoutParams);
				}
			}
			else if(animator != null) {
				// The local copy lets the posted task remove the old overlay after the field has
				// been cleared.
				final ShapedOverlayView oldAnimator = animator;
				oldAnimator.dispose();
				animator = null;
				com.calreren.sdk.infra.CalrerenCore.getInstance().runOnUiThread(new RemoveViewTask(oldAnimator));
			}
		}
	}
	
	public void applyText() {
		if (isAttached()) {
			// Repaints the background with the model's background color, or 0 if it cannot be
			// parsed.
			String text = model.getBackgroundColor();
			if (backgroundDrawer != null) {
				backgroundDrawer.paintBackground(((View)resolveView()), com.calreren.sdk.media.CommonUtils.parseColorOrDefault(text, 0));
			}
		}
	}

	public void applyTextColor() {
		if (isAttached()) {
			if (view instanceof StyledTextView) {
				int color = resolveTextColor();
				((StyledTextView)view).setTextColor(color);
			}
			else if (view instanceof ValidatedEditText) {
				int color = resolveTextColor();
				((ValidatedEditText)view).setTextColor(color);
			}
		}
	}

	int resolveTextColor() {
		String textColor = isAttached() ? model.getTextColor() : "";
		// Unparseable colors fall back to Color.BLACK.
		return com.calreren.sdk.media.CommonUtils.parseColorOrDefault(textColor, Color.BLACK);
	}
}
