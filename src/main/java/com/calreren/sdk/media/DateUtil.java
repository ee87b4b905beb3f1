/*
 * Converts between Date values and text using PHP date()-style pattern letters, and turns loosely
 * typed values and expressions into Date objects. format walks the pattern one character at a
 * time, reading calendar fields in the default time zone and using the name tables filled by the
 * static block, while parseDate rewrites the pattern into SimpleDateFormat letters and parses with
 * that. toDate and resolveDate map numbers, strings and expression results to dates, with strings
 * going through the shared SharedDateFormat parser. formatRelative returns "Today" or "Yesterday"
 * for those days and otherwise falls back to format.
 */
package com.calreren.sdk.media;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import com.calreren.sdk.expression.ExpressionEvaluator;
import com.calreren.sdk.scene.Component;

public class DateUtil
{

    /**
     * Day tables are indexed from Sunday at 0, matching dayOfWeek in format; month tables are
     * indexed from January at 0, hence month - 1 at each lookup.
     */
    private static final String shortDayNames[];
    private static final String longDayNames[];
    private static final String shortMonthNames[];
    private static final String longMonthNames[];
    /**
     * Single SharedDateFormat created in the static block and used by toDate for every string it
     * parses.
     */
    private static SharedDateFormat dateParser;

    public DateUtil()
    {
    }

