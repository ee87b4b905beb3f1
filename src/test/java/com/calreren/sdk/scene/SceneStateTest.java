/*
 * Checks that a scene's state survives the activity being destroyed and recreated through
 * Robolectric's ActivityController: a scene variable set by a tap, and the scroll offsets of a
 * horizontal and a vertical scrolling box. Each test launches with a startup.json naming
 * scene_state, changes state, and idles the main looper. It then recreates the activity and takes
 * the new instance from the controller before looking views up again.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SceneStateTest extends ActionTestBase {

    private String note() {
        return ((TextView) view("note")).getText().toString();
    }

    /** Job 8: a scene variable set by the user and a box's scroll offset come back when the activity is recreated. */
    @Test
    public void sceneStateSurvivesRecreation() throws Exception {
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"scene_state\", \"start_content_id\": \"c1\"}");
        ActivityController<JGOMainActivity> controller = launch();
        activity = controller.get();
        assertTrue(waitFor(() -> view("scene_state_root") != null));
        tap("keep");
        assertTrue(waitFor(() -> "kept".equals(note())));
        view("striphsv").scrollTo(150, 0);
        // Gives the main looper time to handle the scroll before the activity is torn down.
        idle(100);
        controller.recreate();
        // recreate makes a new activity instance. Without refreshing the field, later lookups
        // would go to the destroyed one.
        activity = controller.get();
        // Polled, because the new views and their restored offset may not be in place straight
        // after recreate.
        assertTrue(waitFor(() -> view("striphsv") != null && view("striphsv").getScrollX() == 150));
        // The note only becomes "kept" after the tap on keep, so seeing it again means the
        // variable came back, not just the scene's default.
        assertEquals("kept", note());
    }

    /** A scene's horizontally and vertically scrolled boxes each come back at their own offset. */
    @Test
    public void eachBoxKeepsItsOwnScrollOffset() throws Exception {
        // Unlike the first test, no start_content_id is given, yet each box's offset must still be
        // kept.
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"scene_state\"}");
        ActivityController<JGOMainActivity> controller = launch();
        activity = controller.get();
        assertTrue(waitFor(() -> view("striphsv") != null && view("columnvsv") != null));
        view("striphsv").scrollTo(150, 0);
        view("columnvsv").scrollTo(0, 120);
        idle(100);
        controller.recreate();
        activity = controller.get();
        assertTrue(waitFor(() -> view("striphsv") != null && view("striphsv").getScrollX() == 150
                && view("columnvsv").getScrollY() == 120));
    }
}
