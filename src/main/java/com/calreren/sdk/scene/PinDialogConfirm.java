/*
 * Handler for the PIN dialog's OK button: it reads the password field's text when clicked and
 * submits the dialog's form with it.
 */
package com.calreren.sdk.scene;

import android.content.DialogInterface;
import android.widget.EditText;

final class PinDialogConfirm implements DialogInterface.OnClickListener {
    private EditText editText;
    private PinDialog owner;


    PinDialogConfirm(PinDialog pinDialog, EditText text) {
        this.owner = pinDialog;
        this.editText = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String userInput = editText.getText().toString();
        // An empty entry still submits, but submit then leaves out the PIN parameter.
        owner.form.submit(owner.field, userInput);
    }
}
