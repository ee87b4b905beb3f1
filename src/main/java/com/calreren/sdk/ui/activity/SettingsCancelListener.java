package com.calreren.sdk.ui.activity;

import android.content.DialogInterface;

final class SettingsCancelListener implements DialogInterface.OnClickListener
{
  private SettingsDialogRunnable owner;
  
  /**
   * Constructor
   * 
   * @param r
   */
  SettingsCancelListener(SettingsDialogRunnable r)
  {
    this.owner = r;
  }

  /**
   * Method called on click if this interface is the listener.
   * 
   * @param dialog for DialogInterface.OnClickListener
   * @param which for DialogInterface.OnClickListener
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // Clears the flag so permissions can be requested again.
    owner.activity.permissionsRequested = false;
  }
}
