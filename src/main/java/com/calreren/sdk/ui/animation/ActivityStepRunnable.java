/*
 * Runs one arc property animation step by step on the owner's activityHandler. Each run bumps the
 * owner's shared activityStep counter, applies the interpolated value to the arc, and posts itself
 * again after the delay until the counter passes maxSteps.
 */
package com.calreren.sdk.ui.animation;

import com.calreren.sdk.scene.ArcShape;

final class ActivityStepRunnable implements Runnable {
	private ViewTransitioner owner;
	private int maxSteps;
	private double startValue;
	private double stepValue;
	private ArcShape target;
	private int property;
	private long delay;

	ActivityStepRunnable(ViewTransitioner vt, int steps, double startVal, double stepVal,
						 ArcShape component, int propType, long interval) {
		owner = vt;
		maxSteps = steps;
		startValue = startVal;
		stepValue = stepVal;
		target = component;
		property = propType;
		delay = interval;
	}

	@Override
	public final void run() {

		owner.activityStep++;

			// Finished
			if (owner.activityStep > maxSteps) {

				owner.activityHandler.removeCallbacksAndMessages(null);
				owner.activityHandler = null;
				// animating is ViewTransitioner's static flag, which property animations also use.
				owner.animating = false;

			} else {
				// Linear interpolation: with startValue 0, stepValue 2 and maxSteps 15, step 15
				// applies 30 and step 16 stops.
				double value = startValue + (stepValue*owner.activityStep);
				owner.applyActivityProperty(target, property, value);
				owner.activityHandler.postDelayed(this, delay);
			}

	}
}
