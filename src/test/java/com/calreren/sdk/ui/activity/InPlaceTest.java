/*
 * Checks that the place scene swaps an included part and rebuilds a list without leaving the
 * scene. After the tap on swap, b_label replaces a_label in the same screen rectangle, the scene
 * id stays place, and the list fills with three served items in its original rectangle. texts
 * walks a view tree depth first, collecting the text of visible TextViews. at reads a view's
 * visible rectangle in global coordinates.
 */
package com.calreren.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InPlaceTest extends ActionTestBase {

    private static List<String> texts(View v, List<String> into) {
        // A visible TextView is recorded and not searched further. A hidden TextView is skipped,
        // and a ViewGroup is searched child by child in order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            into.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    private Rect at(String name) {
        Rect r = new Rect();
        view(name).getGlobalVisibleRect(r);
        return r;
    }

    @Test
    public void swapsAnIncludeAndRebuildsAListInPlace() throws Exception {
        start("place");
        assertTrue(waitFor(() -> view("a_label") != null));
        // Both rectangles are taken before the swap so they can be compared with the ones after
        // it.
        Rect slot = at("a_label");
        Rect list = at("list");
        tap("swap");
        assertTrue(waitFor(() -> view("b_label") != null));
        assertNull(view("a_label"));
        // Equal rectangles mean the new include took the old one's place exactly.
        assertEquals(slot, at("b_label"));
        assertEquals("place", activity.getCurrentScene().getId());

        // the list's variable comes from the server after the scene shows; the list is rebuilt where it stood
        assertTrue(waitFor(() -> texts(view("list"), new ArrayList<>()).size() == 3));
        // Compared with the rectangle taken before the swap.
        assertEquals(list, at("list"));
        assertEquals("[Apples, Pears, Plums]", texts(view("list"), new ArrayList<>()).toString());
    }
}
