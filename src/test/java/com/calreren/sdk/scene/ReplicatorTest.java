/*
 * Checks that a list box repeats its template once per item of an array variable served in
 * variables.json, stacks the copies, and rebuilds them when the served array changes and a tap
 * refreshes the scene. rows reads the live children of the named box in the current scene and
 * turns each shown replica into text@top. One string comparison then checks both the order and the
 * position of the rows.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ReplicatorTest extends ActionTestBase {

    /** The texts and tops of the list's replicas on screen, e.g. "Apples@0". */
    private List<String> rows(String list) {
        List<String> rows = new ArrayList<>();
        for (Component kid : activity.getCurrentScene().getBoxes().get(list).getChildren()) {
            // Only replicated children whose view is attached to the window count. A child that is
            // not replicated, has no view yet, or whose view is detached is skipped.
            if (kid.isReplicated() && kid.getContentSource() != null && ((View) kid.getContentSource()).isAttachedToWindow()) {
                TextView v = (TextView) kid.getContentSource();
                rows.add(v.getText() + "@" + v.getTop());
            }
        }
        return rows;
    }

    /** Job 5: the list repeats its template per item, stacked, and rebuilds when its array changes. */
    @Test
    public void listRepeatsItsTemplateAndRebuilds() throws Exception {
        serve("variables.json", "{\"fruit\": [\"Apples\", \"Pears\"]}");
        start("scene_list");
        // Two items stacked one row of 30 apart: Apples at top 0, Pears at top 30.
        assertTrue(waitFor(() -> "[Apples@0, Pears@30]".equals(rows("list").toString())));
        // The new three-item array is served first, so the refresh that the tap on more starts can
        // read it. The rows then sit at 0, 30 and 60.
        serve("variables.json", "{\"fruit\": [\"Plums\", \"Figs\", \"Kiwis\"]}");
        tap("more");
        assertTrue(waitFor(() -> "[Plums@0, Figs@30, Kiwis@60]".equals(rows("list").toString())));
    }

    /** Two lists in one scene each get their items. */
    @Test
    public void twoListsInOneSceneEachShowTheirItems() throws Exception {
        serve("variables.json", "{\"fruit\": [\"Apples\", \"Pears\"], \"perch\": [\"Wren\", \"Robin\"]}");
        start("scene_list");
        // Each list reads its own variable, fruit or perch, so neither shows the other's items.
        assertTrue(waitFor(() -> "[Apples@0, Pears@30]".equals(rows("list").toString())
                && "[Wren@0, Robin@30]".equals(rows("perch").toString())));
    }
}
