/*
 * Scrolls the oversized feed in the scroll scene with a slow upward drag, then checks the offset
 * and the toast from its scroll handler. It also checks that a tap which moves by one pixel still
 * counts as a tap, and that the offset comes back unchanged after going to another scene and back.
 */
package com.calreren.sdk.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScrollTest extends ActionTestBase {

    @Test
    public void oversizedContentScrollsRunsItsHandlerAndKeepsItsOffset() throws Exception {
        start("scroll");
        View feed = view("feedvsv");
        Rect r = new Rect();
        feed.getGlobalVisibleRect(r);
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.bottom - 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 15 px each, 20 ms apart, carry the finger 150 px up, from 10 px to 160
            // px above the bottom edge.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, r.centerX(), r.bottom - 10 - 15 * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, r.centerX(), r.bottom - 160, 0));
        idle(100);
        // Only a lower bound is asserted; the exact offset is kept to compare against after
        // returning.
        int offset = feed.getScrollY();
        assertTrue(offset > 100);
        assertTrue(waitFor(() -> "Scrolled".equals(ShadowToast.getTextOfLatestToast())));

        // a later tap that wavers by a pixel is still a tap
        t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.top + 20, 0));
        // One pixel of movement stays under the platform's touch slop, so the gesture ends as a
        // tap on the feed.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, r.centerX(), r.top + 21, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, r.centerX(), r.top + 21, 0));
        assertTrue(waitFor(() -> "Feed".equals(ShadowToast.getTextOfLatestToast())));

        pause(300);
        tap("next");
        assertTrue(waitFor(() -> view("nav_a_root") != null));
        pause(600);
        activity.onBackPressed();
        // The wait is for a positive offset, not just for the feed view to exist again, before the
        // exact value is compared.
        assertTrue(waitFor(() -> view("feedvsv") != null && view("feedvsv").getScrollY() > 0));
        assertEquals(offset, view("feedvsv").getScrollY());
    }
}
