/*
 * Finishes a view-animation transition when the outgoing view's animation ends. In immediate mode
 * it passes the views straight to transitionScene with the replace flag. Otherwise it first undoes
 * the temporary FrameLayout scaffolding: it puts the incoming view back at the outgoing view's old
 * index with that view's original layout params, then calls transitionScene with false.
 */
package com.calreren.sdk.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.ui.view.ContainerView;

final class TransitionEndListener implements Animation.AnimationListener {

	private boolean finished;
	private boolean immediate;
	private NavigateAction transition;
	private JGOMainActivity activity;
	private View fromView;
	private View toView;
	private boolean replaceFlag;
	/**
	 * Holds the FrameLayout, the container, the outgoing view's layout params and its index, in
	 * that order. It is null when no scaffolding was built.
	 */
	private Object[] restoreState;

	TransitionEndListener(ViewTransitioner vt, boolean immediateUpdate, JGOMainActivity mainActivity,
						  View fromV, View toV, NavigateAction trans, boolean replace, Object[] states) {

		immediate = immediateUpdate;
		activity = mainActivity;
		fromView = fromV;
		toView = toV;
		transition = trans;
		replaceFlag = replace;
		restoreState = states;
		finished = false;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {

		// Handle the end of the animation only once
		if (!finished) {

			finished = true;

			if (immediate) {
				activity.transitionScene(fromView, toView, transition, replaceFlag);
			} else {

				// Clean up the scaffolding we put in place
				if (restoreState != null) {
					FrameLayout fl = (FrameLayout)restoreState[0];
					ContainerView container = (ContainerView)restoreState[1];
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)restoreState[2];
					int fromIndex = (Integer)restoreState[3];

					// Emptying the frame first leaves toView with no parent, which it needs before
					// it can be added to the container.
					fl.removeAllViews();

					// When the container has no child at fromIndex, the view is appended instead
					// of inserted.
					if (container.getChildCount() > fromIndex) {
						container.addView(toView, fromIndex, lp);
					} else {
						container.addView(toView, lp);
					}

					// The frame sat at fromIndex, so inserting toView there pushes the frame to
					// fromIndex + 1, and removing it leaves toView at fromIndex.
					container.removeView(fl);
					fromView.clearAnimation();
					toView.clearAnimation();
				}

				activity.transitionScene(fromView, toView, transition, false);
			}
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

}
