/*
 * Compile-time int constants for the views inside the dialog layouts: message, pickers, switcher,
 * spinner and buttons. Some names match LayoutIds constants, such as datePicker, but these are
 * view ids with different values.
 */
package com.calreren.sdk;

/**
 * Fixed view ids (pinned in res/values/public.xml) that the dialog layouts give their views.
 */
public final class ResourceIds
{
    public static final int dialogMessage = 2131099648;
    public static final int dateTimePicker = 2131099649;
    public static final int confirmButton = 2131099650;
    public static final int cancelButton = 2131099651;
    public static final int viewSwitcher = 2131099652;
    public static final int datePicker = 2131099653;
    public static final int timePicker = 2131099654;
    public static final int timeButton = 2131099655;
    public static final int dateButton = 2131099656;
    public static final int spinner = 2131099657;
    public static final int okButton = 2131099658;
}
