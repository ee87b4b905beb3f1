/*
 * Confirm button of the dialog: it submits the held action at once and its follow-up 100 ms later
 * through enqueueWithFollowUp.
 */
package com.calreren.sdk.infra;

import android.content.DialogInterface;

final class PositiveClickListener
  implements DialogInterface.OnClickListener
{
  private ConfirmDialogTask task;

  PositiveClickListener(ConfirmDialogTask dialogTask)
  {
    task = dialogTask;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    task.owner.enqueueWithFollowUp(task.action, task.fallbackAction);
  }
}
