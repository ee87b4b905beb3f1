/*
 * Parses with one regular expression anchored at the ParsePosition's index. The Date is built with
 * a strict GregorianCalendar in the zone the text names. format always writes UTC with
 * milliseconds and a literal Z. Parsing stops where the match ends, so any trailing text is left
 * for the caller through the position.
 */
package com.calreren.sdk.media;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between dates and the server's ISO-8601 style date text: "2016-03-01",
 * "2016-03-01 14:05", "2016-03-01T14:05:09.250Z", "2016-03-01T14:05:09+01:00". Text without a zone
 * is read in the default time zone. Text that does not parse gives null, never an exception.
 */
final class DateTextConverter
{
    /**
     * Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction, 8 zone. The time and
     * the zone are optional, and whitespace may come before the zone.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})"
            + "(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?"
            + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private DateTextConverter()
    {
    }

    /**
     * Written in UTC, so that parse reads the same instant back.
     */
    static String format(Date date)
    {
        if (date == null)
        {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * Parses from the position's index; on success the index moves past the date text, on failure
     * the error index is set and null is returned.
     */
    static Date parse(String text, ParsePosition position)
    {
        int start = position != null ? position.getIndex() : 0;
        // start may equal text.length(), so an index at the very end still reaches the matcher and
        // simply fails to match.
        if (text == null || start < 0 || start > text.length())
        {
            if (position != null)
            {
                position.setErrorIndex(start);
            }
            return null;
        }
        Matcher matcher = ISO_DATE.matcher(text);
        // region plus lookingAt anchors the match at start but lets text follow it, which matches
        // would not allow.
        matcher.region(start, text.length());
        Date date = null;
        if (matcher.lookingAt())
        {
            try
            {
                String zone = matcher.group(8);
                TimeZone timeZone;
                if (zone == null)
                {
                    timeZone = TimeZone.getDefault();
                } else if (zone.equals("Z"))
                {
                    timeZone = TimeZone.getTimeZone("UTC");
                } else
                {
                    // Normalises the offset for TimeZone.getTimeZone: "+0130" and "+01:30" both
                    // give "GMT+01:30", and "-05" gives "GMT-05:00".
                    String digits = zone.substring(1).replace(":", "");
                    String minutes = digits.length() > 2 ? digits.substring(2) : "00";
                    timeZone = TimeZone.getTimeZone("GMT" + zone.charAt(0) + digits.substring(0, 2) + ":" + minutes);
                }
                Calendar calendar = new GregorianCalendar(timeZone, Locale.US);
                calendar.clear();
                // Non-lenient mode makes getTime throw on fields such as month 13 or day 31 of
                // April instead of rolling them over. clear beforehand drops the current time, so
                // no field is left over from now.
                calendar.setLenient(false);
                calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
                calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
                calendar.set(Calendar.HOUR_OF_DAY, matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0);
                calendar.set(Calendar.MINUTE, matcher.group(5) != null ? Integer.parseInt(matcher.group(5)) : 0);
                calendar.set(Calendar.SECOND, matcher.group(6) != null ? Integer.parseInt(matcher.group(6)) : 0);
                String fraction = matcher.group(7);
                int millis = 0;
                if (fraction != null)
                {
                    // only the first three digits count, "25" is 250 ms
                    millis = Integer.parseInt((fraction + "00").substring(0, 3));
                }
                calendar.set(Calendar.MILLISECOND, millis);
                date = calendar.getTime();
            }
            catch (RuntimeException e)
            {
                // out of range fields, e.g. month 13
                date = null;
            }
        }
        if (position != null)
        {
            if (date != null)
            {
                // On success only the index moves; the error index is left as the caller set it.
                position.setIndex(matcher.end());
            } else
            {
                position.setErrorIndex(start);
            }
        }
        return date;
    }
}
