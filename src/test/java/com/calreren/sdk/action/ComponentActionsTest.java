/*
 * Taps components on the act_widgets and act_form scenes and checks what their actions change. It
 * covers a handler fired again after a clear, a field moved into a form and submitted with it, and
 * values written back from the list and date dialogs.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calreren.sdk.ResourceIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ComponentActionsTest extends ActionTestBase {

    private Dialog dialog() {
        // Only a dialog that is still showing is returned, so a closed one from an earlier step is
        // not.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** invoke_handler presses another component, on every invocation. */
    @Test
    public void invokesHandler() throws Exception {
        start("act_widgets");
        tap("invoker");
        assertTrue(waitFor(() -> "fired".equals(textOf("out"))));
        // The clear between the two invoker taps shows the handler fires on every tap, not only
        // the first.
        tap("clear");
        assertTrue(waitFor(() -> "-".equals(textOf("out"))));
        tap("invoker");
        assertTrue(waitFor(() -> "fired".equals(textOf("out"))));
    }

    /** set_layer_property on a field's form id: the field joins that form and is sent with it. */
    @Test
    public void movesAFieldIntoAForm() throws Exception {
        start("act_form");
        ((TextView) view("name")).setText("abc");
        ((TextView) view("note")).setText("hi");
        // After join, the note field belongs to the form, so tapping other submits it along with
        // the form.
        tap("join");
        tap("other");
        assertTrue(waitFor(() -> !server.calls("submit").isEmpty()));
        // fields holds the submitted fields as JSON text; only the first submit is checked.
        String fields = server.calls("submit").get(0).params.get("fields");
        assertTrue(fields, fields.contains("\"note\":\"hi\""));
    }

    /** select_item lists the labels, preselects the current value and writes the chosen value and label back. */
    @Test
    public void picksFromList() throws Exception {
        start("act_widgets");
        tap("fruit");
        Dialog dialog = dialog();
        Spinner spinner = dialog.findViewById(ResourceIds.spinner);
        // Apple is preselected as the current value, and Banana is the second label.
        assertEquals("Apple", spinner.getSelectedItem());
        assertEquals("Banana", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        dialog.findViewById(ResourceIds.okButton).performClick();
        // The chosen value b goes to fruit_value, and the label Banana goes to the tapped
        // component.
        assertTrue(waitFor(() -> "b".equals(textOf("fruit_value")) && "Banana".equals(textOf("fruit"))));
    }

    /** pick_date writes the chosen date and time into the target. */
    @Test
    public void picksDate() throws Exception {
        start("act_widgets");
        tap("when");
        Dialog dialog = dialog();
        ((DatePicker) dialog.findViewById(ResourceIds.datePicker)).updateDate(2024, 4, 17);
        ((TimePicker) dialog.findViewById(ResourceIds.timePicker)).setHour(12);
        dialog.findViewById(ResourceIds.confirmButton).performClick();
        // DatePicker months count from 0, so updateDate(2024, 4, 17) reads back as 2024-05-17.
        assertTrue(waitFor(() -> textOf("when").startsWith("2024-05-17T")));
    }
}
