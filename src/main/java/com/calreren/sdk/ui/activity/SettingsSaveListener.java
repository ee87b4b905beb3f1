package com.calreren.sdk.ui.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

/**
 * The field names do not match their use: idField is the site and emailField the server; the
 * switches are secure, test and debug.
 */
final class SettingsSaveListener implements DialogInterface.OnClickListener
{
  private SettingsDialogRunnable owner;
  private EditText idField;
  private EditText emailField;
  private Switch  firstSwitch, secondSwitch, thirdSwitch;
  
  /**
   * Constructor
   * 
   * @param r
   * @param idField
   * @param emailField
   * @param firstSwitch
   * @param secondSwitch
   * @param thirdSwitch
   */
  SettingsSaveListener(SettingsDialogRunnable r, EditText idField, EditText emailField, Switch firstSwitch, Switch secondSwitch, Switch thirdSwitch)
  {
    this.owner = r;
    this.idField = idField;
    this.emailField = emailField;
    this.firstSwitch = firstSwitch;
    this.secondSwitch = secondSwitch;
    this.thirdSwitch = thirdSwitch;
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
    owner.activity.permissionsRequested = false;

    // Stays null when inputs are hidden, because idField is null then.
    String siteValue = null;
    if(owner.showInputs)
    {
      siteValue = idField.getText().toString().trim();
    }
    String serverValue = emailField.getText().toString().trim();
    boolean secure = firstSwitch.isChecked();
    boolean test = secondSwitch.isChecked();
    boolean debug = thirdSwitch.isChecked();

    JGOMainActivity.applyServiceSettings(owner.activity, siteValue, serverValue, secure, test, debug);
  }
}
