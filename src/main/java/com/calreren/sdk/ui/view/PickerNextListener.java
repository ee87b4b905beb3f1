/*
 * Click listener for the time button: it disables the tapped button, enables the date button and
 * advances the switcher to its next child.
 */
package com.calreren.sdk.ui.view;

import android.view.View;
import android.widget.ViewSwitcher;

import com.calreren.sdk.ResourceIds;

final class PickerNextListener implements View.OnClickListener
{
  private JGODateTimePicker picker;
  private ViewSwitcher switcher;
  
  PickerNextListener(JGODateTimePicker picker, ViewSwitcher switcher)
  {
    this.picker = picker;
    this.switcher = switcher;
  }

  @Override
  public final void onClick(final View v)
  {
    // Disabling the tapped button stops a second tap from advancing the switcher again.
    v.setEnabled(false);

    picker.findViewById(ResourceIds.dateButton).setEnabled(true);
    
    switcher.showNext();
  }
}
