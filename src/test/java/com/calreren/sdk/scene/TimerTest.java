/*
 * Checks that scene_timer's timer box fires its actions once per tick and stops after its repeat
 * count: the ticks text reaches 3 and stays 3.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

public class TimerTest extends ActionTestBase {

    /** Job 6: a timer box fires its actions once a second, as many times as its repeat count. */
    @Test
    public void timerFiresItsActionsRepeatCountTimes() throws Exception {
        start("scene_timer");
        TextView ticks = (TextView) view("ticks");
        assertTrue(waitFor(() -> "3".equals(ticks.getText().toString())));
        // Three more seconds of looper time would give more ticks if the timer kept going. The
        // text staying at 3 shows it stopped.
        idle(3000);
        assertEquals("3", ticks.getText().toString());
    }
}
