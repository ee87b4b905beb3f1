/*
 * Covers the server-variable cache. It checks that keys are fetched in one batch, that expired
 * keys are refreshed, that failed keys are retried on the next start, and that long polling
 * depends on the threshold. It also checks that marking inbox content read updates the count and
 * reports it once. `start` stages the start-up and variables answers and waits for the first
 * render. `keysOf` reads which keys each variables request carried.
 */
package com.calreren.sdk.cache;

import static com.calreren.sdk.expression.ExpressionTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.fence.SceneLoadTest;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer.Call;

public class VarCacheTest extends AppTestBase {

    /**
     * In the staged inbox, m1 has read true and m2 and m3 have read 0, so the scene should show
     * "Unread: 2". The threshold is passed in because it decides long polling.
     */
    private ActivityController<JGOMainActivity> start(int longpollThreshold) throws Exception {
        serve("startup.json", "{\"app_id\": \"7\", \"start_template_id\": \"data_vars\", \"start_content_id\": \"c1\","
                + " \"longpoll_delay\": 30, \"longpoll_threshold\": " + longpollThreshold + "}");
        serve("variables.json", "{\"greeting\": \"Hello\", \"inbox\": [{\"contentId\": \"m1\", \"read\": true, \"title\": \"A\"},"
                + " {\"contentId\": \"m2\", \"read\": 0, \"title\": \"B\"},"
                + " {\"contentId\": \"m3\", \"read\": 0, \"title\": \"C\"}]}");
        ActivityController<JGOMainActivity> controller = launch();
        assertTrue(waitFor(() -> shown(controller.get()).containsAll(Arrays.asList("Hello", "Unread: 2"))));
        return controller;
    }

    /**
     * The "vars" parameter is a JSON array of key names. A set makes the comparison ignore order
     * and duplicates.
     */
    private static HashSet<Object> keysOf(Call call) {
        return new HashSet<Object>((List<?>) JSONValue.parse(call.params.get("vars")));
    }

    @Test
    public void serverVariablesAreBatchedRefreshedAndFailedKeysRetried() throws Exception {
        // The server's call log carries over across tests, so only calls after this count belong
        // here.
        int before = server.calls("variables").size();
        ActivityController<JGOMainActivity> controller = start(1);
        JGOMainActivity activity = controller.get();
        List<Call> calls = server.calls("variables");
        // The first request asks for all three keys at once, including "missing", which the first
        // answer never supplies.
        assertEquals(new HashSet<Object>(Arrays.asList("greeting", "missing", "inbox")), keysOf(calls.get(before)));
        // every ttl here reaches the long-poll threshold
        assertTrue(shown(activity).containsAll(Arrays.asList("Missing: ", "Long poll: true")));

        // From now on, the server answers both greeting and missing.
        serve("variables.json", "{\"greeting\": \"Bye\", \"missing\": \"Found\"}");
        // Three seconds of looper time passes greeting's 2 s ttl.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // greeting's ttl (2 s) ran out; the key the server failed waits for the next start
        assertTrue(waitFor(() -> shown(activity).contains("Bye")));
        calls = server.calls("variables");
        // The latest request asked only for greeting. The key that failed earlier is not retried
        // by the timer.
        assertEquals(new HashSet<Object>(Arrays.asList("greeting")), keysOf(calls.get(calls.size() - 1)));

        // Taking the activity through stop and restart is the "next start" that retries the failed
        // key.
        controller.pause().stop().restart().start().resume();
        assertTrue(waitFor(() -> shown(activity).contains("Missing: Found")));
    }

    @Test
    public void longPollOnlyWhenATtlReachesTheThreshold() throws Exception {
        // ttls of 2 and 600 s stay under 900 s
        assertTrue(shown(start(900).get()).contains("Long poll: false"));
    }

    @Test
    public void contentMarkedReadUpdatesTheUnreadCountAndIsReported() throws Exception {
        JGOMainActivity activity = start(1).get();
        // The point (100, 250) hits the inbox item whose report names inbox:m2.
        SceneLoadTest.tap(activity, 100, 250);
        assertTrue(waitFor(() -> shown(activity).contains("Unread: 1")));
        // The report must carry both the prefixed content id and the mark_content_read event, in
        // that order within the string.
        assertTrue(waitFor(() -> server.calls("report").stream().anyMatch(c -> c.params.get("reports")
                .matches(".*\"contentId\":\"inbox:m2\".*\"event\":\"mark_content_read\".*"))));
    }

    @Test
    public void contentMarkedReadTwiceIsCountedAndReportedOnce() throws Exception {
        int before = server.calls("report").size();
        JGOMainActivity activity = start(1).get();
        SceneLoadTest.tap(activity, 100, 250);
        assertTrue(waitFor(() -> shown(activity).contains("Unread: 1")));
        // Waiting 300 ms keeps the second tap outside the 250 ms window in which a tap is dropped
        // as a double tap, so it really runs.
        pause(300);
        SceneLoadTest.tap(activity, 100, 250);
        pause(500);
        assertTrue(shown(activity).contains("Unread: 1"));
        // Only reports made after this test's start are counted. Exactly one mentions inbox:m2,
        // despite the two taps.
        assertEquals(1, server.calls("report").stream().skip(before)
                .filter(c -> c.params.get("reports").contains("inbox:m2")).count());
    }
}
