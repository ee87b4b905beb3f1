/*
 * Static helpers with no shared state. encrypt and decrypt form a pair: the Base64 output of one
 * is the input of the other, and it reads back only with the same pass. The distance helpers take
 * GeoUtils points in degrees and return metres or miles. The resource helpers go through
 * CalrerenCore's current context.
 */
package com.calreren.sdk.media;

import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.calreren.sdk.geo.GeoUtils;
import com.calreren.sdk.infra.CalrerenCore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's shared helpers: comparisons, distances, preference encryption and resource look-ups.
 */
public final class Helpers {

    /** Mean earth radius in metres, for the haversine distance. */
    private static final double EARTH_RADIUS_METERS = 6371008.8d;
    private static final double MILES_PER_METER = 0.000621371d;
    /**
     * The tolerance is absolute, not relative: 0.1 + 0.2 and 0.3 differ by about 5.5e-17, so they
     * compare equal.
     */
    private static final double EPSILON = 1e-9d;
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private Helpers() {
    }

    // ======================
    // Comparisons
    // ======================

    /**
     * Null-safe string equality; two nulls are equal. ignoreCase true ignores case, as the callers'
     * comments say (animate property names, tray edges).
     */
    public static boolean textEquals(String first, String second, boolean ignoreCase) {
        if (first == null || second == null) {
            return first == second;
        }
        return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
    }

    /**
     * Null-safe equality through equals; two nulls are equal.
     */
    public static boolean objectEquals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Double equality within a tiny tolerance.
     */
    public static boolean nearlyEqual(double first, double second) {
        // Double.compare catches equal infinities, whose difference is NaN and would fail the
        // tolerance test. It also makes NaN equal to NaN.
        return Double.compare(first, second) == 0 || Math.abs(first - second) < EPSILON;
    }

    /**
     * True when an int holds a value, i.e. is not the Integer.MIN_VALUE "unset" sentinel.
     */
    public static boolean isSet(int value) {
        return value != Integer.MIN_VALUE;
    }

    /**
     * True when a double holds a value, i.e. is not the NaN "unset" sentinel.
     */
    public static boolean isSet(double value) {
        return !Double.isNaN(value);
    }

    // ======================
    // Geometry
    // ======================

    /**
     * Great-circle (haversine) distance in metres between two latitude/longitude points.
     */
    public static double distanceMeters(GeoUtils from, GeoUtils to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min clamps sqrt(h) to 1, because rounding can push it just above 1 and asin would
        // then return NaN. Antipodal points give h near 1 and a distance near 20015 km.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0d, Math.sqrt(h)));
    }

    /**
     * The same distance in miles.
     */
    public static double distanceMiles(GeoUtils from, GeoUtils to) {
        return distanceMeters(from, to) * MILES_PER_METER;
    }

    /**
     * Sign of the "is left" test of the winding-number algorithm, latitude as y and longitude as x:
     * 1 when (y, x) lies left of the line from (y0, x0) to (y1, x1), -1 when right, 0 on it.
     */
    public static int sideOfLine(double y0, double x0, double y1, double x1, double y, double x) {
        // This is the cross product of the edge vector and the point's offset. Edge from (y 0, x
        // 0) to (y 1, x 0) with the point at y 0.5, x -1 gives 0*0.5 - (-1)*1 = 1, so the point is
        // left.
        double cross = (x1 - x0) * (y - y0) - (x - x0) * (y1 - y0);
        return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
    }

    // ======================
    // Preference encryption
    // ======================

    /**
     * Encrypts value with AES under a key derived from pass; returns Base64 of IV and cipher text.
     */
    public static String encrypt(String pass, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV is made per call, so the same value gives different text each
            // time. The IV travels as the first 16 bytes of the output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(pass), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // copyOf pads the IV out to the full length, and the cipher text then fills bytes 16
            // onward.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts what {@link #encrypt(String, String)} made with the same pass; null when it can't.
     */
    public static String decrypt(String pass, String value) {
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            // At least one block must follow the IV; 16 bytes or fewer cannot hold any padded
            // cipher text.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, keyFor(pass), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] body = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A wrong pass usually shows up here as a padding failure from doFinal, and it becomes
            // null just like bad Base64 or a null value.
            return null;
        }
    }

    private static SecretKeySpec keyFor(String pass) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
        // The first 16 bytes of the SHA-256 of the pass form an AES-128 key, so the same pass
        // always yields the same key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    // ======================
    // Resources
    // ======================

    /**
     * Drawable of the app's resources by id.
     */
    public static Drawable drawable(int resId) {
        return CalrerenCore.getInstance().getContext().getResources().getDrawable(resId, null);
    }

    /**
     * String of the app's resources by id.
     */
    public static String string(int resId) {
        return CalrerenCore.getInstance().getContext().getString(resId);
    }
}
