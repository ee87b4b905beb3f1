/*
 * Negative button of the login dialog; a click does nothing beyond the dialog's own dismissal.
 */
package com.calreren.sdk.session;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
  CancelClickListener(SessionManager sessionManager) {}

  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
