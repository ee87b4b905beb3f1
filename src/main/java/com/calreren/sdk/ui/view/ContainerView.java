/*
 * Hosts one scene component as a FrameLayout and, depending on its sizes and flags, wraps itself
 * in scroll and pull-to-refresh containers. attach decides the wrappers, posts a ScrollAttachTask
 * to the UI thread to insert them, and builds a TouchDispatcher rooted at the outermost scroller.
 * getParentContainer and getTouchTarget walk the same nesting, which from outside in is refresh
 * layout, vertical scroller, horizontal scroller, this view. Teardown comes in layers:
 * releaseResources frees this view's helpers, recycleChildren releases child views and bindings,
 * and destroyTree destroys the models recursively.
 */
package com.calreren.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.ActionNode;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.style.RoundedCorners;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public class ContainerView extends FrameLayout implements ContentSource {
	
	@SuppressWarnings("unused")
	private static final String TAG = ContainerView.class.getSimpleName();
	
	/**
	 * Params for this view inside its scroller, or null when it is not wrapped; handed to
	 * ScrollAttachTask.
	 */
	private FrameLayout.LayoutParams layoutParams;
	ScrollContainer verticalScroller;
	SwipeableScrollView horizontalScroller;
	Component pageData;
	PullToRefreshLayout refreshView;
	ViewBinding viewHelper;
	/**
	 * Set by attach or markReady and only read back through getMode.
	 */
	private int mode;
	private TouchDispatcher gestureHandler;
	private SceneState contentModel;
	
	/**
	 * Tears down a vertical scroller: a horizontal scroller nested inside it is released, which
	 * also recycles the content; otherwise the content view directly inside is recycled. The local
	 * horizontalScroller here is not the field.
	 */
	private void releaseVertical(ScrollContainer vertical) {
		vertical.unbind();
		SwipeableScrollView horizontalScroller = null;
		if (vertical.getChildCount() > 0) {
			int childCount = vertical.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View childView = vertical.getChildAt(i);
				if (childView instanceof SwipeableScrollView) {
					horizontalScroller = (SwipeableScrollView) childView;
					break;
				}
			}
		}
		if (horizontalScroller != null)  {
			releaseHorizontal(horizontalScroller);
		}
		else {
			ContainerView content = vertical.findContentView();
			if (content != null) {
				content.recycleChildren();
			}
		}
	}
	
	private static void releaseHorizontal(SwipeableScrollView horizontal) {
		horizontal.release();
		
		ContainerView content = horizontal.findContentLayout();
		if (content != null) {
			content.recycleChildren();
		}
	}
	
	public ContainerView(Context context) {
		super(context);
	}

	@Override
	public final ViewBinding getContent() {
		return viewHelper;
	}
	
	public final void markReady(int mode) {
		this.mode = mode;
	}
	
	public final void attach(Activity activity, ViewGroup parent, Component elementNode, ViewGroup.LayoutParams params, int visibility, int index, int mode) {
		this.pageData = elementNode;
		this.mode = mode;
		this.viewHelper = new ViewBinding();
		viewHelper.bind(activity, elementNode, this, parent, (FrameLayout.LayoutParams) params, false);
		
		ActionNode refreshAction = elementNode.getRefreshAction();
		// Wrap elements with PullToRefresh, ScrollViews according to elementNode properties.
		int width = elementNode.getContentWidth();
		int height = elementNode.getContentHeight();
		// Wrappers are decided only when the component has a width dimension; otherwise the view
		// is unwrapped and no new scrollers are made.
		if (elementNode.getDimensions() != null && elementNode.getDimensions().getWidth() != null) {
			int visibleWidth = elementNode.getDimensions().getWidth().getIntValue();
			int visibleHeight = elementNode.getDimensions().getHeight().getIntValue();
			
			horizontalScroller = null;
			verticalScroller = null;
			refreshView = null;
			// The +2 tolerance ignores small overflows: with a visible width of 320, content 322
			// wide gets no horizontal scroller but 323 does. The scroll settings can require one
			// regardless of size.
			boolean requiresHorizontalScroller = width > visibleWidth + 2 || (elementNode.isScrollEnabled() && elementNode.getScrollSettings().getHorizontal().isEnabled());
			if (requiresHorizontalScroller) {
				horizontalScroller = new SwipeableScrollView(activity, this.pageData);
			}
			// A refresh action or either scroll flag forces a vertical scroller even when the
			// content fits.
			boolean requiresVerticalScroller = height > visibleHeight + 2 || refreshAction != null || elementNode.isVerticalScrollEnabled() || elementNode.isScrollEnabled();
			if (requiresVerticalScroller) {
				verticalScroller = new ScrollContainer(activity, this.pageData);
			}
			// Pull-to-refresh only wraps a purely vertical scroller; with a horizontal scroller
			// present the refresh action is not wired.
			if (verticalScroller != null && horizontalScroller == null && refreshAction != null) {
				refreshView = new PullToRefreshLayout(CalrerenCore.getInstance().getActivity());
				refreshView.setTag(elementNode.getName() + "srl");
				elementNode.getRefreshAction();
				refreshView.listener = refreshAction;
			}
			
			this.layoutParams = null;
			// A vertical scroller takes precedence: the content spans the width and grows in
			// height, while a horizontal-only scroller gets the transpose.
			if (verticalScroller != null) {
				this.layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			else if (horizontalScroller != null) {
				this.layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
		else {
			this.layoutParams = null;
		}
		
		FrameLayout.LayoutParams viewLayoutParams = this.layoutParams;

		// The insertion into the parent runs through the UI-thread runner, so the wrappers may not
		// be in the hierarchy yet when attach returns.
		CalrerenCore.getInstance().runOnUiThread(new ScrollAttachTask(this, parent, index, viewLayoutParams, params));
		
		RoundedCorners roundCorners = elementNode.getRoundedCorners();
		if (roundCorners != null && roundCorners.hasRoundedCorners()) {
			// Only when all four corners are set and the platform is below API 18 does the view
			// fall back to software rendering, where path clipping works.
			if (roundCorners.getTopLeft() != null && roundCorners.getTopRight() != null && roundCorners.getBottomRight() != null && roundCorners.getBottomLeft() != null
					&& CommonUtils.isSdkBelow(18)) {
				// Disable hardware acceleration for this view.
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		
		setVisibility(visibility);
		// Keeps the animator's shown state in step with the initial visibility.
		if (viewHelper.animator != null) {
			viewHelper.animator.setShown(visibility == View.VISIBLE);
		}
		
		JGOMainActivity rootActivity = CalrerenCore.getInstance().getActivity();
		// Made once per view, so a later attach keeps the existing dispatcher. Its root is the
		// vertical scroller when there is one, else the horizontal scroller, else this view, and
		// the chosen scroller gets a reference back.
		if (this.gestureHandler == null) {
			if (horizontalScroller != null) {
				if (verticalScroller != null) {
					gestureHandler = new TouchDispatcher(rootActivity, verticalScroller, this);
					verticalScroller.gestureHandler = gestureHandler;
				}
				else {
					gestureHandler = new TouchDispatcher(rootActivity, horizontalScroller, this);
					horizontalScroller.touchHandler = gestureHandler;
				}
			}
			else {
				if (verticalScroller != null) {
					gestureHandler = new TouchDispatcher(rootActivity, verticalScroller, this);
					verticalScroller.gestureHandler = gestureHandler;
				}
				else {
					gestureHandler = new TouchDispatcher(rootActivity, this, this);
				}
			}
		}
	}

	/**
	 * pageData follows the scene's root box and is cleared along with a null scene.
	 */
	public final void setContentModel(SceneState root) {
		this.contentModel = root;
		if (this.contentModel != null) {
			this.pageData = this.contentModel.getRootBox();
		}
		else {
			this.pageData = null;
		}
	}
	
	/**
	 * Asks the dispatcher whether to intercept; false when none was made.
	 */
	public final boolean dispatchTouch(MotionEvent event) {
		if (this.gestureHandler != null) {
			return this.gestureHandler.shouldIntercept(event);
		}
		return false;
	}
	
	public final int getMode() {
		return mode;
	}

	public final PullToRefreshLayout getRefreshView() {
		return refreshView;
	}

	/**
	 * Frees helpers without removing children or clearing the scroller fields, so the nesting
	 * queries still answer afterwards.
	 */
	public final void releaseResources() {
		this.layoutParams = null;
		if (viewHelper != null) {
			if (viewHelper.backgroundDrawer != null) {
				viewHelper.backgroundDrawer.clearBackground();
				viewHelper.backgroundDrawer = null;
			}
			if (viewHelper.animator != null) {
				viewHelper.animator.dispose();
				viewHelper.animator = null;
			}
		}
		if (this.gestureHandler != null) {
			this.gestureHandler.reset();
			this.gestureHandler = null;
		}
		if (horizontalScroller != null) {
			horizontalScroller.release();
		}
		if (verticalScroller != null) {
			verticalScroller.unbind();
		}
		if (refreshView != null) {
			refreshView.listener = null;
		}
	}
	
	/**
	 * Returns the parent of the outermost wrapper, and only if it is a ContainerView; otherwise
	 * null.
	 */
	public final ContainerView getParentContainer() {
		ViewParent parentView = null;
		if (horizontalScroller != null) {
			if (verticalScroller != null) {
				parentView = verticalScroller.getParent();
			}
			else {
				parentView = horizontalScroller.getParent();
			}
		}
		else if (verticalScroller != null) {
			if (refreshView != null) {
				parentView = refreshView.getParent();
			}
			else {
				parentView = verticalScroller.getParent();
			}
		}
		else {
			parentView = getParent();
		}
		return parentView instanceof ContainerView ? (ContainerView) parentView : null;
	}
	
	/**
	 * Same nesting as getParentContainer: the outermost wrapper, or this view when unwrapped.
	 */
	public final ContentSource getTouchTarget() {
		ContentSource targetView = this;
		if (horizontalScroller != null) {
			if (verticalScroller != null) {
				targetView = verticalScroller;
			}
			else {
				targetView = horizontalScroller;
			}
		}
		else if (verticalScroller != null) {
			if (refreshView != null) {
				targetView = refreshView;
			}
			else {
				targetView = verticalScroller;
			}
		}
		return targetView;
	}
	
	/**
	 * Destroys its own models first, then recurses into child containers, reaching those wrapped
	 * in refresh or scroll containers through their content-lookup methods. The scene is disposed
	 * before its root box is destroyed.
	 */
	public final void destroyTree() {
		if (viewHelper != null && viewHelper.model != null) {
			viewHelper.model.destroy();
			viewHelper.model = null;
		}
		if (pageData != null) {
			pageData.destroy();
			pageData = null;
		}
		if (contentModel != null) {
			contentModel.dispose();
			if (contentModel.getRootBox() != null) {
				contentModel.getRootBox().destroy();
			}
			contentModel = null;
		}
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child instanceof ContainerView) {
				ContainerView container = (ContainerView) child;
				container.destroyTree();
			}
			else if (child instanceof PullToRefreshLayout) {
				PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) child;
				ContainerView container = pullToRefreshLayout.findContentView();
				if (container != null) {
					container.destroyTree();
				}
			}
			else if (child instanceof ScrollContainer) {
				ScrollContainer vertical = (ScrollContainer) child;
				ContainerView containerView = vertical.findContentView();
				if (containerView != null) {
					containerView.destroyTree();
				}
			}
			else if (child instanceof SwipeableScrollView) {
				SwipeableScrollView horizontal = (SwipeableScrollView) child;
				ContainerView containerView = horizontal.findContentLayout();
				if (containerView != null) {
					containerView.destroyTree();
				}
			}
		}
	}
	
    public final void recycleChildren() {
    	// Walks children from last to first and releases each by type; nested containers and
    	// wrapped content are recycled recursively through releaseVertical and releaseHorizontal.
    	for (int i = getChildCount() - 1; i >= 0; i--) {
    		View child = this.getChildAt(i);
    		if (child instanceof ContainerView) {
    			((ContainerView) child).recycleChildren();
    		}
    		else if (child instanceof PullToRefreshLayout) {
    			PullToRefreshLayout pullToRefresh = (PullToRefreshLayout) child;
    			// Drops the refresh callback, then releases only the first scroll container found
    			// inside.
    			pullToRefresh.listener = null;
    			View scrollContainer = null;
    			if (pullToRefresh.getChildCount() > 0) {
    				int childCount = pullToRefresh.getChildCount();
    				for (int j = 0; j < childCount; j++) {
    					View childView = pullToRefresh.getChildAt(j);
    					if (childView instanceof ScrollContainer || childView instanceof SwipeableScrollView) {
    						scrollContainer = childView;
    						break;
    					}
    				}
    			}
    			if (scrollContainer != null) {
    				if (scrollContainer instanceof ScrollContainer) {
    					releaseVertical((ScrollContainer) scrollContainer);
    				}
    				else if (scrollContainer instanceof SwipeableScrollView) {
    					releaseHorizontal((SwipeableScrollView) scrollContainer);
    				}
    			}
    		}
    		else if (child instanceof ScrollContainer) {
    			releaseVertical((ScrollContainer) child);
    		}
    		else if (child instanceof SwipeableScrollView) {
    			releaseHorizontal((SwipeableScrollView) child);
    		}
    		else if (child instanceof ZoomableImageView) {
    			ZoomableImageView image = (ZoomableImageView) child;
    			// The dirty flag makes the reset run once per image: clipping and scaling state is
    			// cleared, the background's callback is detached and an ImageClearTask is posted
    			// to the UI thread.
    			if (!image.dirty) {
	    			image.dirty = true;
					image.clipPath = null;
					image.clipBounds = null;
	    			image.imageFit = image.scaleMode = 0;
	    			if (image.getBackground() != null) {
	    				image.getBackground().setCallback(null);
	    			}
					CalrerenCore.getInstance().runOnUiThread(new ImageClearTask(image));
    			}
    		}
    		else if (child instanceof ValidatedEditText) {
    			((ValidatedEditText) child).detach();
    		}
    		else if (child instanceof StyledTextView) {
    			((StyledTextView) child).unbind();
    		}
    		else if (child instanceof HostView) {
    			HostView hostView = (HostView) child;
    			// Binding owners are destroyed and nulled so a second recycle skips them.
    			if (hostView.binding != null) {
    				hostView.binding.destroy();
    				hostView.binding = null;
    			}
    		}
    		else if (child instanceof JGOWebView) {
    			((JGOWebView) child).release();
    		}
    		else if (child instanceof RoundedGradientView) {
    			RoundedGradientView gradientView = (RoundedGradientView) child;
    			if (gradientView.attachment != null) {
    				gradientView.attachment.destroy();
    				gradientView.attachment = null;
    			}
    		}
    	}
    }
    

	public final Component getPageData() {
		return this.pageData;
	}

	/**
	 * Clears a leftover transition: the running animation and any fade, shift or turn.
	 */
	public final void resetTransition() {
		clearAnimation();
		setAlpha(1f);
		setTranslationX(0f);
		setTranslationY(0f);
		setRotationX(0f);
		setRotationY(0f);
	}
	
	public final SceneState getContentModel() {
		return this.contentModel;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		// When no scroller exists this view is the dispatcher's root and consumes every touch
		// through it; otherwise the scroller handles touches and the default behavior applies
		// here.
		if (gestureHandler != null && gestureHandler.getRootGroup() == this) {
			this.gestureHandler.handleTouchEvent(event);
			handled = true;
		}
		else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}
}
