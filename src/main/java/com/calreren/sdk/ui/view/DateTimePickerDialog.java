/*
 * Title-less dialog that shows an optional message above a JGODateTimePicker seeded with the given
 * date; the confirm and cancel listeners report through the PickerCallback kept in listener.
 */
package com.calreren.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calreren.sdk.LayoutIds;
import com.calreren.sdk.ResourceIds;
import com.calreren.sdk.media.StringUtils;

import java.util.Date;

public class DateTimePickerDialog extends Dialog {
	
	@SuppressWarnings("unused")
	private static final String TAG = DateTimePickerDialog.class.getSimpleName();
	
	PickerCallback listener;
	
	public DateTimePickerDialog(Context activity, Date currentDate, String message, PickerCallback listener) {
		super(activity);
		// Must come before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.dateTimePickerDialog);
		this.listener = listener;
		
		TextView txtMessage = ((TextView) findViewById(ResourceIds.dialogMessage));
		// An empty or null message hides the text view instead of leaving it blank.
		if (StringUtils.isNotEmpty(message)) {
			txtMessage.setText(message);
		}
		else {
			txtMessage.setVisibility(View.GONE);
		}
		JGODateTimePicker datePicker = (JGODateTimePicker) findViewById(ResourceIds.dateTimePicker);
		datePicker.setDate(currentDate);
		findViewById(ResourceIds.confirmButton).setOnClickListener(new ConfirmClickListener(this, datePicker));
		findViewById(ResourceIds.cancelButton).setOnClickListener(new CancelClickListener(this));
	}
}
