/*
 * Checks the message actions by reading their visible results: a toast raised by a timer, an alert
 * with a custom button label, and a loader text. The loader is found by walking the whole window
 * view tree, because it is not looked up by name.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MessageActionsTest extends ActionTestBase {

    /** show_error_message with a delay (from a timer): a toast; show_message: an alert with the given button label; show_spinner: the loader's text. */
    @Test
    public void showsMessagesAndSpinner() throws Exception {
        start("act_message");
        // The error message comes from a timer with a delay, so it needs polling rather than a
        // direct check.
        assertTrue(waitFor(() -> "Oops".equals(ShadowToast.getTextOfLatestToast())));
        tap("alert");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello there", shadowOf(dialog).getMessage());
        // The configured label goes on the negative button, not the positive one.
        assertEquals("Got it", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Closes the alert so it cannot intercept the next tap.
        dialog.dismiss();
        tap("spinner");
        assertTrue(waitFor(() -> shows(activity.getWindow().getDecorView(), "Loading")));
    }

    /**
     * Depth-first search for a visible `TextView` whose text equals `text` exactly. A hidden view
     * with matching text does not count, so the spinner must actually be on screen.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
