/*
 * Composite view that switches between a date picker and a time picker inside a ViewSwitcher. Both
 * pickers are inflated from their own layouts and are seeded from a Calendar that starts at the
 * current time. Two buttons flip the switcher, and setDate pushes a Date into the calendar and
 * then into both pickers.
 */
package com.calreren.sdk.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.calreren.sdk.LayoutIds;
import com.calreren.sdk.ResourceIds;
import com.calreren.sdk.media.CommonUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * DateTimePicker provides a means for editing a date and time.
 */
@SuppressWarnings("deprecation")
public class JGODateTimePicker extends RelativeLayout
{
  private static final String TAG = JGODateTimePicker.class.getSimpleName();

  /**
   * Starts at the moment of construction and is changed by setDate; getCalendarField reads from
   * it.
   */
  Calendar calendar = Calendar.getInstance();

  private DatePicker datePicker;
  private TimePicker timePicker;

  public JGODateTimePicker(Context context)
  {
    this(context, null);
  }

  public JGODateTimePicker(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public JGODateTimePicker(Context context, AttributeSet attrs, int style)
  {
    super(context, attrs, style);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(LayoutIds.dateTimePicker, this, true);
    // The switcher comes from the layout inflated just above, so the inflate step must run first.
    ViewSwitcher switcher = (ViewSwitcher)findViewById(ResourceIds.viewSwitcher);

    // Bind date picker
    LinearLayout layout = (LinearLayout)inflater.inflate(LayoutIds.datePicker, null);
    datePicker = (DatePicker)layout.findViewById(ResourceIds.datePicker);
    datePicker.init(
        this.calendar.get(Calendar.YEAR),
        this.calendar.get(Calendar.MONTH),
        this.calendar.get(Calendar.DAY_OF_MONTH),
        new DatePickerChangeListener(this));
    // Index 0 makes the date picker the child shown first.
    switcher.addView(layout, 0);

    // Bind time picker
    layout = (LinearLayout)inflater.inflate(LayoutIds.timePicker, null);
    this.timePicker = (TimePicker)layout.findViewById(ResourceIds.timePicker);
    // Time is displayed in 12-hour form, but values are still set in 24-hour terms.
    this.timePicker.setIs24HourView(false);
    this.timePicker.setOnTimeChangedListener(new TimePickerChangeListener(this));
    switcher.addView(layout, 1);

    // The time button moves the switcher forward to the time picker.
    findViewById(ResourceIds.timeButton).setOnClickListener(new PickerNextListener(this, switcher));

    findViewById(ResourceIds.dateButton).setOnClickListener(new PickerClickListener(this, switcher));
  }
  
  public final int getCalendarField(int field)
  {
    // Takes a java.util.Calendar field constant, for example Calendar.YEAR returns the full year.
    return this.calendar.get(field);
  }

  /**
   * The annotation only silences lint for setHour and setMinute; the runtime check below chooses
   * the right calls.
   */
  @TargetApi(23)
  public final void setDate(final Date date)
  {
    // A null date leaves both the calendar and the pickers unchanged.
    if (date != null)
    {
      this.calendar.setTime(date);

      // Calendar and DatePicker both count months from zero, so March passes as 2.
      this.datePicker.updateDate(
          this.calendar.get(Calendar.YEAR),
          this.calendar.get(Calendar.MONTH),
          this.calendar.get(Calendar.DAY_OF_MONTH));

      // HOUR_OF_DAY is 0–23, so 3:30 PM gives hour 15 and minute 30.
      int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
      int minute = this.calendar.get(Calendar.MINUTE);

      // API 23 added setHour and setMinute; older releases use the deprecated current-hour
      // setters.
      if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.M))
      {
        this.timePicker.setHour(hour);
        this.timePicker.setMinute(minute);
      }
      else
      {
        this.timePicker.setCurrentHour(hour);
        this.timePicker.setCurrentMinute(minute);
      }
    }
  }
}
