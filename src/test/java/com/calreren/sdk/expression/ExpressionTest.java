/*
 * Checks how scene expressions render: paths, functions and operators, plus date and number
 * formatting. Each test starts the app on a given scene and compares the full list of texts on
 * screen. The public `shown` helper gathers those texts and is used by other tests as well.
 */
package com.calreren.sdk.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpressionTest extends AppTestBase {

    /** The texts the screen shows, in view order. */
    public static List<String> shown(JGOMainActivity activity) {
        // Starts at the decor view, so texts in dialogs or other windows are not included.
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    private static List<String> texts(View v, List<String> into) {
        // Empty texts are skipped, so placeholders do not affect the count that `show` waits for.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(String.valueOf(((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            // Visits children in index order, giving a depth-first list in view order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Waits for exactly `texts` non-empty texts, so it hangs until timeout if the scene renders
     * more or fewer.
     */
    private JGOMainActivity show(String scene, int texts) throws Exception {
        serve("startup.json", "{\"app_id\": \"7\", \"start_template_id\": \"" + scene + "\", \"start_content_id\": \"c1\"}");
        JGOMainActivity activity = launch().get();
        assertTrue(waitFor(() -> shown(activity).size() == texts));
        return activity;
    }

    @Test
    public void sceneTextsEvaluatePathsFunctionsAndOperators() throws Exception {
        JGOMainActivity activity = show("data_expr", 6);
        // "Items: 2" appears twice, at the start and end of the list.
        assertEquals(Arrays.asList("Items: 2", "b", "f00 b00", "42.0", "member, past", "Items: 2"), shown(activity));
    }

    @Test
    public void datesAndNumbersFormatAsThePatternsSay() throws Exception {
        // The date is relative to the run day, so "Yesterday" stays correct on any day.
        serve("variables.json", "{\"seen\": \"" + LocalDate.now().minusDays(1) + " 12:00\"}");
        JGOMainActivity activity = show("data_dates", 7);
        // the server variable arrives after the scene shows
        assertTrue(waitFor(() -> shown(activity).contains("Yesterday")));
        // The remaining texts are fixed dates and numbers, so they do not depend on the day the
        // test runs.
        assertEquals(Arrays.asList("Today", "Yesterday", "Tue, Mar 5th", "Tuesday, March 5, 2024 2:07 PM",
                "$1,234,567.50", "1,234,567.5", "12 2025 364"), shown(activity));
    }
}
