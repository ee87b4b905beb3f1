/*
 * SwipeRefreshLayout that runs the ActionNode set by setListener when the user pulls. onRefresh
 * checks that the node is live and enabled, hides the spinner at once, and hands the node to
 * ActionQueue when its Action has a non-zero type. findContentView lets tap routing reach the
 * ContainerView inside.
 */
package com.calreren.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.calreren.sdk.config.AccountConfig;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.action.Action;
import com.calreren.sdk.infra.ActionQueue;

public class PullToRefreshLayout extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener, ContentSource {
	private static final String TAG = PullToRefreshLayout.class.getSimpleName();
	com.calreren.sdk.scene.ActionNode listener = null;
	private boolean ignoreRefresh = false;

	@Override
	public final ViewBinding getContent() {
		return null;
	}

	public final void setListener(com.calreren.sdk.scene.ActionNode onPull) {
		listener = onPull;
	}

	public final void clearListener() {
		listener = null;
	}
	
	/**
	 * Returns on the first scroll-wrapper child; a ContainerView placed directly inside is not
	 * matched.
	 */
	public final ContainerView findContentView(){
		if(this.getChildCount() > 0){
			int children = this.getChildCount();
			for(int i = 0 ; i<children ;i++){
				View view = this.getChildAt(i);
				if(view instanceof ScrollContainer)
					return ((ScrollContainer)view).findContentView();
				else if(view instanceof SwipeableScrollView)
					return ((SwipeableScrollView)view).findContentLayout();
			}
		}
		return null;
	}
	
	public PullToRefreshLayout (Context c) { 
		super(c);
		setOnRefreshListener(this);
		AccountConfig account = AccountManager.getInstance().getConfig();
		// The palette must hold at least four parseable colors; Color.parseColor throws
		// IllegalArgumentException otherwise, and a shorter array throws an index error.
		String[] schemeColors = account.getColorPalette();
		setColorSchemeColors(
				Color.parseColor(schemeColors[0]), 
				Color.parseColor(schemeColors[1]), 
				Color.parseColor(schemeColors[2]), 
				Color.parseColor(schemeColors[3]));
	}

	public final void detachListener() {
		listener = null;
	}

	/**
	 * Always reports not refreshing, matching onRefresh, which clears the spinner immediately.
	 */
	@Override
	public boolean isRefreshing() {
		return false;
	}
	
	@Override
	public void onRefresh() {
		if (listener != null && !listener.isDestroyed() && listener.isEnabled()) {
			ignoreRefresh = false;
			setRefreshing(false);
			if (listener != null) {
				Action action = Action.create(listener, this.listener.getActionHandler());
				if(action!=null && action.getType() != 0){
			        	ActionQueue.getInstance().onPull(this.listener);
				}
			}
		}
	}
}
