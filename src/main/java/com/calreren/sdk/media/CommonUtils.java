package com.calreren.sdk.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import com.calreren.sdk.config.AccountConfig;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ScreenUtils;
import com.calreren.sdk.scene.Component;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;

public class CommonUtils {
    static {
        String str = CommonUtils.class.getSimpleName();
    }

    private static Boolean debugCache = null;
    private static Boolean debugOverride = false;
    private static String deviceDescriptionCache = null;

    /**
     * Adds 0.5 before truncating, so a non-negative result is rounded to the nearest integer.
     */
    public static int pxToDp(float px) {
        return (int) ((px / ScreenUtils.getScaleFactor()) + 0.5f);
    }

    /**
     * Converts numbers by truncation, so 3.9 becomes 3 and an out-of-range long wraps. Strings are
     * parsed as plain integers. Returns Integer.MIN_VALUE for null, other types or unparseable
     * text.
     */
    public static int toInt(Object val) {
        int result = Integer.MIN_VALUE;
        if (val != null) {
            if (val instanceof Integer) {
                result = (Integer) val;
            } else if (val instanceof Long) {
                Long tmp = (Long) val;
                result = tmp.intValue();
            } else if (val instanceof Double) {
                Double tmp = (Double) val;
                result = (int) tmp.doubleValue();
            } else if (val instanceof Float) {
                Float tmp = (Float) val;
                result = (int) tmp.floatValue();
            } else if (val instanceof String) {
                result = StringUtils.parseIntOrDefault((String) val, Integer.MIN_VALUE);
            }
        }
        return result;
    }

    public static int parseColorOrDefault(String value, int defaultVal) {
        if (StringUtils.isNotEmpty(value)) {
            try {
                defaultVal = Color.parseColor(value);
            } catch (IllegalArgumentException e) {}
        }
        return defaultVal;
    }

    public static float dpToPx(float dp) {
        return dp * ScreenUtils.getScaleFactor();
    }

    public static int dpToPxInt(int dp) {
        return (int) ((dp * ScreenUtils.getScaleFactor()) + 0.5f);
    }

