/*
 * Runnable that Form.validateAndSubmit posts to the UI thread to ask for a PIN: it shows an
 * untitled dialog holding a password field, whose OK button submits the form with the typed text
 * and whose CANCEL button does nothing.
 */
package com.calreren.sdk.scene;

import android.app.AlertDialog;
import android.widget.EditText;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.ui.view.SettingsViews;

final class PinDialog implements Runnable {
    /**
     * Read by PinDialogConfirm to call submit on this form with this component.
     */
    final Form form;
    final FormComponent field;

    PinDialog(Form form, FormComponent field) {
        this.form = form;
        this.field = field;
    }

    @Override
    public final void run() {
        JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
        EditText editText = SettingsViews.createPasswordField();
        new AlertDialog.Builder(activity)
                .setTitle("")
                .setView(editText)
                .setPositiveButton("OK", new PinDialogConfirm(this, editText))
                .setNegativeButton("CANCEL", new PinDialogCancel(this))
                .create()
                .show();
    }
}
