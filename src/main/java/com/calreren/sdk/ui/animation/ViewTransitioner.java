package com.calreren.sdk.ui.animation;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.AdjustUiAction;
import com.calreren.sdk.action.AnimateAction;
import com.calreren.sdk.action.ExpandoAction;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.ArcShape;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyKeys;
import com.calreren.sdk.style.TransitionAnimations;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.ui.view.ContainerView;

/**
 * Runs stepped property animations on the main looper and view transitions between scenes. The
 * step state lives in fields, so only one component animation and one arc animation can be tracked
 * at a time.
 */
public class ViewTransitioner {

	private static final String TAG = ViewTransitioner.class.getSimpleName();
	
	private static final double FRAMES_PER_SECOND = 30.0;
	
	Handler propertyHandler;
	int propertyStep;
	
	Handler activityHandler;
	int activityStep;
	
	/**
	 * Set while a stepped animation is running and cleared by the step runnables when they finish.
	 * It is shared by both kinds of animation.
	 */
	static public boolean animating = false;
	
	/**
	 * Generic method to apply a new property value to a component.
	 * Should be called with the component at each animator step.
	 */
	static void applyProperty(Component component, int property, double value){
		
		// Property codes 0-3 are gutters (left, right, top, bottom), and the value is truncated to
		// int. 4 is opacity. 5 and 6 move the whole box across and down, 7 sets its width
		// (AnimateAction's codes). Any other code is ignored.
		switch(property){
		
		case 0:
			component.getGutters().setLeft((int) value);
			break;
		case 1:
			component.getGutters().setRight((int)value);
			break;
		case 2:
			component.getGutters().setTop((int)value);
			break;
		case 3:
			component.getGutters().setBottom((int)value);
			break;
		case 4:
			component.setOpacity(value);
			break;
		case 5:
			component.getGutters().setRight(component.getGutters().getRight() + (int) value - component.getGutters().getLeft());
			component.getGutters().setLeft((int) value);
			break;
		case 6:
			component.getGutters().setBottom(component.getGutters().getBottom() + (int) value - component.getGutters().getTop());
			component.getGutters().setTop((int) value);
			break;
		case 7:
			component.getGutters().setRight(component.getGutters().getLeft() + (int) value);
			break;
		}
		// The gutters are the frame the component's view is laid out by, so lay it out again.
		if (property >= 0 && property != 4) {
			ActionQueue.getInstance().submit(AdjustUiAction.create(component, AdjustUiAction.REFRESH_HEIGHT));
		}
	}

	
	/**
	 * Applies a property value to an arc in the activity bar
	 */
	static void applyActivityProperty(ArcShape shape, int property, double value){

		// The step runnable can still fire after the shape is destroyed, so each step checks the
		// shape again.
		if(shape == null || shape.isDestroyed()) {
			return;
		}

		switch(property){

			// Keys match the ones read for start values in animateActivityProperty. A property
			// that is null on the shape is skipped without error.
			case 172:
				if(shape.getArcProperty() != null) {
					shape.getArcProperty().setValue(value);
				}
				break;
			case 175:
				if(shape.getRadiusProperty() != null) {
					shape.getRadiusProperty().setValue(value);
				}
				break;
			case 176:
				if(shape.getStartAngleProperty() != null) {
					shape.getStartAngleProperty().setValue(value);
				}
				break;
			case 178:
				if(shape.getThicknessProperty() != null) {
					shape.getThicknessProperty().setValue(value);
				}
				break;
		}
	}

	
	/**
	 * Generic method to apply a property animation to a component.
	 * The given action will be finished when the animation completes.
	 * 
	 * @return true if the animation has started
	 */
	private boolean animateProperty(Component component, int property, double durationSeconds, Action gesture){

		// Find starting and destination property values
		double startValue = component.getStartValue(property);
		// Example: start 0, target 100, 1 second gives 30 steps of 3.33 each.
		double finalValue = component.getTargetValue(property);
		
		double interval;

		// Anything below a certain duration will just go to the final value immediately
		if (durationSeconds < 0.05) {
			
			// The gesture is finished here, before returning false, so the action queue can still
			// move on without an animation.
			applyProperty(component, property, finalValue);
			ActionQueue.getInstance();
			ActionQueue.finishAction(gesture);
			return false;

		} else {
			
			// Calculate interval between animation steps
			interval = 1 / FRAMES_PER_SECOND;

			// Set up the Handler to perform intermediate draws
			// and anchor it to the application's main loop
			int steps = (int) (FRAMES_PER_SECOND * durationSeconds);

			animating = true;
			propertyStep = 0;
			propertyHandler = new Handler(Looper.getMainLooper());

			double stepValue = (finalValue - startValue)/steps;

			PropertyStepRunnable runnable = new PropertyStepRunnable(this,
					steps,
					gesture,
					startValue,
					stepValue,
					component,
					property,
					(long)(interval * 1000));
			propertyHandler.post(runnable);
			return true;
		}
	}
	
	
	/**
	 * Animates a transition between views. The type of animation to be used is specified
	 * by the animation flag passed in.
	 * 
	 * Unless the replace flag is set, the from view and the to view are temporarily placed
	 * together in a frame layout inside the from view's container while the animation runs.
	 */
	@SuppressWarnings("deprecation")
	public final void transition(NavigateAction transition, View from, View to, boolean replaceFlag,
								 boolean pushFlag, int animationFlag) {

		JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
		// Marked before any animation starts. Every branch ends in transitionScene, either
		// directly or from an end listener.
		CalrerenCore.getInstance().setPushPending(true);
		Object[] localAnimations = TransitionAnimations.createTransitionAnimators(animationFlag, from, to);

		switch (animationFlag) {

			// No animation
			case 0:

				activity.transitionScene(from, to, transition, pushFlag);
				break;

			// View animations
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:

				to.setVisibility(View.VISIBLE);
				// Index 0 of the factory result is the outgoing animation and index 1 is the
				// incoming one. The same layout is used for animators in cases 6-9.
				Animation inAnimation = (Animation) localAnimations[1];
				Animation outAnimation = (Animation) localAnimations[0];

				// Add a frame layout to the from view's scene and swap the view out. This will help
				// ensure nothing changes unnecessarily.
				// Tuples are used to know how to undo swapping out the view.
				Object[] scaffolding = null;
				if (!replaceFlag && from != null) {
					JGOMainActivity currentActivity = CalrerenCore.getInstance().getActivity();
					ContainerView container = (from instanceof ContainerView) ?
							((ContainerView) from).getParentContainer() : currentActivity.sceneOf(from);
					// The position is remembered so the incoming view can take the outgoing view's
					// place when the scaffolding is removed.
					int fromIndex = container.indexOfChild(from);

					FrameLayout.LayoutParams from_lp = (FrameLayout.LayoutParams) from.getLayoutParams();

					// swap out of the hierarchy
					container.removeView(from);
					container.removeView(to);

					// Add the new frame layout and position it
					FrameLayout fl = new FrameLayout(currentActivity);
					// Both views share one set of params sized like the outgoing view. That way
					// they overlap exactly inside the frame.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(from_lp.width, from_lp.height);
					lp.topMargin = 0;
					lp.leftMargin = 0;

					to.setVisibility(View.VISIBLE);
					to.setLayoutParams(lp);
					// The incoming view is added first, so the outgoing view is drawn on top of it
					// during the animation.
					fl.addView(to);

					from.setVisibility(View.VISIBLE);
					from.setLayoutParams(lp);
					fl.addView(from);

					// If the index is past the end after the removals, the frame is appended
					// instead.
					if (container.getChildCount() > fromIndex) {
						container.addView(fl, fromIndex, from_lp);
					} else {
						container.addView(fl, from_lp);
					}

					// Layout: frame, container, original params, index. TransitionEndListener
					// casts the entries in this order.
					scaffolding = new Object[]{fl, container, from_lp, fromIndex};
				}

				if (from == null) {
					activity.transitionScene(from, to, transition, pushFlag);
					break;
				}

				// The listener goes on the outgoing animation only, so the scene switch happens
				// when that animation ends. This argument passes replaceFlag as the listener's
				// immediate flag and pushFlag as its replace flag.
				outAnimation.setAnimationListener(new TransitionEndListener(
						this, replaceFlag, activity, from, to, transition, pushFlag, scaffolding));

				to.startAnimation(inAnimation);
				from.startAnimation(outAnimation);

				break;

			// Animators: hide the from view, then show the to view
			case 6:
			case 7:
			case 8:
			case 9:

				if (from == null) {
					activity.transitionScene(from, to, transition, pushFlag);
					break;
				}

				// Hidden until the hide animator ends. FadeEndListener then shows it and starts
				// showAnim.
				to.setVisibility(View.INVISIBLE);
				ObjectAnimator showAnim = (ObjectAnimator) localAnimations[1];
				ObjectAnimator hideAnim = (ObjectAnimator) localAnimations[0];

				hideAnim.addListener(new FadeEndListener(
						this, from, to, showAnim, activity, transition, pushFlag));

				hideAnim.start();
				break;
		}
	}
	
	
	/**
	 * Animates a single arc stroke property of a shape to the given end value,
	 * over the shape's animation duration. Only one such animation runs at a time.
	 */
	public final void animateActivityProperty(ArcShape shape, int key, double endValue){

		// An arc animation already in progress makes later requests return without any change.
		if(activityHandler != null) return;
		
		if(shape == null || shape.isDestroyed()) {
			return;
		}
		
		// Anything that isn't an arc stroke property will not be animated
		if(!PropertyKeys.isArcStrokeProperty(key)) {
			return;
		}

		// Get the current property value before we change anything
		double startValue = 0.0;
		switch(key){

			case 172:
				startValue = shape.getArc();
				break;
			case 175:
				startValue = shape.getRadius();
				break;
			case 176:
				startValue = shape.getStartAngle();
				break;
			case 178:
				startValue = shape.getThickness();
				break;
		}

		// If the end value is rejected, reapply the theme property and use its value
		if(!Helpers.isSet(endValue)){

			if(key == 176){

				if(shape.getStartAngleProperty() != null) {
					shape.getStartAngleProperty().setValue((Object) null);
					endValue = shape.getStartAngle();
				}

			} else if(key == 172){

				if(shape.getArcProperty() != null) {
					shape.getArcProperty().setValue((Object) null);
					endValue = shape.getArc();
				}
			}
		}

		// getAnimateChanges is in milliseconds. For example, 500 gives 0.5 seconds.
		double durationSeconds = (double)shape.getAnimateChanges()/1000.0;
		double interval;

		// Anything below a certain duration will just go to the final value immediately
		if (durationSeconds <= 0.05) {
			applyActivityProperty(shape, key, endValue);

		} else {

			// Calculate interval between animation steps
			interval = 1 / FRAMES_PER_SECOND;

			// Set up the Handler to perform intermediate draws
			// and anchor it to the application's main loop
			int steps = (int) (durationSeconds*FRAMES_PER_SECOND);
			animating = true;
			activityStep = 0;
			activityHandler = new Handler(Looper.getMainLooper());
			double stepValue = (endValue - startValue)/steps;

			ActivityStepRunnable runnable = new ActivityStepRunnable(this,
					steps,
					startValue,
					stepValue,
					shape,
					key,
					(long)(interval * 1000));
			activityHandler.post(runnable);
		}
	}
	
	
	/**
	 * Starts the property animation described by the given action.
	 */
	public final void animateValue(Component component, AnimateAction gesture){
		
		if (component == null || component.isDestroyed() || gesture == null) {
			ActionQueue.getInstance();
			// The gesture is still finished on this path, so the queue is not left waiting. It may
			// be null here.
			ActionQueue.finishAction(gesture);
			return;
		}
		
		animateProperty(component, gesture.getProperty(), gesture.getDurationSeconds(), gesture);
	}
	
	
	/**
	 * Begin an animated toggle styling transition.
	 */
	public final void animateToggle(Component component, ExpandoAction gesture){

		if (component == null || component.isDestroyed() || gesture == null) {
			ActionQueue.getInstance();
			ActionQueue.finishAction(gesture);
			return;
		} 
		
		// Bottom gutter by default, top gutter when orientation is 1. The duration is fixed at
		// half a second.
		int property = 3;
		if(gesture.getOrientation() == 1){
			property = 2;
		}
		
		animateProperty(component, property, 0.5, gesture);
	}

}
