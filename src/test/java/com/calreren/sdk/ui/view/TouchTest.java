package com.calreren.sdk.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class TouchTest extends ActionTestBase {

    private void touch(int action, long down, long at, Rect r, int dx, int dy) {
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(down, at, action, r.centerX() + dx, r.centerY() + dy, 0));
    }

    /** A finger put down on the view's middle, moved by (dx, dy) in steps of 10 ms, and lifted. */
    private void drag(String name, int dx, int dy, int steps) {
        Rect r = new Rect();
        assertTrue(view(name).getGlobalVisibleRect(r));
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, r, 0, 0);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, t, t + 10 * i, r, dx * i / steps, dy * i / steps);
        }
        touch(MotionEvent.ACTION_UP, t, t + 10 * steps + 10, r, dx, dy);
    }

    private static boolean toast(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tapWithPressedLookSwipesAndPullToRefresh() throws Exception {
        start("touch");
        Rect r = new Rect();
        view("button").getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, r, 0, 0);
        idle(150);
        assertEquals(0.5f, view("button").getAlpha(), 0.01f);
        touch(MotionEvent.ACTION_UP, t, t + 200, r, 0, 0);
        assertEquals(1f, view("button").getAlpha(), 0.01f);
        assertTrue(toast("Pressed"));
        // a press on the scrolling box where it holds no child shows on the box
        view("feed").getGlobalVisibleRect(r);
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, r, 0, 0);
        idle(150);
        assertEquals(0.5f, view("feed").getAlpha(), 0.01f);
        touch(MotionEvent.ACTION_UP, t, t + 200, r, 0, 0);
        assertEquals(1f, view("feed").getAlpha(), 0.01f);

        drag("pad", -200, 0, 4);
        assertTrue(toast("Left"));
        drag("pad", 200, 0, 4);
        assertTrue(toast("Right"));

        drag("news", 0, 400, 20);
        idle(500);
        // The spinner has moved to its refreshing place; a display would now report the end of
        // its animation, which is when the refresh layout hands the pull on.
        View spinner = ((ViewGroup) view("feedsrl")).getChildAt(1);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
        assertTrue(toast("Pulled"));
    }
}
