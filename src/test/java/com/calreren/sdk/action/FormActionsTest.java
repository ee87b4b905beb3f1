/*
 * Drives a form scene through its validation and submission actions. It checks state in three
 * places: the field's inline error marker, the alert text, and what the test server received. The
 * `alert` helper reads and closes the latest dialog, so each poll sees only a dialog that is still
 * open.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.calreren.sdk.persistence.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FormActionsTest extends ActionTestBase {

    /**
     * Returns the message of the newest dialog, or null when there is none or it is no longer
     * showing. `waitFor` therefore keeps polling until a fresh alert appears.
     */
    private String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String text = d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
        // Dismissing here means a dialog already read reports null on later calls, so the later
        // "Thanks" wait cannot be satisfied by the old "Fix the form" dialog.
        if (d != null) {
            d.dismiss();
        }
        return text;
    }

    private void type(String field, String text) {
        ((TextView) view(field)).setText(text);
        // Gives the text watcher and validation time to run before the marker is checked.
        idle(50);
    }

    /** submit_form: a bad field shows its error and runs onFailure; trigger_submit sends it, then onSuccess. */
    @Test
    public void submitsForm() throws Exception {
        start("act_form");
        type("name", "ab");
        // Index 2 of the compound drawables is the right-hand drawable; the two-letter name is
        // expected to show an error marker there.
        assertNotNull(((TextView) view("name")).getCompoundDrawables()[2]);
        tap("send");
        assertTrue(waitFor(() -> "Fix the form".equals(alert())));
        type("name", "abc");
        assertNull(((TextView) view("name")).getCompoundDrawables()[2]);
        tap("other");
        assertTrue(waitFor(() -> "Thanks".equals(alert())));
        // The fields arrive JSON-encoded in a single "fields" parameter. Reading get(0) relies on
        // the rejected submit having sent nothing.
        assertEquals("{\"name\":\"abc\"}", server.calls("submit").get(0).params.get("fields"));
    }

    /** logout: drops the session the submit gave and opens the named scene. */
    @Test
    public void logsOut() throws Exception {
        start("act_form");
        type("name", "abc");
        tap("send");
        // The session key comes from the submit's answer, so the logout tap must wait for it
        // first.
        assertTrue(waitFor(() -> AppSettings.getInstance().getSessionKey() != null));
        tap("logout");
        assertTrue(waitFor(() -> view("alert") != null));
        assertNull(AppSettings.getInstance().getSessionKey());
    }
}
