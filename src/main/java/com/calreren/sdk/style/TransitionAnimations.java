/*
 * Maps transition names to numeric types and builds the pair of animations that move one view out
 * and another in. parseTransitionType looks names up in an unmodifiable table that the static
 * initializer fills once, and createTransitionAnimators turns the number into animations. Types 1
 * to 5 load view Animation resources through the current activity, while types 6 to 9 build 200 ms
 * ObjectAnimator flips on the given views. Callers must therefore check each element's type before
 * starting it.
 */
package com.calreren.sdk.style;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.calreren.sdk.AnimationResources;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.media.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TransitionAnimations {
    static final String TAG = TransitionAnimations.class.getSimpleName();

    /**
     * Several spellings can share one type, and any name not in the table parses to 0.
     */
    private static final Map<String, Integer> transitionIds;

    private static ObjectAnimator createRotationAnimator(View view,
                                                         String propertyName,
                                                         float propertyValueFrom,
                                                         float propertyValueTo) {
        ObjectAnimator obj =
                ObjectAnimator.ofFloat(view, propertyName, propertyValueFrom, propertyValueTo);
        // Both flip halves run 200 ms at constant speed, so the outgoing and incoming views take
        // the same time.
        obj.setDuration(200);
        obj.setInterpolator(new LinearInterpolator());
        return obj;
    }

    /**
     * @return the animation for the current view at index 0 and for the next view at index 1
     */
    public static Object[] createTransitionAnimators(int transitionType, View current, View next) {
        // Both slots stay null when there is no activity, or when the type is 0 or not listed
        // below.
        Object[] animators = new Object[2];
        JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
        if (activity == null) {
            return animators;
        }
        switch (transitionType) {
            // Types 1 to 5 ignore current and next, and the caller applies the loaded Animation
            // objects to the views.
            case 1:
                animators[0] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.fadeOut);
                animators[1] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.fadeIn);
                break;
            case 2:
                animators[0] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideLeftOut);
                animators[1] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideLeftIn);
                break;
            case 3:
                animators[0] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideRightOut);
                animators[1] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideRightIn);
                break;
            case 4:
                animators[0] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideUpOut);
                animators[1] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideUpIn);
                break;
            case 5:
                animators[0] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideDownOut);
                animators[1] = AnimationUtils.loadAnimation(activity,
                        AnimationResources.slideDownIn);
                break;
            case 6:
                // The outgoing view turns from 0 to 90 degrees, ending edge-on, while the incoming
                // one turns from -90 to 0, so together they look like one card flipping. Type 7
                // mirrors the direction, and types 8 and 9 do the same about the X axis.
                animators[0] = createRotationAnimator(current, "rotationY", 0.0f, 90.0f);
                animators[1] = createRotationAnimator(next, "rotationY", -90.0f, 0.0f);
                break;
            case 7:
                animators[0] = createRotationAnimator(current, "rotationY", 0.0f, -90.0f);
                animators[1] = createRotationAnimator(next, "rotationY", 90.0f, 0.0f);
                break;
            case 8:
                animators[0] = createRotationAnimator(current, "rotationX", 0.0f, 90.0f);
                animators[1] = createRotationAnimator(next, "rotationX", -90.0f, 0.0f);
                break;
            case 9:
                animators[0] = createRotationAnimator(current, "rotationX", 0.0f, -90.0f);
                animators[1] = createRotationAnimator(next, "rotationX", 90.0f, 0.0f);
                break;
        }
        return animators;
    }

    public static int parseTransitionType(final String textData) {
        if (!StringUtils.isNotEmpty(textData)) {
            return 0;
        }

        String data = textData;
        int length = data.length();

        // Strips one pair of surrounding double quotes, so a quoted fade still gives 1. A lone
        // quote character is left as it is.
        if (data.length() > 1) {
            if (data.charAt(0) == '"' && data.charAt(length - 1) == '"') {
                data = data.substring(1, length - 1);
            }
        }

        final Integer transitionType = TransitionAnimations.transitionIds.get(data);
        // Unknown names give 0, for which createTransitionAnimators returns no animations.
        return transitionType == null ? 0 : transitionType;
    }

    static {
        final Map<String, Integer> ids = new HashMap<String, Integer>();

        ids.put("fade", 1);
        ids.put("slide_left", 2);
        ids.put("slideLeft", 2);
        ids.put("slide_right", 3);
        ids.put("slideRight", 3);
        ids.put("slide_up", 4);
        ids.put("slideUp", 4);
        ids.put("slide_down", 5);
        ids.put("slideDown", 5);
        // Flip names have only the snake_case spelling. flip_up and flip_down map to 8 and 9, the
        // rotationX pair.
        ids.put("flip_down", 9);
        ids.put("flip_left", 6);
        ids.put("flip_right", 7);
        ids.put("flip_up", 8);

        transitionIds = Collections.unmodifiableMap(ids);
    }
}
