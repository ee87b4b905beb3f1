/*
 * Receives either the chosen date and time fields or a cancellation.
 */
package com.calreren.sdk.ui.view;

public interface PickerCallback {
	void onDateTimeSelected(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
	void onCancel();
}
