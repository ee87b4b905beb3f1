/*
 * Checks that a scene whose template has a ttl is fetched again by the periodic poll once it has
 * expired. The test mixes two clocks: it waits in real time for the ttl to pass, then advances the
 * main looper's clock for the poll.
 */
package com.calreren.sdk.cache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.calreren.sdk.expression.ExpressionTest.shown;

import android.os.Looper;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;

import java.time.Duration;

public class SchedulerTest extends AppTestBase {

    @Test
    public void aStalePageIsReloadedByThePoll() throws Exception {
        serve("startup.json", "{\"app_id\": \"7\", \"start_template_id\": \"data_stale\", \"start_content_id\": \"c1\"}");
        JGOMainActivity activity = launch().get();
        assertTrue(waitFor(() -> shown(activity).contains("v1")));
        // Real-time mark from which the 1 s ttl is measured.
        long shown = System.currentTimeMillis();
        // Serving v2 only after v1 is shown ensures the first load got v1.
        serve("scenes/data_stale.json", "{\"id\": \"data_stale\", \"ttl\": 1, \"root_box\": {\"type\": \"box\", \"name\": \"root\","
                + " \"boxes\": [{\"type\": \"text\", \"name\": \"version\", \"width\": \"320\", \"height\": \"20\", \"text\": \"v2\"}]}}");
        // the template's ttl of 1 s runs in real time; the poll every 5 s on the looper's clock
        assertTrue(waitFor(() -> System.currentTimeMillis() - shown > 1100));
        // Six seconds of looper time guarantees at least one run of the 5 s poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // v2 appearing shows that the stale template was fetched again and rebuilt.
        assertTrue(waitFor(() -> shown(activity).contains("v2")));
    }
}
