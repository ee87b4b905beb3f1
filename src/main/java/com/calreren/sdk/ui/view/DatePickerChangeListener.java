/*
 * Copies each date change from the picker's date widget into its shared calendar; monthOfYear is
 * zero-based like Calendar.MONTH, so it is stored unchanged.
 */
package com.calreren.sdk.ui.view;

import android.widget.DatePicker;

import java.util.Calendar;

final class DatePickerChangeListener implements DatePicker.OnDateChangedListener {
	
	private JGODateTimePicker picker;
	
	DatePickerChangeListener(JGODateTimePicker picker) {
		this.picker = picker;
	}
	
	@Override
	public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	picker.calendar.set(Calendar.YEAR, year);
    	picker.calendar.set(Calendar.MONTH, monthOfYear);
    	picker.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	}
}
