/*
 * Handler for the PIN dialog's cancel button; pressing it leaves the form unsubmitted.
 */
package com.calreren.sdk.scene;

import android.content.DialogInterface;

final class PinDialogCancel implements DialogInterface.OnClickListener {

    PinDialogCancel(PinDialog pinDialog) {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Do nothing
    }
}
