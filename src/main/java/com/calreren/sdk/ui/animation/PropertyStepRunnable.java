/*
 * Runs one component property animation step by step on the owner's propertyHandler. Each run
 * bumps the shared propertyStep and applies startValue plus propertyStep times stepValue through
 * applyProperty, then posts itself again after the delay. After maxSteps steps the handler is
 * cleared, the static animating flag is reset and the triggering action is finished.
 */
package com.calreren.sdk.ui.animation;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.scene.Component;

final class PropertyStepRunnable implements Runnable {
	private ViewTransitioner owner;
	private int maxSteps;
	private Action result;
	private double startValue;
	private double stepValue;
	private Component target;
	private int property;
	private long delay;

	PropertyStepRunnable(ViewTransitioner vt, int steps, Action gesture,
						 double startVal,
						 double stepVal,
						 Component component,
						 int propType,
						 long interval) {

		owner = vt;
		maxSteps = steps;
		result = gesture;
		startValue = startVal;
		stepValue = stepVal;
		target = component;
		property = propType;
		delay = interval;
	}

	@Override
	public final void run() {

		owner.propertyStep++;

		// Finished
		if (owner.propertyStep > maxSteps) {

			owner.propertyHandler.removeCallbacksAndMessages(null);
			owner.propertyHandler = null;
			owner.animating = false;

			ActionQueue.getInstance();
			// The action is finished only after the last step has applied the final value.
			ActionQueue.finishAction(result);

		} else {
			// For example, opacity from 0 to 1 over 0.5 s gives 15 steps of 1/15, and step 15
			// applies 1.0.
			double value = startValue + (stepValue*owner.propertyStep);
			owner.applyProperty(target, property, value);
			owner.propertyHandler.postDelayed(this, delay);
		}
	}
}
