/*
 * Title resource ids that the push service tries, in order, for notifications.
 */
package com.calreren.sdk;

public final class StringIds
{
    public static final int titleResId = 2131230791;
    public static final int fallbackTitleResId = 2131230792;
}
