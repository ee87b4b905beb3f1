/*
 * Shows a confirm dialog built from the component's message and button labels, and holds the two
 * actions to run if the user confirms. It is posted to the UI thread by dispatchOrRun; the
 * positive button submits the actions and the negative button submits nothing.
 */
package com.calreren.sdk.infra;

import android.app.AlertDialog;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.scene.Component;

final class ConfirmDialogTask
  implements Runnable
{
  final Action action;
  final Action fallbackAction;
  final ActionQueue owner;
  private Component trigger;

  ConfirmDialogTask(ActionQueue queue, Component component, Action task1, Action task2)
  {
    owner = queue;
    trigger = component;
    action = task1;
    fallbackAction = task2;
  }

  @Override
  public final void run()
  {
	// The title is empty, and the current activity is used as the dialog's context, so one must be
	// attached.
	new AlertDialog.Builder(CalrerenCore.getInstance().getActivity()).setTitle("").setMessage(trigger.getConfirmMessage()).setPositiveButton(trigger.getConfirmLabel(), new PositiveClickListener(this)).setNegativeButton(trigger.getCancelLabel(), new NegativeClickListener(this)).create().show();
  }
}
