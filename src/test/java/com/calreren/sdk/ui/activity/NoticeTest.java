/*
 * Checks the activity's notices in one run: the loader that the "spin" button brings up, and its
 * removal with an alert when a later navigation fails. It then checks the dialog a push message
 * raises while the activity is open, whose positive button opens the pushed scene.
 */
package com.calreren.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.calreren.sdk.JGOPushIntentService;
import com.calreren.sdk.action.ActionTestBase;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NoticeTest extends ActionTestBase {

    @Test
    public void loaderFailedNavigationAndPushDialog() throws Exception {
        start("notice");
        tap("spin");
        // The progress bar may appear after the tap returns, so it is waited for, and the status
        // text is checked once it is up.
        assertTrue(waitFor(() -> activity.progressBar.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, activity.statusText.getVisibility());
        assertEquals("Loading", activity.statusText.getText().toString());

        // the loader stays until the navigation it waits for fails; then the failure is shown
        pause(300);
        tap("missing");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a push that comes while the app is open offers to view its scene
        Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "News").putExtra("sceneId", "nav_a");
        // Creates the push intent service and passes the GCM receive intent to onStartCommand,
        // with flags 0 and start id 1, as for one delivered message.
        Robolectric.buildService(JGOPushIntentService.class, push).create().startCommand(0, 1);
        // The dismissed failure dialog stays the latest one until the push makes another, so
        // isShowing is what tells the new dialog apart.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getMessage());
        // The positive button should open the scene named by the push's sceneId extra, here nav_a.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> view("nav_a_root") != null));
    }
}
