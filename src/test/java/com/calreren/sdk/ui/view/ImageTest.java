/*
 * Loads the "pictures" scene and checks how its images are shown: a cover image's scale type and
 * bitmap, a contain image's matrix, a repeating tiled background and a GIF drawable. A zoomable
 * image is then panned with one finger and pinched with two. Touches are built as MotionEvents and
 * sent to the window's decor view, so they pass through normal view dispatch to the image. matrix
 * reads the image matrix back after each gesture.
 */
package com.calreren.sdk.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

import pl.droidsonroids.gif.GifDrawable;

public class ImageTest extends ActionTestBase {

    private ImageView image(String name) {
        return (ImageView) view(name);
    }

    /**
     * Copies the nine values of the image's current matrix, to be read by Matrix index constants
     * such as MSCALE_X and MTRANS_Y.
     */
    private float[] matrix(String name) {
        float[] v = new float[9];
        image(name).getImageMatrix().getValues(v);
        return v;
    }

    /** One or two fingers, each half apart from the frame's middle, sideways. */
    private void pinch(long down, long at, int action, int fingers, Rect r, int half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half to the left of centre and finger 1 half to the right, so two
            // fingers are 2 * half apart: 20 px for half 10 and 40 px for half 20.
            coords[i].x = r.centerX() + (i == 0 ? -half : half);
            coords[i].y = r.centerY();
        }
        // The trailing arguments are meta state and button state, x and y precision of 1, then
        // device id, edge flags, source and flags, all zero.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(down, at, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void bitmapsAndGifWithFitModesZoomAndPan() throws Exception {
        start("pictures");
        assertTrue(waitFor(() -> image("cover").getDrawable() != null && image("contain").getDrawable() != null
                && view("tiled").getBackground() != null && image("gif").getDrawable() != null && image("zoom").getDrawable() != null));
        idle(100);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image("cover").getScaleType());
        Bitmap red = ((BitmapDrawable) image("cover").getDrawable()).getBitmap();
        assertEquals(30, red.getWidth());
        float[] contain = matrix("contain");   // 30x20 in 60x60: twice the size, centred on y
        assertEquals(2f, contain[Matrix.MSCALE_X], 0.01f);
        // Scale 2 makes the 30x20 bitmap 60x40, and the 20 px left over in the 60 px height is
        // split evenly, giving a y offset of 10.
        assertEquals(10f, contain[Matrix.MTRANS_Y], 0.01f);
        BitmapDrawable tile = (BitmapDrawable) view("tiled").getBackground();
        assertEquals(Shader.TileMode.REPEAT, tile.getTileModeX());
        assertEquals(6, ((GifDrawable) image("gif").getDrawable()).getIntrinsicWidth());

        // pan the 48x48 logo in its 30x30 frame; past the right edge it is pulled back
        Rect r = new Rect();
        view("zoom").getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + 20, r.top + 20, 0));
        // The finger moves 30 px left and 5 px up from where it went down.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, r.left - 10, r.top + 15, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, r.left - 10, r.top + 15, 0));
        float[] pan = matrix("zoom");
        // A 48 px image in a 30 px frame can shift at most 30 - 48 = -18 px on x, so the -30 px
        // drag is pulled back to -18. The -5 px on y lies inside its own -18 to 0 range and stays.
        assertEquals(-18f, pan[Matrix.MTRANS_X], 0.01f);
        assertEquals(-5f, pan[Matrix.MTRANS_Y], 0.01f);

        // two fingers moving apart from 20 to 40 px zoom it to twice the size
        t = SystemClock.uptimeMillis();
        pinch(t, t, MotionEvent.ACTION_DOWN, 1, r, 10);
        // The second finger's pointer index 1 is shifted into the action's index bits, so the view
        // knows which pointer went down.
        pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, r, 10);
        pinch(t, t + 20, MotionEvent.ACTION_MOVE, 2, r, 20);
        pinch(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, r, 20);
        pinch(t, t + 40, MotionEvent.ACTION_UP, 1, r, 20);
        assertEquals(2f, matrix("zoom")[Matrix.MSCALE_X], 0.01f);
    }
}
