package com.calreren.sdk.geo;

import com.calreren.sdk.media.Helpers;

/**
 * This class is precise calculation of the closest point on a line to a target point
 */
public final class ClosestPointFinder {
    private GeoUtils start;
    private GeoUtils end;

    /**
     * @param start first end of the line
     * @param end other end of the line
     */
    public ClosestPointFinder(final GeoUtils start, final GeoUtils end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @param target The estimated point to be used to calculate the nearest point
     *
     * @return the closest point on the line
     */
    public final GeoUtils findClosestPoint(final GeoUtils target) {
        // Returns null when no start point was given.
        if (start == null || end == null) {
            return null;
        }

        // Bisects the line 30 times, keeping the half whose end is nearer to the target.
        GeoUtils left = GeoUtils.makePointWithLatLng(start.getLatitude(), start.getLongitude());
        GeoUtils right = GeoUtils.makePointWithLatLng(end.getLatitude(), end.getLongitude());
        GeoUtils midpoint = right;

        // Thirty halvings shrink the search interval to about one billionth of its starting
        // length.
        for (int i = 0; i < 30; i++) {
            final double leftToTarget = Helpers.distanceMiles(target, left);
            final double rightToTarget = Helpers.distanceMiles(target, right);

            if (left == null || right == null) {
                midpoint = null;
            } else {
                // great-circle midpoint of left and right
                final double lat1 = Math.toRadians(left.getLatitude());
                final double lon1 = Math.toRadians(left.getLongitude());
                final double lat2 = Math.toRadians(right.getLatitude());
                final double dLon = Math.toRadians(right.getLongitude() - left.getLongitude());
                final double Bx = Math.cos(lat2) * Math.cos(dLon);
                final double By = Math.cos(lat2) * Math.sin(dLon);

                double latC = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                        Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
                double lonC = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);
                // Wraps longitude into [-180, 180): 190 degrees becomes -170.
                lonC = (lonC + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

                latC = Math.toDegrees(latC);
                lonC = Math.toDegrees(lonC);
                midpoint = GeoUtils.makePointWithLatLng(latC, lonC);
            }

            // On a tie the right end moves.
            if (leftToTarget > rightToTarget) {
                left = midpoint;
            } else {
                right = midpoint;
            }
        }

        // The result is the last midpoint, not left or right.
        return midpoint;
    }
}
