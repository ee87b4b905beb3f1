/*
 * Cancel button of the confirmation dialog; its click does nothing, so neither held action is
 * submitted.
 */
package com.calreren.sdk.infra;

import android.content.DialogInterface;

final class NegativeClickListener
  implements DialogInterface.OnClickListener
{
  NegativeClickListener(ConfirmDialogTask dialogTask) {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
