/*
 * Checks that settings written in one run, including stored keys, are read back after a simulated
 * process restart. After a preview login and two submits, the singletons are reset and the
 * application's onCreate runs again. The next startup call must carry the same session keys and
 * authentication header, and no new login dialog may appear. The host app and the login helper
 * come from PreviewTest.
 */
package com.calreren.sdk.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;
import com.calreren.sdk.session.PreviewTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendServer;

@Config(application = PreviewTest.PreviewApp.class)
public class SettingsTest extends ActionTestBase {

    @Test
    public void encryptedSettingsReadBackAfterARestart() throws Exception {
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"core\"}");
        activity = launch().get();
        PreviewTest.logIn("alice", "secret");
        // Waiting for the console key in preferences makes sure the login result is stored before
        // the form is used.
        assertTrue(waitFor(() -> activity.getSharedPreferences("JGOSettings", 0).contains("preview_consoleKey")));
        assertTrue(waitFor(() -> view("send") != null));
        ((TextView) view("field")).setText("alice");
        tap("send");
        // The first send stores a session key, so the second submit carries it and can be compared
        // after the restart.
        assertTrue(waitFor(() -> activity.getSharedPreferences("JGOSettings", 0).contains("session_key")));
        tap("send");
        assertTrue(waitFor(() -> server.calls("submit").size() == 2));
        Map<String, String> before = server.calls("submit").get(1).params;
        // The latest dialog is kept so a login dialog shown after the restart would be seen as a
        // different object.
        Dialog login = ShadowDialog.getLatestDialog();

        // the process ends and starts again
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        // Counting before the launch lets the wait and the get pick out the first startup call of
        // the new run.
        int startups = server.calls("startup").size();
        activity = launch().get();
        assertTrue(waitFor(() -> server.calls("startup").size() > startups));
        BackendServer.Call after = server.calls("startup").get(startups);
        assertNotNull(before.get("session_key"));
        assertEquals(before.get("session_key"), after.params.get("session_key"));
        assertEquals(before.get("console_session_key"), after.params.get("console_session_key"));
        assertEquals("key=preview-alice", after.headers.get("authentication"));
        assertSame(login, ShadowDialog.getLatestDialog());   // no login asked for
    }
}
