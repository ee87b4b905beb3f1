/*
 * Static helpers for screen facts, each cached in static fields after its first lookup.
 * computeMetrics reads the display size in pixels, the density and a pixels-per-dp scale factor
 * together on first use, while the large-screen size class is cached separately. The class also
 * reports the status bar height in dp, stores a user zoom scale, and posts orientation changes to
 * the UI thread through OrientationSetter. Every lookup goes through CalrerenCore's application
 * context, so initialize must have run first.
 */
package com.calreren.sdk.infra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calreren.sdk.media.CommonUtils;

public class ScreenUtils {
    private static final String TAG = ScreenUtils.class.getSimpleName();

    private static boolean largeScreen = false;
    private static boolean largeScreenChecked = false;
    /**
     * Filled once by computeMetrics. Each pair holds the shorter and the longer side of the
     * display size read at that moment.
     */
    private static int shortSidePx, longSidePx, shortSidePxOther, longSidePxOther;
    private static boolean metricsReady = false;
    private static float density = 1.0f;

    private static float scaleFactor = 1.0f;
    private static float userScale = 1.0f; // for UI "zoom" controls

    @SuppressWarnings("ConstantConditions")
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        if (activity != null) {
            Resources resources = activity.getResources();
            if (resources != null) {
                // The system's status_bar_height dimension is looked up by name. If it is absent
                // the id is 0 and the result stays 0; otherwise the pixel size is converted to dp.
                int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    result = CommonUtils.pxToDp(resources.getDimensionPixelSize(resId));
                }
            }
        }
        return result;
    }

    public static int getScreenDimension(boolean vertical) {
        if (!metricsReady) {
            computeMetrics();
        }
        // Orientation is ignored: true returns the longer side and false the shorter, e.g. a
        // 1080x2340 display gives 2340 and 1080.
        return vertical ? longSidePxOther : shortSidePx;
    }

    private static void computeMetrics() {
        // Set first so this body runs at most once; later calls reuse the values read here.
        metricsReady = true;

        Context context = CalrerenCore.getInstance().getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;

        float scale = metrics.scaledDensity;// used for objects set in sp units: fonts, etc.

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int w = size.x;
        int h = size.y;

        shortSidePx = Math.min(w, h);
        longSidePx = Math.max(w, h);
        longSidePxOther = Math.max(w, h);
        shortSidePxOther = Math.min(w, h);

        // sw is the short side in dp, rounded to nearest. scaleFactor is pixels per dp of that
        // rounded width: 1080 px at density 2.75 gives sw = 393 and scaleFactor ≈ 2.748.
        int sw = (int) (shortSidePx / density + 0.5f);
        scaleFactor = (float) shortSidePx / sw;
    }

    public static void setUserScale(float scale) {
        Resources resources = CalrerenCore.getInstance().getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        float scaledDensity = metrics.scaledDensity;
        userScale = scale;
    }

    public static int getScreenDimensionAlt(boolean vertical) {
        if (!metricsReady) {
            computeMetrics();
        }
        // Mirror of getScreenDimension: true gives the shorter side and false the longer, e.g.
        // 1080 and 2340 on a 1080x2340 display.
        return vertical ? shortSidePxOther : longSidePx;
    }

    public static void setOrientation(Activity activity, int orientation) {
        if (activity != null) {
            // The orientation request is applied to the activity on its UI thread.
            activity.runOnUiThread(new OrientationSetter(orientation, activity));
        }
    }

    public static boolean isLargeScreen() {
        if (largeScreenChecked) {
            return largeScreen;
        } else {
            // the screen size class is only a hint for tablets
            boolean result = false;
            // Masks out the size-class bits. LARGE or XLARGE counts as a large screen, and the
            // answer is kept in the static fields for later calls.
            int size = CalrerenCore.getInstance().getContext()
                    .getResources()
                    .getConfiguration()
                    .screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE
                    || size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                result = true;
            }
            largeScreen = result;
            largeScreenChecked = true;
            return largeScreen;
        }
    }

    public static float getScaleFactor() {
        if (!metricsReady) {
            computeMetrics();
        }
        return scaleFactor;
    }

    public static float getUserScale() {
        return userScale;
    }

    public static float getDensity() {
        if (!metricsReady) {
            computeMetrics();
        }
        return density;
    }

}
