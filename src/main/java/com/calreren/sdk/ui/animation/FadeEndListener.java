/*
 * Chains the two halves of an animator-based transition. When the hide animator ends, the outgoing
 * view becomes invisible and the incoming one visible. The stored show animator is then started
 * with a ShowFinishListener, which reads this object's fields to hand both views to
 * transitionScene.
 */
package com.calreren.sdk.ui.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.ui.activity.JGOMainActivity;

/**
 * Listens for the end of the animation that hides one view, then shows
 * the other view and starts its animation.
 */
final class FadeEndListener implements Animator.AnimatorListener {

	/**
	 * These fields are package-visible so ShowFinishListener can pass them to transitionScene once
	 * the show animator ends.
	 */
	final View hideView;
	final View showView;
	final JGOMainActivity activity;
	final NavigateAction transition;
	final boolean replaceFlag;
	private ObjectAnimator fadeAnimator;

	FadeEndListener(ViewTransitioner vt, View hideV, View showV, ObjectAnimator an,
					JGOMainActivity act, NavigateAction trans, boolean replace) {

		hideView = hideV;
		showView = showV;
		fadeAnimator = an;
		activity = act;
		transition = trans;
		replaceFlag = replace;
	}

	@Override
	public final void onAnimationStart(Animator animation) {
	}

	@Override
	public final void onAnimationEnd(Animator animation) {

		// ViewTransitioner made showView INVISIBLE before starting the hide animator, so it
		// becomes visible only here, just as its own animator starts.
		hideView.setVisibility(View.INVISIBLE);
		showView.setVisibility(View.VISIBLE);

		fadeAnimator.addListener(new ShowFinishListener(this));
		fadeAnimator.start();
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
	}

	@Override
	public final void onAnimationRepeat(Animator animation) {
	}

}
