/*
 * Gives the picker and spinner dialog layouts compile-time int constants, which the compiler
 * inlines wherever they are read.
 */
package com.calreren.sdk;

/**
 * Fixed layout resource ids (pinned in res/values/public.xml) for the picker and spinner dialogs.
 */
public final class LayoutIds
{
    public static final int dateTimePickerDialog = 2130968576;
    public static final int dateTimePicker = 2130968577;
    public static final int datePicker = 2130968578;
    public static final int timePicker = 2130968579;
    public static final int spinnerDialog = 2130968580;
}
