/*
 * DateFormat whose instances all share one static GregorianCalendar and one DecimalFormat, and
 * which hands formatting and parsing to DateTextConverter. The two-argument parse turns a
 * ParseException into null.
 */
package com.calreren.sdk.media;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class SharedDateFormat extends DateFormat
{

    private static final long serialVersionUID = 1L;
    private static Calendar sharedCalendar = new GregorianCalendar();
    private static NumberFormat sharedNumberFormat = new DecimalFormat();

    public SharedDateFormat()
    {
        // Fills DateFormat's protected fields with the static objects, so any change made through
        // one instance is seen by every other.
        numberFormat = sharedNumberFormat;
        calendar = sharedCalendar;
    }

    @Override
    public final Object clone()
    {
        // Returns the same object instead of a copy, so a clone shares all its state with its
        // source.
        return this;
    }

    @Override
    public final StringBuffer format(Date date, StringBuffer stringbuffer, FieldPosition fieldposition)
    {
        stringbuffer.append(DateTextConverter.format(date));
        return stringbuffer;
    }

    @Override
    public final Date parse(String text)
    {
        return DateTextConverter.parse(text, new ParsePosition(0));
    }

    @Override
    public final Date parse(String text, ParsePosition parseposition)
    {
        Date date = null;
        try
        {
            if (false)
            {
                throw (ParseException) null;
            }
            date = DateTextConverter.parse(text, parseposition);
        }
        catch (ParseException parseexception)
        {
        }
        return date;
    }

    @Override
    public final String toString()
    {
        return getClass().getName();
    }
}
