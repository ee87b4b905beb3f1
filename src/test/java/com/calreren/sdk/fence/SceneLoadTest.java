/*
 * Covers the background sync and on-demand scene loading. `start` and `tap` are shared helpers
 * that other tests use. The sync fetches fences, prefetches scenes linked from the start scene and
 * records image sizes. A scene whose target is not known in advance is fetched when navigated to.
 */
package com.calreren.sdk.fence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SceneLoadTest extends AppTestBase {

    /** A tap as the screen delivers it, confirmed once the double-tap time has passed. */
    public static void tap(JGOMainActivity activity, float x, float y) {
        // Down and up share one timestamp base, 50 ms apart at the same point, which reads as a
        // short tap.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper a full second lets the double-tap timeout expire, so the single tap
        // is confirmed and handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts on data_start and waits until the background sync has sized the linked scene's image. */
    static JGOMainActivity start() throws Exception {
        serve("startup.json", "{\"app_id\": \"7\", \"start_template_id\": \"data_start\", \"start_content_id\": \"c1\"}");
        // Builds the activity directly instead of through `launch`. `setup` runs it to the resumed
        // state.
        JGOMainActivity activity = Robolectric.buildActivity(JGOMainActivity.class).setup().get();
        assertTrue(waitFor(() -> activity.getCurrentScene() != null));
        long shown = System.currentTimeMillis();
        // ActionQueue drops a navigation within 250 ms of the last one, as a double tap
        assertTrue(waitFor(() -> CalrerenCore.getInstance().settings.hasSize("/img/red.png")
                && System.currentTimeMillis() - shown > 300));
        return activity;
    }

    @Test
    public void backgroundSyncFetchesFencesAndPrefetchesLinkedScenes() throws Exception {
        // Takes a baseline because the call log is shared across tests.
        int fences = server.calls("fences").size();
        start();
        VariableStore settings = CalrerenCore.getInstance().settings;
        // Exactly one fences request was made during start.
        assertEquals(fences + 1, server.calls("fences").size());
        assertNotNull(settings.getScene("data_link"));
        // The stored size is keyed by the resolved URL. 30 by 20 is what the served image
        // measures.
        assertArrayEquals(new int[]{30, 20}, settings.getSize(VariableStore.resolveUrl("/img/red.png")));
    }

    @Test
    public void navigatingToAnUncachedSceneFetchesItAndSizesItsImages() throws Exception {
        JGOMainActivity activity = start();
        VariableStore settings = CalrerenCore.getInstance().settings;
        // the button's target comes from a scene variable, so the background sync cannot prefetch it
        assertNull(settings.getScene("data_detail"));
        // The tap lands on the button whose target comes from a scene variable.
        tap(activity, 100, 250);
        // the scene is null while the new one is built
        assertTrue(waitFor(() -> activity.getCurrentScene() != null && "data_detail".equals(activity.getCurrentScene().getId())
                && settings.hasSize("/img/blue.png")));
        assertTrue(server.calls("scene").stream().anyMatch(c -> "data_detail".equals(c.params.get("id"))));
        // The blue image is sized as part of the on-demand load, at 12 by 8.
        assertArrayEquals(new int[]{12, 8}, settings.getSize(VariableStore.resolveUrl("/img/blue.png")));
    }
}
