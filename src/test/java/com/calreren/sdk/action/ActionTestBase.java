/*
 * Starts the app on a chosen scene by serving a start-up that names it. It then finds components
 * through the view tags named after them and taps them with real touch events dispatched to the
 * window, letting both real time and looper time pass between steps as they would for a person.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app on one of the actions' scenes and taps its components as a user would. */
public abstract class ActionTestBase extends AppTestBase {

    protected JGOMainActivity activity;

    /** Serves a start-up that opens the given scene, launches the app and waits until it shows. */
    protected JGOMainActivity start(String sceneId) throws Exception {
        // Start and home both name the scene. For example, start("act_device") serves {"app_id":
        // "1", "start_template_id": "act_device", "home_template_id": "act_device"} and waits for
        // the view tagged act_device_root.
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"" + sceneId
                + "\", \"home_template_id\": \"" + sceneId + "\"}");
        activity = launch().get();
        // Waits for the scene's root view, not just a current scene, so its components can be
        // looked up and tapped.
        assertTrue(waitFor(() -> view(sceneId + "_root") != null));
        return activity;
    }

    /** The view of the component with this name (views are tagged with their component's name). */
    protected View view(String name) {
        return activity.getWindow().getDecorView().findViewWithTag(name);
    }

    /** The text a text component shows. */
    protected String textOf(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    /**
     * A finger down and up on the middle of the component's view, then the tap timeout passes. A
     * person's taps come more than the queue's 250 ms guard against a double navigation apart.
     */
    protected void tap(String name) {
        // Real time is let pass before the tap, so the SDK's wall-clock guards see the gap.
        pause(300);
        View v = view(name);
        assertNotNull(name, v);
        Rect r = new Rect();
        // Fails when the view is not on screen; r is its visible area in window coordinates, and
        // its centre is tapped.
        assertTrue(name, v.getGlobalVisibleRect(r));
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // Both events go through the decor view's normal touch dispatch, with the up 50 ms after
        // the down.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        // Only the looper clock moves here, letting the tap's timeouts and posted work run.
        idle(400);
    }

    /** waitFor, drawing the window each round as a device's screen does (a drawer slides while drawn). */
    protected boolean waitDrawn(BooleanSupplier condition) {
        View root = activity.getWindow().getDecorView();
        // One bitmap of the window's size is drawn into on every round.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        return waitFor(() -> {
            root.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /** Lets time pass on the main looper (timers, delayed posts). */
    protected static void idle(long millis) {
        // Unlike pause, no wall-clock time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
