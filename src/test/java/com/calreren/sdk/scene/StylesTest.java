/*
 * Checks that scene_styles' styling reaches the views: spanned text with bold on its first word
 * plus size and colour, a left-to-right gradient, an arc whose drawn path moves when a tap turns
 * it, an image decoded into a bitmap, and a hidden form field that is not shown but is sent on
 * submit. drawnBounds renders a view into an offscreen bitmap and reads the bounds of the last
 * path Robolectric's canvas shadow recorded.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

public class StylesTest extends ActionTestBase {

    /** Job 7: styled text, a gradient, an arc, an image and a hidden form field show (or are sent) as the scene says. */
    @Test
    public void styledComponentsShowAsTheSceneSays() throws Exception {
        start("scene_styles");
        TextView styled = (TextView) view("styled");
        assertEquals("Bold and plain", styled.getText().toString());
        // Only StyleSpans over the first four characters, "Bold", are counted, and exactly one is
        // expected.
        assertEquals(1, ((Spanned) styled.getText()).getSpans(0, 4, StyleSpan.class).length);
        // getTextSize returns pixels, so 20 here also relies on the test screen's density.
        assertEquals(20f, styled.getTextSize(), 0.01f);
        assertEquals(0xffff0000, styled.getCurrentTextColor());

        GradientDrawable shade = (GradientDrawable) view("shade").getBackground();
        assertArrayEquals(new int[] {0xffff0000, 0xff0000ff}, shade.getColors());
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, shade.getOrientation());

        // a quarter ring of radius 20 and thickness 5 from 0 degrees (lower right), then turned to 180 (upper left)
        View ring = view("ring");
        // At 0 degrees the quarter fills the lower-right quadrant of a 50-pixel box, from the
        // centre 25,25 out to 50,50, since radius 20 plus thickness 5 is 25.
        assertEquals("25,25,50,50", drawnBounds(ring));
        tap("turn");
        // Turned to 180 degrees, the same quarter fills the upper-left quadrant, 0,0 to 25,25.
        assertTrue(waitFor(() -> "0,0,25,25".equals(drawnBounds(ring))));

        assertTrue(waitFor(() -> ((ImageView) view("picture")).getDrawable() instanceof BitmapDrawable));
        // 12 is the width in pixels of the decoded bitmap.
        assertEquals(12, ((BitmapDrawable) ((ImageView) view("picture")).getDrawable()).getBitmap().getWidth());

        // The hidden field gets no view, so looking it up returns null.
        assertNull(view("secret"));
        tap("send");
        assertTrue(waitFor(() -> server.calls("submit").size() == 1));
        // The hidden field's value still reaches the submit call, as a JSON object in the fields
        // parameter.
        assertEquals("{\"code\":\"42\"}", server.calls("submit").get(0).params.get("fields"));
    }

    /** Bounds of the shape the view draws, in its own pixels. */
    private static String drawnBounds(View view) {
        // The bitmap is sized to the view so drawing has a target. A view with zero width or
        // height makes createBitmap fail.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        RectF r = new RectF();
        // The last recorded path is taken as the shape, and computeBounds with exact set to true
        // gives its tight bounds. If nothing was drawn, the index is -1 and the lookup fails.
        drawn.getDrawnPath(drawn.getPathPaintHistoryCount() - 1).computeBounds(r, true);
        return Math.round(r.left) + "," + Math.round(r.top) + "," + Math.round(r.right) + "," + Math.round(r.bottom);
    }
}
