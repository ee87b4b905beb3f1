/*
 * Maps integer event types to their names. nameOf returns "unknown" for any type that populate has
 * not added, and for every type before populate runs.
 */
package com.calreren.sdk.action;

import android.util.SparseArray;

public final class EventNames
{
    private static SparseArray<String> NAMES = new SparseArray<String>();

    public static String nameOf(int type) {
        String val = NAMES.get(type);
        return (val != null) ? val : "unknown";
    }

    // ----------------------------------

    public static void populate() {
        NAMES.put(1, "start");
        NAMES.put(2, "button_press");
        NAMES.put(3, "force_upgrade");
        NAMES.put(4, "orientation");
        NAMES.put(5, "preview");
        NAMES.put(6, "pull");
        NAMES.put(7, "push");
        NAMES.put(8, "server");
        NAMES.put(9, "swipe_left");
        NAMES.put(10, "swipe_right");
        NAMES.put(11, "shake");
        NAMES.put(12, "tapcentive");
        NAMES.put(13, "timer_fire");
        NAMES.put(14, "ttl");
        NAMES.put(15, "voice");
        NAMES.put(16, "unity");
        NAMES.put(17, "url_scheme");
        NAMES.put(18, "webview");

        // 0 is mapped explicitly to the same text that nameOf returns for unlisted types.
        NAMES.put(0, "unknown");
    }
}
