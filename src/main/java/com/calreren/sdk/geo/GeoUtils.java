package com.calreren.sdk.geo;

import com.calreren.sdk.media.Helpers;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds both latitude/longitude and UTM x/y. Each factory sets only one pair, and the other stays
 * 0 until setXY or reverseUtm fills it.
 */
public final class GeoUtils implements Serializable {
    private static final long serialVersionUID = 1L;

    double latitude, longitude, x, y;

    private GeoUtils() {
    }

    /**
     * @return a new instance of a GeoUtils using latitude & longitude
     */
    public static GeoUtils makePointWithLatLng(final double latitude, final double longitude) {
        GeoUtils result = new GeoUtils();
        result.latitude = latitude;
        result.longitude = longitude;
        return result;
    }

    /**
     * @return a new instance of a GeoUtils using UTM coordinates
     */
    public static GeoUtils makePointWithUtm(final double x, final double y) {
        GeoUtils result = new GeoUtils();
        result.x = x;
        result.y = y;
        return result;
    }

    /**
     * Calculate cross product
     *
     * @return the result of cross product for the supplied GeoUtils
     */
    public final double cross(final GeoUtils pt) {
        // The z part of a 2D cross product, positive when pt lies counter-clockwise of this. (1,0)
        // crossed with (0,1) gives 1.
        return (x * pt.y) - (y * pt.x);
    }

    public final void destroy() {
    }

    /**
     * @return real distance to circle in meters
     */
    public final double distanceToCircle_meters(final GeoCircle circle) {
        return Helpers.distanceMeters(this, circle.center) - circle.radius;
    }

    /**
     * @return real distance to circle in miles
     */
    public final double distanceToCircle_miles(final GeoCircle circle) {
        // 0.000621371 is miles per meter, so a 1000 m radius subtracts about 0.621 miles.
        return Helpers.distanceMiles(this, circle.center) - (circle.radius * 0.000621371d);
    }

    /**
     * Calculate distances based on internal UTM coordinates
     *
     * @return the distance in utm units from "this" to the supplied point
     * For real distances see: distanceToPolygon_meters
     */
    public final double distanceToPointUTM(final GeoUtils other) {
        // Meaningful only when both points have x/y set, for example by Polygon.addPoint.
        return Math.hypot(x - other.x, y - other.y);
    }

    /**
     * @return the real distance in meters to the supplied polygon
     */
    public final double distanceToPolygon_meters(final Polygon polygon) {
        // Stays Double.MAX_VALUE for a null polygon or one with no points.
        double d = Double.MAX_VALUE;
        if (polygon != null) {
            ArrayList<GeoUtils> pts = polygon.getPoints();
            final int n = pts.size();
            GeoUtils a, b, c;
            for (int i = 0; i < n; i++) {
                // Wraps to 0 so the closing edge, from last vertex to first, is included.
                int next = i + 1;
                if (next == n) {
                    next = 0;
                }

                a = pts.get(i);
                b = pts.get(next);
                c = new ClosestPointFinder(a, b).findClosestPoint(this);
                final double dist = Helpers.distanceMeters(this, c);
                if (dist < d) {
                    d = dist;
                }
            }
        }
        return d;
    }

    /**
     * @return distance in miles to polygon in real earth surface units
     */
    public final double distanceToPolygon_miles(final Polygon polygon) {
        final double d = distanceToPolygon_meters(polygon);
        // Passes the no-polygon sentinel through unchanged instead of scaling it.
        if (Double.compare(d, Double.MAX_VALUE) == 0) {
            return Double.MAX_VALUE;
        }
        return d * 0.000621371d;
    }

    @Override
    public final boolean equals(final Object other) {
        // Equality uses latitude and longitude only; x and y are ignored.
        if (other != null && other instanceof GeoUtils) {
            final GeoUtils oth = (GeoUtils)other;
            return Helpers.nearlyEqual(latitude, oth.latitude)
                    && Helpers.nearlyEqual(longitude, oth.longitude);
        }
        return false;
    }

    /**
     * @return latitude of point
     */
    public final double getLatitude() {
        return latitude;
    }

    /**
     * @return longitude of point
     */
    public final double getLongitude() {
        return longitude;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double norm() {
        // Squared length with no square root: (3,4) gives 25. The circumcentre formula in
        // GeoCircle relies on it.
        return (x * x) + (y * y);
    }

    /**
     * Determine this point latitude and longitude based on its UTM coordinates
     */
    final void reverseUtm(UtmProjection utmProj) {
        // fromUtm must run before the getters are read.
        utmProj.fromUtm(x, y);
        latitude = utmProj.getLatitude();
        longitude = utmProj.getLongitude();
    }

    public final void setXY(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Subtracts this geopoint and the supplied geopoint
     *
     * @param geoUtils The geopoint to be subtracted from this geopoint.
     *
     * @return The difference of subtracting this geopoint and the supplied geopoint
     */
    public final GeoUtils subtract(final GeoUtils geoUtils) {
        return makePointWithUtm(x - geoUtils.x, y - geoUtils.y);
    }

    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(latitude);
        s.append(",");
        s.append(longitude);
        s.append(" > ");
        // x and y are truncated to whole units in the text.
        s.append((long)x);
        s.append(",");
        s.append((long)y);
        s.append("]");
        return s.toString();
    }
}
