/*
 * Confirm button handler: reports the picker's date and time to the dialog's callback, then
 * dismisses the dialog.
 */
package com.calreren.sdk.ui.view;

import android.view.View;

import java.util.Calendar;

final class ConfirmClickListener implements View.OnClickListener {

	private JGODateTimePicker picker;
	private DateTimePickerDialog dialog;
	
	ConfirmClickListener(DateTimePickerDialog dialog, JGODateTimePicker picker) {
		this.dialog = dialog;
		this.picker = picker;
	}
	
	@Override
	public final void onClick(View v) {
		// Ends any edit still in progress inside the picker before its fields are read.
		picker.clearFocus();
		// MONTH is zero-based, as in Calendar.
		dialog.listener.onDateTimeSelected(
    		picker.getCalendarField(Calendar.YEAR),
    		picker.getCalendarField(Calendar.MONTH),
    		picker.getCalendarField(Calendar.DAY_OF_MONTH),
    		picker.getCalendarField(Calendar.HOUR_OF_DAY),
    		picker.getCalendarField(Calendar.MINUTE));
		dialog.dismiss();
	}
}
