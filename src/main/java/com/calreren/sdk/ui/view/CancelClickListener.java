/*
 * Cancel button handler: tells the dialog's callback first, then cancels the dialog.
 */
package com.calreren.sdk.ui.view;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	private DateTimePickerDialog dialog;
	
	CancelClickListener(DateTimePickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.listener.onCancel();
		dialog.cancel();
	}
}
