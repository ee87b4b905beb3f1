/*
 * Copies each time change into the picker's shared calendar; hourOfDay is 0 to 23, matching
 * HOUR_OF_DAY, so no AM/PM conversion is needed.
 */
package com.calreren.sdk.ui.view;

import android.widget.TimePicker;

import java.util.Calendar;

final class TimePickerChangeListener implements TimePicker.OnTimeChangedListener {

	private JGODateTimePicker picker;
	
	TimePickerChangeListener(JGODateTimePicker picker) {
		this.picker = picker;
	}
	
	@Override
	public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    	picker.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    	picker.calendar.set(Calendar.MINUTE, minute);
	}
}
