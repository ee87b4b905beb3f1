/*
 * Opens the picker dialog for a ListPickerAction, with a ListPickerDialogListener wired to report
 * the user's choice back to it.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.view.SpinnerDialog;

/**
 * Runs on the UI thread and opens the picker with the owner's labels, preselecting the given index
 * (-1 for none).
 */
final class ListPickerShowTask implements Runnable
{
    final ListPickerAction owner;
    private int selectedIndex;

    ListPickerShowTask(ListPickerAction owner, int selectedIndex)
    {
        this.owner = owner;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final void run()
    {
        SpinnerDialog dialog = new SpinnerDialog(CalrerenCore.getInstance().getActivity(), this.selectedIndex, this.owner.labels, new ListPickerDialogListener(this));

        String title = this.owner.getTitleSource();
        // Without a title, a window feature is requested rather than an empty title set; Android
        // requires this call before the dialog is shown.
        if (title == null)
        {
            dialog.requestWindowFeature(1);
        }
        else
        {
            dialog.setTitle(title);
        }

        // Back presses and outside touches cannot dismiss the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
