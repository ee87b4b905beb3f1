/*
 * Checks the preview login flow with an app whose SDK config has preview turned on. Good
 * credentials store a console key, and polling then switches to the preview scene; bad ones show a
 * refusal and a fresh login dialog. PreviewApp writes the server settings to the JGOSettings
 * preferences before calling init. logIn finds the showing login dialog by its field ids and
 * submits it.
 */
package com.calreren.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.SdkEntry;
import com.calreren.sdk.config.AppConfigBuilder;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

@Config(application = PreviewTest.PreviewApp.class)
public class PreviewTest extends AppTestBase {

    /** A host app built for previewing: its account config is a preview one. */
    public static class PreviewApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // commit writes before returning, so the server address and plain connection flag are
            // stored before init runs on the next statement.
            getSharedPreferences("JGOSettings", MODE_PRIVATE).edit()
                    .putString("jp_server", ExampleApp.server).putBoolean("jp_secure_connection", false).commit();
            new SdkEntry().init(this, new AppConfigBuilder("example").setClientId("example-api-key").setPreview(true).build());
        }
    }

    /** Types into the login dialog and taps LOGIN; returns the dialog. */
    public static AlertDialog logIn(String name, String password) {
        AlertDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The login dialog is recognised by a view with id 2000, its name field, and the last
            // showing match wins. If none matches, dialog stays null and the next statement
            // throws.
            if (shown.isShowing() && shown.findViewById(2000) != null) {
                dialog = (AlertDialog) shown;
            }
        }
        ((EditText) dialog.findViewById(2000)).setText(name);
        ((EditText) dialog.findViewById(2001)).setText(password);
        // Clicking the positive button submits the typed name and password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Before
    public void startAtCore() throws Exception {
        // Every test in the class starts at the core scene.
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"core\"}");
    }

    @Test
    public void loginThenPollingShowsThePreviewScene() throws Exception {
        JGOMainActivity activity = launch().get();
        logIn("alice", "secret");
        // A stored preview_consoleKey shows that the login succeeded.
        assertTrue(waitFor(() -> activity.getSharedPreferences("JGOSettings", 0).contains("preview_consoleKey")));
        assertTrue(waitFor(() -> {
            // Each check first advances the main looper by five seconds, so the periodic preview
            // polls run until the scene turns to core_preview.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return activity.getCurrentScene() != null && "core_preview".equals(activity.getCurrentScene().getId());
        }));
        List<BackendServer.Call> polls = server.calls("preview");
        // The latest poll's authentication header carries the key received for alice,
        // preview-alice.
        assertEquals("key=preview-alice", polls.get(polls.size() - 1).headers.get("authentication"));
    }

    @Test
    public void wrongPasswordShowsTheRefusal() throws Exception {
        launch();
        AlertDialog first = logIn("alice", "guess");
        // With the wrong password the refusal shows as a toast reading Invalid Credential.
        assertTrue(waitFor(() -> "Invalid Credential".equals(ShadowToast.getTextOfLatestToast())));
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance, not the first one kept open, is showing again with its name
        // field.
        assertTrue(again != first && again.isShowing() && again.findViewById(2000) != null);
    }
}
