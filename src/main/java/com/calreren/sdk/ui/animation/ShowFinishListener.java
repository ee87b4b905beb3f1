package com.calreren.sdk.ui.animation;

import android.animation.Animator;

/**
 * Listens for the end of the show portion of an animated transition
 * that hides some view and shows another view.
 */
final class ShowFinishListener implements Animator.AnimatorListener {

	private FadeEndListener owner;

	ShowFinishListener(FadeEndListener fadeEndListener) {
		owner = fadeEndListener;
	}

	@Override
	public final void onAnimationStart(Animator animation) {
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// Runs only on end, not on cancel.
		owner.activity.transitionScene(owner.hideView, owner.showView, owner.transition, owner.replaceFlag);
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
	}

	@Override
	public final void onAnimationRepeat(Animator animation) {
	}
	
}
