/*
 * Hands intents to the push service directly, as GCM would, and follows where each one ends up. A
 * registration id reaches the backend's start-up header, and a message becomes a notification
 * whose tap opens its scene, whether the app was down or in the background. Deleted-message
 * notices and registration errors are written to the report file and leave the stored token kept
 * or cleared.
 */
package com.calreren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

/** Push intents reach JGOPushIntentService as the GCM service hands them to the app. */
public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service the registrar asked to start with its registration id. */
    private Intent registration() {
        // Drains the started-service queue until a registration intent turns up, dropping any
        // other started services on the way; null means none was started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (GCMBaseIntentService.ACTION_REGISTRATION.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private String token() {
        // Falls back to empty when no token is stored, which the tests take as no token.
        return app.getSharedPreferences("JGOSettings", 0).getString("push_token", "");
    }

    private static void deliver(Intent intent) {
        // The service is created and handles the intent synchronously on the test thread, so its
        // effects are visible right after deliver returns.
        Robolectric.buildIntentService(JGOPushIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void registrationIdGoesToTheBackend() {
        // Only create runs, so the registrar's service request is made and the id delivered before
        // the screen starts and calls startup.
        ActivityController<JGOMainActivity> controller = Robolectric.buildActivity(JGOMainActivity.class).create();
        Intent registered = registration();
        assertNotNull(registered);
        deliver(registered);
        controller.start().resume().visible();
        assertTrue(waitFor(() -> controller.get().getCurrentScene() != null));
        List<BackendServer.Call> startups = server.calls("startup");
        // The latest startup call is checked for the id in its x-push-token header.
        assertEquals(registered.getStringExtra("registration_id"), startups.get(startups.size() - 1).headers.get("x-push-token"));
    }

    @Test
    public void pushWhileTheAppIsNotShownNotifiesAndTheTapOpensItsScene() {
        // GCM starts the app's process for the push: the host app is up, no screen is shown
        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Big news").putExtra("sceneId", "push_news"));

        // With no activity launched, the push can only show as a notification; its content intent
        // then launches the activity on the push's scene.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Big news", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.push_title), shadowOf(n).getContentTitle());
        // The saved intent of the notification's PendingIntent starts the activity as a tap on the
        // notification would.
        JGOMainActivity activity = Robolectric.buildActivity(JGOMainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(waitFor(() -> activity.getCurrentScene() != null && "push_news".equals(activity.getCurrentScene().getId())));
    }

    @Test
    public void pushInTheBackgroundOpensItsSceneWhenTheNotificationIsOpened() {
        ActivityController<JGOMainActivity> controller = launch();
        View window = controller.get().getWindow().getDecorView();
        // Waits for the first scene's title to show, so the app was in the foreground before being
        // sent to the background.
        assertTrue(waitFor(() -> window.findViewWithTag("title") != null && window.findViewWithTag("title").isShown()));
        controller.pause().stop();
        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Big news").putExtra("sceneId", "push_news"));

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The same activity receives the notification's intent and is brought back with restart
        // and resume, as reopening from the notification does.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent()).restart().resume();
        assertTrue(waitFor(() -> "push_news".equals(controller.get().getCurrentScene().getId())));
    }

    @Test
    public void deletedMessagesAndARegistrationErrorTakeTheirOwnPaths() throws Exception {
        ActivityController<JGOMainActivity> controller = launch();
        // A token is stored first, so the later registration error can be seen to clear it.
        deliver(registration());
        controller.pause().stop();
        // report.txt in the app's files directory collects the lines the service reports.
        File queue = new File(app.getFilesDir(), "report.txt");

        // The deleted-messages notice is reported with its count of 3, shows no notification and
        // leaves the token stored.
        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(new String(Files.readAllBytes(queue.toPath()), "UTF-8").contains("deleted messages notification: 3"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(token().isEmpty());

        // An error on a registration intent is reported and clears the stored token.
        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertTrue(new String(Files.readAllBytes(queue.toPath()), "UTF-8").contains("Received error: ACCOUNT_MISSING"));
        assertTrue(token().isEmpty());
    }
}
