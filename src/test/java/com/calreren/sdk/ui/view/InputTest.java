/*
 * Checks the input scene's fields in three ways: the error mark that validation puts on a field as
 * text is set, the length rules and keyboard type that come from different scene settings, and the
 * date picker dialog's switch between its date and time pages. flagged sets the text and reads the
 * mark back at once, so validation has to run on each text change.
 */
package com.calreren.sdk.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.calreren.sdk.ResourceIds;
import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InputTest extends ActionTestBase {

    /** Types the text into the field and tells whether it shows its error mark. */
    private boolean flagged(String field, String text) {
        EditText edit = (EditText) view(field);
        edit.setText(text);
        // Compound drawables come in left, top, right, bottom order, so index 2 is the right-hand
        // one, where the error mark shows.
        return edit.getCompoundDrawables()[2] != null;
    }

    @Test
    public void fieldsShowTheirErrorWhileTyping() throws Exception {
        start("input");
        // required
        assertFalse(flagged("name", "Ann"));
        assertTrue(flagged("name", ""));
        // pattern and length
        assertTrue(flagged("code", "a"));
        assertFalse(flagged("code", "abc"));
        assertTrue(flagged("code", "abc1"));
        assertTrue(flagged("code", "abcdef"));
    }

    /** Length rules from the validators string, the minLength attribute and a maxLength set by name; the email keyboard. */
    @Test
    public void lengthRulesAndKeyboardFromEverySource() throws Exception {
        start("input");
        // pin accepts three characters and flags four, and nick flags two and accepts three, so
        // each has its limit at three.
        assertTrue(flagged("pin", "abcd"));
        assertFalse(flagged("pin", "abc"));
        assertTrue(flagged("nick", "ab"));
        assertFalse(flagged("nick", "abc"));
        EditText mail = (EditText) view("mail");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.getInputType());
        assertFalse(flagged("mail", "abcd"));
        tap("limit");
        // The limit set by the tap may land after the tap returns. Each waitFor pass calls flagged
        // again, setting the text anew, so the field is validated under the new limit.
        assertTrue(waitFor(() -> flagged("mail", "abcd")));
    }

    /** The date and time pages: after going to the time and back, the time can be chosen again. */
    @Test
    public void datePickerTimeAndBack() throws Exception {
        start("input");
        tap("when");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View time = dialog.findViewById(ResourceIds.timeButton);
        View date = dialog.findViewById(ResourceIds.dateButton);
        time.performClick();
        // The button of the page now showing is disabled and the other one enabled; the second
        // pair of checks shows the switch works in both directions.
        assertFalse(time.isEnabled());
        assertTrue(date.isEnabled());
        date.performClick();
        assertTrue(time.isEnabled());
        assertFalse(date.isEnabled());
    }
}