    // Formats with PHP-style date() pattern letters
    public static String format(Date date, String pattern)
    {
        String result;
        // A null date yields the empty string rather than an exception.
        if (date == null)
        {
            result = "";
        } else
        {
            // A pattern that StringUtils.isNotEmpty rejects falls back to month name, day,
            // four-digit year, then 12-hour time with minutes and lower-case am/pm.
            String effectivePattern = !StringUtils.isNotEmpty(pattern) ? "F j, Y, g:i a" : pattern;
            // Every field is read in the default time zone; only the 'c' token switches to UTC.
            GregorianCalendar gregoriancalendar = new GregorianCalendar();
            gregoriancalendar.setTime(date);
            // Calendar fields read here are YEAR (1), MONTH (2, zero-based, hence +1), DAY_OF_WEEK
            // (7, Sunday 1, shifted so Sunday is 0 and Saturday 6), DAY_OF_MONTH (5), DAY_OF_YEAR
            // (6), HOUR_OF_DAY (11, 0 to 23), HOUR (10, 0 to 11), MINUTE (12), SECOND (13) and
            // MILLISECOND (14).
            int year = gregoriancalendar.get(1);
            // Two-digit year for 'y', e.g. 2005 % 100 = 5, which is later padded to "05".
            int shortYear = year % 100;
            int month = gregoriancalendar.get(2) + 1;
            int dayOfWeek = gregoriancalendar.get(7) - 1;
            int dayOfMonth = gregoriancalendar.get(5);
            int dayOfYear = gregoriancalendar.get(6);
            int hourOfDay = gregoriancalendar.get(11);
            int hour = gregoriancalendar.get(10);
            int minute = gregoriancalendar.get(12);
            int second = gregoriancalendar.get(13);
            // Milliseconds times 1000, so the last three digits are always zero, e.g. 250 ms gives
            // 250000.
            int micros = gregoriancalendar.get(14) * 1000;
            TimeZone timezone = gregoriancalendar.getTimeZone();
            StringBuilder stringbuilder = new StringBuilder();
            // The pattern goes through StringUtils.unquote first, and each character of the result
            // is then looked up as a pattern letter, with no escape handling in this loop.
            String unquoted = StringUtils.unquote(effectivePattern);
            int length = unquoted.length();
            for (int index = 0; index < length; index++)
            {
                char c = unquoted.charAt(index);
                switch (c)
                {
                case 'A':
                    stringbuilder.append(hourOfDay < 12 ? "AM" : "PM");
                    break;

                // 'B' is consumed and produces no output.
                case 'B':
                    break;

                case 'D':
                    stringbuilder.append(shortDayNames[dayOfWeek]);
                    break;

                case 'F':
                    stringbuilder.append(longMonthNames[month - 1]);
                    break;

                case 'G':
                    stringbuilder.append(hourOfDay);
                    break;

                case 'H':
                    stringbuilder.append(hourOfDay < 10 ? "0" : "").append(hourOfDay);
                    break;

                case 'I':
                    // Appends the boolean from inDaylightTime, which appears as the text true or
                    // false.
                    stringbuilder.append(timezone.inDaylightTime(date));
                    break;

                case 'L':
                    stringbuilder.append(gregoriancalendar.isLeapYear(year) ? 1 : 0);
                    break;

                case 'M':
                    stringbuilder.append(shortMonthNames[month - 1]);
                    break;

                case 'N':
                    // ISO day number from Monday 1 to Sunday 7, so Sunday's 0 becomes 7.
                    stringbuilder.append(dayOfWeek == 0 ? 7 : dayOfWeek);
                    break;

                case 'O':
                    // 'O' and 'P' each build a new SimpleDateFormat per occurrence, in Locale.US
                    // and the default time zone, to print the zone offset.
                    stringbuilder.append(new SimpleDateFormat("Z", Locale.US).format(date));
                    break;

                case 'P':
                    stringbuilder.append(new SimpleDateFormat("ZZZZZ", Locale.US).format(date));
                    break;

                case 'S':
                    // English ordinal suffix: 1, 21 and 31 get st, 2 and 22 get nd, 3 and 23 get
                    // rd, while 11, 12, 13 and every other day get th.
                    stringbuilder.append(dayOfMonth % 10 == 1 && dayOfMonth != 11 ? "st"
                            : dayOfMonth % 10 == 2 && dayOfMonth != 12 ? "nd"
                            : dayOfMonth % 10 == 3 && dayOfMonth != 13 ? "rd" : "th");
                    break;

                case 'T':
                    stringbuilder.append(new SimpleDateFormat("z", Locale.US).format(date));
                    break;

                case 'U':
                    // Whole seconds since the epoch; the integer division drops the milliseconds.
                    stringbuilder.append(date.getTime() / 1000L);
                    break;

                case 'W':
                    // A separate Calendar with Monday as the first day and at least four days in
                    // the first week yields the ISO 8601 week number, so the last days of December
                    // can report week 1.
                    Calendar weekCalendar = Calendar.getInstance();
                    weekCalendar.setMinimalDaysInFirstWeek(4);
                    weekCalendar.setFirstDayOfWeek(2);
                    weekCalendar.setTime(date);
                    stringbuilder.append(weekCalendar.get(3));
                    break;

                case 'Y':
                    stringbuilder.append(year);
                    break;

                case 'Z':
                    // Offset from UTC in seconds at this instant, daylight saving included, e.g.
                    // 3600000 ms becomes 3600.
                    stringbuilder.append(timezone.getOffset(date.getTime()) / 1000);
                    break;

                case 'a':
                    stringbuilder.append(hourOfDay < 12 ? "am" : "pm");
                    break;

                case 'c':
                    // 'c' prints an ISO 8601 date-time with a zone suffix, always in UTC
                    // regardless of the default zone.
                    TimeZone utc = TimeZone.getTimeZone("UTC");
                    DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
                    dateformat.setTimeZone(utc);
                    stringbuilder.append(dateformat.format(date));
                    break;

                case 'd':
                    stringbuilder.append(dayOfMonth < 10 ? "0" : "").append(dayOfMonth);
                    break;

                case 'e':
                    stringbuilder.append(timezone.getID());
                    break;

                case 'g':
                    // HOUR is 0 for both the midnight and the noon hour, and both print as 12,
                    // e.g. 00:30 and 12:30 each give 12.
                    stringbuilder.append(hour == 0 ? 12 : hour);
                    break;

                case 'h':
                    // Hours 1 to 9 get a leading zero, but the 12 that replaces 0 does not, e.g. 9
                    // gives 09 and 0 gives 12.
                    stringbuilder.append(hour != 0 && hour < 10 ? "0" : "").append(hour == 0 ? 12 : hour);
                    break;

                case 'i':
                    stringbuilder.append(minute < 10 ? "0" : "").append(minute);
                    break;

                case 'j':
                    stringbuilder.append(dayOfMonth);
                    break;

                case 'l':
                    stringbuilder.append(longDayNames[dayOfWeek]);
                    break;

                case 'm':
                    stringbuilder.append(month < 10 ? "0" : "").append(month);
                    break;

                case 'n':
                    stringbuilder.append(month);
                    break;

                case 'o':
                    long now = date.getTime();
                    // Offset in milliseconds from the given date to the Thursday of its ISO week,
                    // whose calendar year is the ISO year.
                    long offset = (3 - (dayOfWeek + 6) % 7) * 86400000L;
                    // Example: a Sunday has dayOfWeek 0, (0 + 6) % 7 = 6 and 3 - 6 = -3 days,
                    // landing on the Thursday before it; a Monday gives +3 days.
                    Calendar isoCalendar = Calendar.getInstance();
                    isoCalendar.setTime(new Date(now + offset));
                    stringbuilder.append(isoCalendar.get(1));
                    break;

                case 'r':
                    stringbuilder.append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date));
                    break;

                case 's':
                    stringbuilder.append(second < 10 ? "0" : "").append(second);
                    break;

                case 't':
                    // Number of days in the date's month, e.g. 29 for February in a leap year.
                    stringbuilder.append(gregoriancalendar.getActualMaximum(5));
                    break;

                case 'u':
                    // Pads to at least three digits; since micros is a multiple of 1000, only 0 is
                    // padded, printing 000.
                    stringbuilder.append(micros < 10 ? "00" : micros < 100 ? "0" : "").append(micros);
                    break;

                case 'w':
                    stringbuilder.append(dayOfWeek);
                    break;

                case 'y':
                    stringbuilder.append(shortYear < 10 ? "0" : "").append(shortYear);
                    break;

                case 'z':
                    // Calendar day of year starts at 1 on 1 January; 'z' is zero-based.
                    stringbuilder.append(dayOfYear - 1);
                    break;

                default:
                    // Any character without a case, letters included, is copied as it stands.
                    stringbuilder.append(c);
                    break;
                }
            }
            result = stringbuilder.toString();
        }
        return result;
    }

    /**
     * Converts a Long or Integer holding epoch milliseconds, or a String, to a Date; a negative
     * number, or a string that Helpers.textEquals matches against "-1", means the current time.
     * Other strings go to the shared dateParser and a ParseException yields null, as do null input
     * and every other type.
     */
    public static Date toDate(Object obj)
    {
        Date date;
        if (obj instanceof Long)
        {
            if (((Long)obj).longValue() < 0L)
            {
                date = new Date();
            } else
            {
                date = new Date(((Long)obj).longValue());
            }
        } else
        if (obj instanceof Integer)
        {
            if (((Integer)obj).longValue() < 0L)
            {
                date = new Date();
            } else
            {
                // intValue is widened to long, so an Integer reaches at most Integer.MAX_VALUE ms,
                // about 24.8 days past the epoch.
                date = new Date(((Integer)obj).intValue());
            }
        } else
        if (obj instanceof String)
        {
            if (Helpers.textEquals("-1", (String)obj, false))
            {
                date = new Date();
            } else
            {
                date = null;
                try
                {
                    if (false)
                    {
                        throw (ParseException) null;
                    }
                    // SharedDateFormat.parse hands the text to DateTextConverter starting at
                    // position 0.
                    date = dateParser.parse((String)obj);
                }
                catch (ParseException parseexception)
                {
                }
            }
        } else
        {
            date = null;
        }
        return date;
    }

    /**
     * Evaluates an expression in the context of component and converts the result to a Date by its
     * runtime type.
     */
    public static Date resolveDate(String expression, Component component, int i)
    {
        // An expression that StringUtils.isNotEmpty rejects returns null before any evaluation.
        if (!StringUtils.isNotEmpty(expression))
        {
            return null;
        }
        // The literal "Date.now()" is answered with the current time without calling the
        // evaluator.
        if (Helpers.textEquals(expression, "Date.now()", false))
        {
            return new Date();
        }
        Object value = ExpressionEvaluator.evaluate(component, expression, i, 2);
        if (value != null)
        {
            if (value instanceof Date)
            {
                return (Date)value;
            }
            if (value instanceof String)
            {
                // Strings reuse toDate, so "-1" gives the current time and text it cannot parse
                // gives null.
                return toDate(value);
            }
            if (value instanceof Long)
            {
                // Unlike toDate, a negative Long here is taken as is, as a time before the epoch.
                return new Date(((Long)value).longValue());
            }
            if (value instanceof Double)
            {
                // Double milliseconds are truncated toward zero, e.g. 1500.9 becomes 1500.
                return new Date((long)((Double)value).doubleValue());
            }
        }
        // A null result and any other type, Integer included, give null.
        return null;
    }

    // Translates the PHP-style pattern into a SimpleDateFormat pattern before parsing
    public static Date parseDate(String text, String pattern)
    {
        Date date = null;
        // Both text and pattern must pass StringUtils.isNotEmpty, otherwise null is returned
        // without parsing.
        if (StringUtils.isNotEmpty(text) && StringUtils.isNotEmpty(pattern))
        {
            String javaPattern;
            if (!StringUtils.isNotEmpty(pattern))
            {
                javaPattern = null;
            } else
            {
                StringBuilder stringbuilder = new StringBuilder();
                // Each PHP letter maps to its SimpleDateFormat counterpart, e.g. "d/m/Y H:i"
                // becomes "dd/MM/yyyy HH:mm"; letters with no case are copied unchanged and so
                // keep their SimpleDateFormat meaning.
                for (char c : pattern.toCharArray())
                {
                    switch (c)
                    {
                    case 'A':
                        stringbuilder.append("a");
                        break;

                    case 'D':
                        stringbuilder.append("EEE");
                        break;

                    case 'F':
                        stringbuilder.append("MMMM");
                        break;

                    case 'G':
                        stringbuilder.append("H");
                        break;

                    case 'H':
                        stringbuilder.append("HH");
                        break;

                    case 'M':
                        stringbuilder.append("MMM");
                        break;

                    case 'O':
                        stringbuilder.append("Z");
                        break;

                    case 'P':
                        stringbuilder.append("XXX");
                        break;

                    case 'T':
                        stringbuilder.append("z");
                        break;

                    case 'Y':
                        stringbuilder.append("yyyy");
                        break;

                    case 'a':
                        stringbuilder.append("a");
                        break;

                    case 'd':
                        stringbuilder.append("dd");
                        break;

                    case 'e':
                        stringbuilder.append("z");
                        break;

                    case 'g':
                        stringbuilder.append("h");
                        break;

                    case 'h':
                        stringbuilder.append("hh");
                        break;

                    case 'i':
                        stringbuilder.append("mm");
                        break;

                    case 'j':
                        stringbuilder.append("d");
                        break;

                    case 'l':
                        stringbuilder.append("E");
                        break;

                    case 'm':
                        stringbuilder.append("MM");
                        break;

                    case 'n':
                        stringbuilder.append("M");
                        break;

                    case 's':
                        stringbuilder.append("ss");
                        break;

                    case 'y':
                        stringbuilder.append("yy");
                        break;

                    default:
                        stringbuilder.append(c);
                        break;
                    }
                }
                javaPattern = stringbuilder.toString();
            }
            if (StringUtils.isNotEmpty(javaPattern))
            {
                // Locale.US makes month names, day names and am/pm parse as English whatever the
                // device locale; a ParseException leaves date null, and text after a matched
                // prefix is ignored by DateFormat.parse.
                SimpleDateFormat simpledateformat = new SimpleDateFormat(javaPattern, Locale.US);
                try
                {
                    date = simpledateformat.parse(text);
                }
                catch (ParseException parseexception)
                {
                }
            }
        }
        return date;
    }

    /**
     * Returns "Today" or "Yesterday" when date falls on those calendar days in the default time
     * zone, otherwise the format output; a null date gives the empty string.
     */
    public static String formatRelative(Date date, String pattern)
    {
        if (date == null)
        {
            return "";
        }
        String effectivePattern = pattern;
        if (!StringUtils.isNotEmpty(effectivePattern))
        {
            effectivePattern = "F j, Y, g:i a";
        }
        Calendar today = Calendar.getInstance();
        Calendar yesterday = (Calendar)today.clone();
        // add on DAY_OF_YEAR carries across year boundaries, so on the first of January yesterday
        // is the last day of the previous year; that is why the year is compared along with the
        // day of year.
        yesterday.add(6, -1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (today.get(1) == calendar.get(1) && today.get(6) == calendar.get(6))
        {
            return "Today";
        }
        if (yesterday.get(1) == calendar.get(1) && yesterday.get(6) == calendar.get(6))
        {
            return "Yesterday";
        }
        return format(date, effectivePattern);
    }

    /**
     * Fills the name tables that format indexes and creates the shared parser once, when the class
     * loads.
     */
    static 
    {
        DateUtil.class.getSimpleName();
        shortDayNames = (new String[] {
            "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
        });
        longDayNames = (new String[] {
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
        });
        shortMonthNames = (new String[] {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", 
            "Nov", "Dec"
        });
        longMonthNames = (new String[] {
            "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", 
            "November", "December"
        });
        dateParser = new SharedDateFormat();
    }
}
