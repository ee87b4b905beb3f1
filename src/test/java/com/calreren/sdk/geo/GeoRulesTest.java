/*
 * Checks that distance from a point to a polygon is measured to the nearest edge, not the nearest
 * vertex.
 */
package com.calreren.sdk.geo;

import static org.junit.Assert.assertEquals;

import com.calreren.sdk.AppTestBase;

import org.junit.Test;

public class GeoRulesTest extends AppTestBase {

    @Test
    public void aPointIsMeasuredToThePolygonsNearestEdgeNotItsCorners() {
        // a strip 0.01° high and 1° long; the point is 0.1° north of its middle (27 miles from any corner)
        Polygon strip = new Polygon();
        strip.addPoint(GeoUtils.makePointWithLatLng(40.0, -75.0));
        strip.addPoint(GeoUtils.makePointWithLatLng(40.0, -74.0));
        strip.addPoint(GeoUtils.makePointWithLatLng(40.01, -74.0));
        strip.addPoint(GeoUtils.makePointWithLatLng(40.01, -75.0));
        // 0.1° of latitude is about 69 × 0.1 ≈ 6.9 miles, the distance to the north edge, within a
        // tolerance of 0.1.
        assertEquals(6.9, GeoUtils.makePointWithLatLng(40.11, -74.5).distanceToPolygon_miles(strip), 0.1);
    }
}
