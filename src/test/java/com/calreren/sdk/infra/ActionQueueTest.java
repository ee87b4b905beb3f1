/*
 * Checks that a press marked as needing confirmation shows a dialog first. The guarded action runs
 * only after the positive button is clicked, and then its follow-up runs.
 */
package com.calreren.sdk.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActionQueueTest extends ActionTestBase {

    /** A press that needs confirmation asks first; "yes" runs its action, then its follow-up. */
    @Test
    public void confirmationGuardsAPress() throws Exception {
        start("act_widgets");
        tap("guarded");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        // Clicking the positive button is the "yes" that lets the queued action run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both effects must appear: the action's text in "out" and the follow-up's change to the
        // guarded button.
        assertTrue(waitFor(() -> "confirmed".equals(textOf("out")) && "done".equals(textOf("guarded"))));
    }
}
