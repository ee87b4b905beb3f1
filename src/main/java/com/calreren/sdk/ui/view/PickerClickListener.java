/*
 * Click handler for a date-time picker that flips its ViewSwitcher back to the previous child and
 * swaps which button can be clicked.
 */
package com.calreren.sdk.ui.view;

import android.view.View;
import android.widget.ViewSwitcher;

import com.calreren.sdk.ResourceIds;

final class PickerClickListener implements View.OnClickListener
{
    private JGODateTimePicker picker;
    private ViewSwitcher switcher;
    
    PickerClickListener(JGODateTimePicker picker, ViewSwitcher switcher)
    {
        this.picker = picker;
        this.switcher = switcher;
    }
    
    @Override
    public final void onClick(View view)
    {
        // The clicked view is disabled and the picker's time button re-enabled, so a second click
        // on the same view does nothing until the other button is used.
        view.setEnabled(false);

        this.picker.findViewById(ResourceIds.timeButton).setEnabled(true);

        // Show the previous view.
        this.switcher.showPrevious();
    }
}