    public static int parseColorWithAlpha(String value, int alpha, int defaultVal) {
        if (StringUtils.isNotEmpty(value)) {
            try {
                defaultVal = Color.parseColor(value);
            } catch (IllegalArgumentException e) {}
        }
        // Replaces the alpha byte of the parsed or default color. alpha is expected in 0 to 255;
        // higher bits would be lost in the shift.
        int opaqueColor = (defaultVal & 0x00ffffff);
        return alpha << 24 | opaqueColor;
    }

    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }

        final int actualWidth = bitmap.getWidth();
        final int actualHeight = bitmap.getHeight();
        if (actualWidth != 0 && actualHeight != 0 && maxWidth != 0 && maxHeight != 0 && (actualWidth != maxWidth || actualHeight != maxHeight)) {
            // Uses the larger ratio so both sides fit inside the bounds while keeping the aspect
            // ratio. 400x200 into 100x100 gives ratio 4 and 100x50. Smaller images are scaled up.
            final float ratio =
                Math.max(actualWidth * 1.0f / maxWidth, actualHeight * 1.0f / maxHeight);
            try {
                Bitmap newBitmap =
                    Bitmap.createScaledBitmap(bitmap, (int) (actualWidth / ratio),
                        (int) (actualHeight / ratio), true);
                // The original bitmap is recycled when a new one is made, so the caller must stop
                // using the passed-in bitmap and use the return value.
                if (newBitmap != bitmap) {
                    recycleBitmap(bitmap);
                    bitmap = newBitmap;
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * MD5 hash of the value as a lowercase hex string
     *
     * @param value
     * @return the hex digest, or an empty string if the value is empty or hashing fails
     */
    public static String md5Hex(String value) {
        String result = "";
        if (StringUtils.isNotEmpty(value)) {
            try {
                // create the hasher and give it our input text
                MessageDigest hasher = MessageDigest.getInstance("MD5");
                // Uses the platform default charset, so non-ASCII input may hash differently
                // across devices.
                hasher.update(value.getBytes());
                // now get the hashed results
                byte[] digested = hasher.digest();
                // and create a "hex" string containing the values in the hash
                StringBuilder sb = new StringBuilder();
                for (byte b : digested)
                    sb.append(String.format(Locale.US, "%02x", b & 0xff));
                result = sb.toString();
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Grabs a full stacktrace given a throwable
     *
     * @param throwable
     * @return the trace (no newline, tab, backslash characters)
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "(no stack trace)";
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            // Backslashes are also turned into spaces, so the result is one line.
            return sw.toString().replace("\r\n", " ").replace("\n", " ").replace("\t", " ").replace("\\", " ");
        }
    }

    /**
     * Returns a new insertion-ordered map sorted by ascending value. The sort is stable, so equal
     * values keep their original order.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new EntryValueComparator());

        Map<K, V> dst = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            dst.put(entry.getKey(), entry.getValue());
        }
        return dst;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Call this to turn on debug mode while the app is running
     *
     * @param enabled
     */
    public static synchronized void setDebugOverride(boolean enabled) {
        debugOverride = enabled;
    }

    /**
     * Check to see if debug is enabled for the current version of the app while ignoring all debug
     * overrides
     *
     * @return true if we're running an app that was built in debug mode
     */
    public static synchronized boolean isDebugEnabled() {
        if (debugCache == null) {
            // Characters 2 to 6 are the text between the braces. Boolean.valueOf is true only for
            // a case-insensitive "true", so this is false.
            boolean val = Boolean.valueOf("{{false}}".substring(2, 6));
            debugCache = val;
        }
        return debugCache;
    }

    /**
     * Check to see if debug is enabled. That means the APK was built in debug mode or it was set at
     * runtime using {@link #setDebugOverride(boolean)}
     *
     * @return true if debug logging is enabled
     */
    public static synchronized boolean isDebugActive() {
        return isDebugEnabled() || debugOverride;
    }

    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    public static boolean isSdkBelow(int sdkVersion) {
        return Build.VERSION.SDK_INT < sdkVersion;
    }

    /**
     * Returns NaN for null, unsupported types such as Float, dimension strings, or unparseable
     * text.
     */
    public static double toDouble(Object value) {
        double ret = Double.NaN;
        if (value != null) {
            if (value instanceof Double) {
                Double tmp = (Double) value;
                ret = tmp.doubleValue();
            } else if (value instanceof Integer) {
                Integer tmp = (Integer) value;
                ret = tmp.doubleValue();
            } else if (value instanceof Long) {
                Long tmp = (Long) value;
                ret = tmp.doubleValue();
            } else if (value instanceof String) {
                String str = (String) value;
                // really don't want to attempt to parse if it's a dimension
                if (!StringUtils.isDimensionValue(str, 0)) {
                    ret = StringUtils.parseDoubleOrDefault((String) value, Double.NaN);
                }
            }
        }
        return ret;
    }

    public static boolean toBoolean(Object value) {
        boolean ret = false;
        if (value == null) {
            ret = false;
        } else if (value instanceof Boolean) {
            Boolean tmp = (Boolean) value;
            ret = tmp.booleanValue();
        } else if (value instanceof Integer) {
            Integer tmp = (Integer) value;
            ret = tmp.intValue() != 0;
        } else if (value instanceof Long) {
            Long tmp = (Long) value;
            ret = tmp.longValue() != 0;
        } else if (value instanceof Double) {
            Double tmp = (Double) value;
            // Any non-zero double, as judged by this comparison, is true.
            ret = !Helpers.nearlyEqual(tmp.doubleValue(), 0.0);
        } else if (value instanceof String) {
            String str = (String) value;
            // really don't want to attempt to parse if it's a dimension
            if (!StringUtils.isDimensionValue(str, 0)) {
                ret = StringUtils.parseBooleanOrDefault(str, false);
            }
        }
        return ret;
    }

    public static String getBuildInfo() {
        StringBuilder buildInfo = new StringBuilder();
        buildInfo.append("Brand:");
        buildInfo.append(Build.BRAND);
        buildInfo.append("/Model:");
        buildInfo.append(Build.MODEL);
        buildInfo.append("/OS:");
        buildInfo.append(Build.VERSION.SDK_INT);
        buildInfo.append("/Release:");
        buildInfo.append(Build.VERSION.RELEASE);
        return buildInfo.toString();
    }

    public static synchronized String getDeviceDescription() {
        // Computed once and cached for the life of the process, so later config changes are not
        // shown.
        if (deviceDescriptionCache == null) {
            AccountConfig config = AccountManager.getInstance().getConfig();
            StringBuilder sb = new StringBuilder();
            sb.append("Android ");
            sb.append(Build.MODEL);
            sb.append(" (");
            sb.append(Build.VERSION.RELEASE);
            sb.append(") ");
            sb.append(config.getAppName());
            sb.append('/');
            sb.append(config.getSdkVersion());
            sb.append('/');
            sb.append(config.getBuildId());
            deviceDescriptionCache = sb.toString();
        }
        return deviceDescriptionCache;
    }

    /**
     * Utility method to convert a node into a string
     */
    public static String toStringValue(Object obj) {
        String result = null;
        if (obj == null) {
            result = null;
        } else if (obj instanceof String) {
            String strObj = (String) obj;
            // Both branches give the same string.
            if (StringUtils.isDimensionValue(strObj, 0)) {
                result = obj.toString();
            } else {
                result = strObj;
            }
        } else {
            result = obj.toString();
        }
        return result;
    }

    /**
     * this will test if object is date and cast accordingly otherwise return null
     *
     * @param value
     *            to test against date
     */
    public static Date toDate(Object value) {
        Date result = null;
        if (value == null) {
            result = null;
        } else if (value instanceof Date) {
            Date date = (Date) value;
            result = date;
        } else if (value instanceof String) {

            String dateFormat = (String) value;
            result = DateUtil.toDate(dateFormat);
        }
        return result;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Component asSdkObject(Object object) {
        Component result = null;
        // Any non-Component object also gives null.
        if (object instanceof Component) {
            result = (Component) object;
        } else if (object == null) {
            result = null;
        }

        return result;
    }

    public static void noOp() {}

    /**
     * Numbers stay as they are, null stays null; anything else goes through toDouble (NaN when it
     * is no number).
     */
    public static Number toNumber(Object value) {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        return Double.valueOf(toDouble(value));
    }

    /**
     * A dimension as a whole number: numbers are truncated, text such as "12", "12.5" or "12px" is
     * read up to its unit. Returns 0 when there is no number.
     */
    public static int parseDimension(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = toStringValue(value);
        if (text != null) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)").matcher(text);
            if (matcher.find()) {
                return (int) Double.parseDouble(matcher.group(1));
            }
        }
        return 0;
    }

    /**
     * returns the value if it already is a JSONArray, parses it if it's a string, otherwise null.
     */
    public static JSONArray toParsedObject(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        } else if (obj instanceof String) {
            return ExpressionValues.parseList(((String) obj));
        } else {
            return null;
        }
    }

}
