package com.calreren.sdk.geo;

import com.calreren.sdk.media.Helpers;

import java.io.Serializable;
import java.util.Collection;

/**
 * A circle on the UTM plane. Polygon uses it to build its smallest enclosing circle.
 */
public final class GeoCircle implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Tolerance for containsByUtm, so boundary points that rounding pushes slightly out still
     * count as inside.
     */
    private static double EPSILON = 0.000000000001d;

    public GeoUtils center;
    public double radius;

    /**
     * @param radius in meters
     */
    public GeoCircle(final GeoUtils center, final double radius) {
        this.center = center;
        this.radius = radius;
    }

    /**
     * @return a circle of radius zero around the point
     */
    public static GeoCircle makeCircleWith1Point(final GeoUtils p) {
        return new GeoCircle(p, 0.0);
    }

    /**
     * Returns a circle for a line between two geopoints.
     */
    public static GeoCircle makeCircleWith2Points(final GeoUtils p1, final GeoUtils p2) {
        // Centre is the segment midpoint and radius half its length: (0,0) and (6,8) give centre
        // (3,4) and radius 5.
        final GeoUtils center = GeoUtils
                .makePointWithUtm((p1.getX() + p2.getX()) / 2.0d, (p1.getY() + p2.getY()) / 2.0d);
        final double radius = p1.distanceToPointUTM(p2) / 2.0d;
        return new GeoCircle(center, radius);
    }

    /**
     * @return a circle for 3 geopoints, or null if they lie on one line
     */
    public static GeoCircle makeCircleWith3Points(final GeoUtils p1, final GeoUtils p2, final GeoUtils p3) {
        // Repeated points reduce the problem to the two-point circle of the distinct pair.
        if (p1.equals(p2)) {
            return makeCircleWith2Points(p1, p3);
        } else if (p1.equals(p3)) {
            return makeCircleWith2Points(p1, p2);
        } else if (p2.equals(p3)) {
            return makeCircleWith2Points(p1, p2);
        } else {
            // a is zero exactly when the three points are collinear. The test is for exact zero
            // only.
            final double a = (p1.getX() * (p2.getY() - p3.getY()) + p2.getX() * (p3.getY() - p1.getY()) + p3.getX()
                    * (p1.getY() - p2.getY())) * 2.0;
            if (a == 0.0) {
                return null;
            }
            final double s1 = p1.norm();
            final double s2 = p2.norm();
            final double s3 = p3.norm();
            // Circumcentre from squared norms: (0,0), (2,0) and (0,2) give a=8, centre (1,1) and
            // radius about 1.414.
            final double ox = ((s1 * (p2.getY() - p3.getY()) + (s2 * (p3.getY() - p1.getY())) + (s3 * (p1.getY() - p2.getY()))) / a);
            final double oy = ((s1 * (p3.getX() - p2.getX()) + (s2 * (p1.getX() - p3.getX())) + (s3 * (p2.getX() - p1.getX()))) / a);
            final GeoUtils center = GeoUtils.makePointWithUtm(ox, oy);
            return new GeoCircle(center, center.distanceToPointUTM(p1));
        }
    }

    /**
     * @return true if this circle completely contains point
     */
    public final boolean contains(final GeoUtils point) {
        // The comparison is strict, so a point at exactly the radius counts as outside.
        return Helpers.distanceMeters(this.center, point) < radius;
    }

    /**
     * @return true if this circle completely contains all points
     */
    public final boolean contains(final Collection<GeoUtils> points) {
        // An empty collection returns true.
        for (final GeoUtils point : points) {
            if (!contains(point)) {
                return false;
            }
        }
        return true;
    }

    /**
     * same as contains(GeoUtils p) only in utm units then miles or meters
     */
    public final boolean containsByUtm(final GeoUtils p) {
        return center.distanceToPointUTM(p) <= radius + EPSILON;
    }

    /**
     * same as contains(Collection<GeoUtils> points) only in utm units then miles or meters
     */
    public final boolean containsByUtm(final Collection<GeoUtils> points) {
        for (final GeoUtils point : points) {
            if (!containsByUtm(point)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(final Object other) {
        return other != null && other instanceof GeoCircle
                && this.center.equals(((GeoCircle)other).center)
                && Helpers.nearlyEqual(this.radius, ((GeoCircle)other).radius);
    }

    /**
     * @return circle center
     */
    public final GeoUtils getCenter() {
        return center;
    }

    /**
     * @return circle radius
     */
    public final double getRadius() {
        return radius;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
