/*
 * Checks how the API client handles failures and special response headers. Failures are forced per
 * endpoint on the shared test server, and the error alert a navigation tap raises is read back.
 * The headers set a token, a content version and URL, and a reset id. The `@After` method clears
 * every forced failure and header so later tests get plain answers.
 */
package com.calreren.sdk.fence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class ApiClientTest extends AppTestBase {

    @After
    public void answerPlainly() {
        // 0 clears the forced failure for the scene endpoint.
        server.fail("scene", 0);
        server.setResetId(null);
        for (String name : new String[]{"x-server-token", "x-content-version", "x-content-url"}) {
            server.setHeader(name, null);
        }
    }

    /**
     * Counts only the scene requests for data_detail, the target of the tap.
     */
    private static long detailCalls() {
        return server.calls("scene").stream().filter(c -> "data_detail".equals(c.params.get("id"))).count();
    }

    /**
     * Taps the navigation button and returns the text of the alert it raises. Resetting the shadow
     * afterwards makes the next wait see only a new dialog.
     */
    private static String failureShown(JGOMainActivity activity) {
        SceneLoadTest.tap(activity, 100, 250);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void serverAndNetworkErrorsReachTheCallersErrorPath() throws Exception {
        JGOMainActivity activity = SceneLoadTest.start();
        long before = detailCalls();
        server.fail("scene", 403);
        assertEquals("The screen could not be loaded. Please try again.", failureShown(activity));
        // the policy retries once (10 s timeout, 1 retry), and Volley retries an auth failure
        assertEquals(before + 2, detailCalls());
        long shown = System.currentTimeMillis();
        // Moves past the 250 ms double-tap window, so the next tap is not dropped.
        assertTrue(waitFor(() -> System.currentTimeMillis() - shown > 300));
        server.fail("scene", -1);
        assertEquals("The screen could not be loaded. Please try again.", failureShown(activity));
        // After both failures the app stays on the scene it was on.
        assertEquals("data_start", activity.getCurrentScene().getId());
    }

    @Test
    public void responseHeadersStoreTheTokenUpdateContentAndReset() throws Exception {
        server.setHeader("x-server-token", "tok-1");
        server.setHeader("x-content-version", "2");
        server.setHeader("x-content-url", "/content/v2.dat");
        JGOMainActivity activity = SceneLoadTest.start();
        // The update downloads the content to content/content.dat in the files directory.
        assertTrue(waitFor(new File(activity.getFilesDir(), "content/content.dat")::isFile));
        // every answer names version 2; only the first, newer than none, fetches it
        assertEquals(1, server.calls("files/content/v2.dat").size());
        // The token is stored in the JGOSettings preferences under server_token.
        assertEquals("tok-1", activity.getSharedPreferences("JGOSettings", Context.MODE_PRIVATE)
                .getString("server_token", null));

        int startups = server.calls("startup").size();
        // From now on, answers carry reset id 5, which the next tap's response delivers.
        server.setResetId("5");
        SceneLoadTest.tap(activity, 100, 250);
        // the state is cleared and the app starts over from the start-up request
        assertTrue(waitFor(() -> server.calls("startup").size() == startups + 1
                && CalrerenCore.getInstance().getActivity().getCurrentScene() != null));
        // The reset id is stored, presumably so the same reset is not applied twice.
        assertEquals("5", AppSettings.getInstance().getServerResetKey());
    }
}
