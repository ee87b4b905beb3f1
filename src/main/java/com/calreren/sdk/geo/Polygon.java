/*
 * Holds an ordered ring of geographic points, projects each one into UTM x and y as it is added,
 * and answers point-in-polygon and smallest-enclosing-circle queries. addPoint fixes the UTM zone
 * from the first point's longitude, so every point is projected into one shared zone.
 * constructEnclosingCircle works only on those x and y values, calling findSmallestCircle whenever
 * the running circle misses a point, and then turns the centre back into latitude and longitude.
 * contains uses latitude and longitude alone.
 */
package com.calreren.sdk.geo;

import com.calreren.sdk.media.Helpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Polygon implements Serializable {
    private static final long serialVersionUID = 1L;

    GeoCircle smallestEnclosingCircle;
    ArrayList<GeoUtils> points = new ArrayList<GeoUtils>();
    boolean isUtmInited = false;

    /**
     * Being transient, this field is not serialized; field initialisers do not run on
     * deserialization, so readObject recreates it with the zone of the first point.
     */
    transient UtmProjection utmInst = new UtmProjection();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        utmInst = new UtmProjection();
        // If no point was ever added, the zone stays unset and the next addPoint sets it, because
        // isUtmInited is still false.
        if (isUtmInited && points != null && !points.isEmpty()) {
            utmInst.setZone(points.get(0).longitude);
        }
    }

    public Polygon(ArrayList<GeoUtils> pts) {
        for (GeoUtils pt : pts) {
            addPoint(pt);
        }
    }

    public Polygon() {
    }

    /**
     * @return The smallest circle through p that contains all the given points
     */
    private GeoCircle findSmallestCircle(GeoUtils p, List<GeoUtils> points) {
        // Starts from a zero-radius circle at p and grows it one point at a time, keeping p on the
        // boundary.
        GeoCircle c = GeoCircle.makeCircleWith1Point(p);
        final int n = points.size();
        for (int i = 0; i < n; i++) {
            GeoUtils q = points.get(i);
            if (!c.containsByUtm(q)) {
                if (c.radius == 0.0) {
                    c = GeoCircle.makeCircleWith2Points(p, q);
                } else {
                    List<GeoUtils> mec2PointsList = points.subList(0, i);
                    c = GeoCircle.makeCircleWith2Points(p, q);

                    // First tries the circle with p and q as its diameter: p=(0,0) and q=(4,0)
                    // give centre (2,0) and radius 2. If an earlier point falls outside it, the
                    // circle must also pass through a third point r.
                    if (!c.containsByUtm(mec2PointsList)) {
                        c = null;
                        GeoCircle leftCircle = null;
                        GeoCircle rightCircle = null;
                        // The sign of the cross product tells which side of the line from p to q
                        // each r lies on: v=(4,0) and r-p=(2,3) give 4*3-0*2=12, so r is on the
                        // left. On each side it keeps the candidate whose centre lies farthest
                        // toward that side. Collinear r and null circles are skipped.
                        for (GeoUtils r : mec2PointsList) {
                            GeoUtils v = q.subtract(p);
                            double crossProductResult = v.cross(r.subtract(p));
                            GeoCircle mec3 = GeoCircle.makeCircleWith3Points(p, q, r);

                            if (mec3 != null) {
                                if (crossProductResult > 0.0 && (leftCircle == null
                                        || v.cross(mec3.center.subtract(p)) > v.cross(leftCircle.center.subtract(p)))) {
                                    leftCircle = mec3;
                                } else if (crossProductResult < 0.0 && (rightCircle == null
                                        || v.cross(mec3.center.subtract(p)) < v.cross(rightCircle.center.subtract(p)))) {
                                    rightCircle = mec3;
                                }
                            }
                        }

                        // Takes the smaller radius of the two side candidates and prefers the left
                        // one on a tie or when there is no right one. If neither side found a
                        // circle, c stays null.
                        if (rightCircle == null || (leftCircle != null && leftCircle.radius <= rightCircle.radius)) {
                            c = leftCircle;
                        } else {
                            c = rightCircle;
                        }
                    }
                }
            }
        }
        return c;
    }

    public final void addPoint(GeoUtils pt) {
        if (!isUtmInited) {
            isUtmInited = true;
            utmInst.setZone(pt.longitude);
        }

        // Changes the caller's point object: its x and y are overwritten with easting and northing
        // in this polygon's zone.
        utmInst.fromLatLon(pt.latitude, pt.longitude);
        pt.setXY(utmInst.getEasting(), utmInst.getNorthing());
        points.add(pt);
    }

    /**
     * Constructs the smallest enclosing circle.
     */
    public final void constructEnclosingCircle() {
        if (points == null || points.size() == 0) {
            return;
        }

        // For each point outside the current circle, the circle is rebuilt through that point over
        // all earlier points.
        List<GeoUtils> pointsList = new ArrayList<GeoUtils>(points);
        GeoCircle c = null;

        final int n = pointsList.size();
        for (int i = 0; i < n; i++) {
            GeoUtils p = pointsList.get(i);
            if (c == null || !c.containsByUtm(p)) {
                c = findSmallestCircle(p, pointsList.subList(0, i));
            }
        }

        smallestEnclosingCircle = c;

        if (smallestEnclosingCircle != null) {
            // Centres are built from UTM x and y only, so latitude and longitude are filled here
            // with the zone set by addPoint. getSmallestEnclosingCircle returns null until this
            // has run on a non-empty polygon.
            smallestEnclosingCircle.center.reverseUtm(utmInst);
        }
    }

    /**
     * @return true if the supplied point is in this polygon.
     */
    public final boolean contains(GeoUtils target) {
        // winding number algorithm

        if (points == null || points.size() < 3) {
            return false;
        }

        final double y = target.getLatitude();
        final double x = target.getLongitude();

        boolean inside = false;
        final ArrayList<GeoUtils> pt = new ArrayList<GeoUtils>(points);
        // Repeats the first vertex at the end so the loop also visits the closing edge.
        pt.add(pt.get(0));

        int v = 0, s;
        final int n = pt.size() - 1;
        GeoUtils a, b;
        for (int i = 0; i < n; i++) {
            a = pt.get(i);
            b = pt.get(i + 1);
            // An upward crossing of the target latitude counts +1 when sideOfLine is positive, and
            // a downward one counts -1 when it is negative. The lower bound is inclusive and the
            // upper exclusive, so a vertex on that latitude is counted once.
            if (a.getLatitude() <= y) {
                if (b.getLatitude() > y) {
                    s = Helpers
                            .sideOfLine(a.getLatitude(), a.getLongitude(), b.getLatitude(), b
                                    .getLongitude(), y, x);
                    if (s > 0) {
                        v++;
                    }
                }
            } else {
                if (b.getLatitude() <= y) {
                    s = Helpers
                            .sideOfLine(a.getLatitude(), a.getLongitude(), b.getLatitude(), b
                                    .getLongitude(), y, x);
                    if (s < 0) {
                        v--;
                    }
                }
            }
        }
        // inside is never changed from false, so any non-zero winding count means the point is
        // inside.
        return (v != 0) ? !inside : inside;
    }

    /**
     * @return true if the polygons have equals points
     */
    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof Polygon)) {
            return false;
        }

        Polygon p = (Polygon)other;

        // Points must match in count and in order, each by latitude and longitude, so the same
        // ring starting at another vertex is not equal.
        if (points.size() == p.points.size()) {
            for (int i = 0; i < points.size(); i++) {
                if (!points.get(i)
                           .equals(p.points.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * @return the polygon points
     */
    public final ArrayList<GeoUtils> getPoints() {
        return points;
    }

    /**
     * @return Returns the smallest enclosing circle for this polygon
     */
    public final GeoCircle getSmallestEnclosingCircle() {
        return smallestEnclosingCircle;
    }
}
