/*
 * Builds and shows the settings dialog on the UI thread: fields from SettingsViews are seeded from
 * AppSettings, the device id is shown with only its tail, and OK hands the fields to
 * SettingsSaveListener while CANCEL goes to SettingsCancelListener. Both listeners dismiss the
 * dialog and clear the activity's permissionsRequested flag; the fields are read only on OK.
 */
package com.calreren.sdk.ui.activity;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calreren.sdk.infra.DeviceId;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.view.SettingsViews;

final class SettingsDialogRunnable implements Runnable
{
  final JGOMainActivity activity;
  final boolean         showInputs;

  /**
   * Constructor
   * 
   * @param activity
   * @param showInputs
   */
  SettingsDialogRunnable(JGOMainActivity activity, boolean showInputs)
  {
    this.activity = activity;
    this.showInputs = showInputs;
  }

  /**
   * Main Android app interface SettingsDialogRunnable task.
   */
  public final void run()
  {
    // Create a view to show the device identifier
    String deviceId = DeviceId.getDeviceId();
    StringBuilder obscuredDeviceIdBuilder = new StringBuilder("...");
    // Only the last six characters are shown; e.g. an id "ab12cd34ef" displays as "...cd34ef". An
    // id of six or fewer characters, or none, displays as "..." alone.
    if(deviceId != null && deviceId.length() > 6)
    {
      obscuredDeviceIdBuilder.append(deviceId.substring(deviceId.length() - 6));
    }

    // Create input fields with default values from the AppSettings class
    AppSettings appSettings = AppSettings.getInstance();
    TableLayout layout = SettingsViews.createSettingsTable(showInputs);

    // Views are looked up by the ids assigned in the settings table
    EditText siteEditText = null;
    // The site field is looked up only when inputs are shown; otherwise siteEditText stays null
    // and SettingsSaveListener, which checks showInputs, never reads it.
    if(showInputs)
    {
      siteEditText = (EditText)layout.findViewById(30001);
      siteEditText.setText(appSettings.getJpSite());
    }

    EditText serverEditText = (EditText)layout.findViewById(30002);
    serverEditText.setText(appSettings.getJpServer());

    Switch secureSwitch = (Switch)layout.findViewById(30003);
    secureSwitch.setChecked(appSettings.isJpSecureConnection());

    Switch testSwitch = (Switch)layout.findViewById(30004);

    Switch debugSwitch = (Switch)layout.findViewById(30005);
    debugSwitch.setChecked(appSettings.isJpDebug());

    TextView deviceIdTextView = (TextView)layout.findViewById(30006);
    deviceIdTextView.setText(obscuredDeviceIdBuilder.toString());

    // Now build the actual dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setTitle("")
    .setView(layout)
    .setPositiveButton("OK", new SettingsSaveListener(this, siteEditText, serverEditText, secureSwitch, testSwitch, debugSwitch))
    .setNegativeButton("CANCEL", new SettingsCancelListener(this));


    AlertDialog dialog = builder.create(); 
    // Tapping outside is ignored so the dialog closes through its buttons, which reset
    // permissionsRequested.
    dialog.setCanceledOnTouchOutside(false);

    dialog.show();
  }
}
