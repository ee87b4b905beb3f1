/*
 * setZone must run before either conversion, since it alone sets the ellipsoid constants,
 * meridian-arc coefficients and central meridian they read. fromLatLon writes easting and
 * northing, and fromUtm writes latitude and longitude. The getters return the most recent results,
 * and meridianArc is shared by both directions.
 */
package com.calreren.sdk.geo;

// Transverse Mercator conversions between geographic coordinates in degrees and UTM easting/northing.
public final class UtmProjection
{
    private double semiMajorAxis;
    private double semiMinorAxis;
    private double eccentricitySq;
    /**
     * Holds e' itself, not squared, computed as sqrt(a²−b²)/b and rounded through float; eta2
     * below squares it.
     */
    private double secondEccentricity;
    /**
     * Coefficients of the meridian arc series: A is the linear term, and B, C and D go with sin
     * 2φ, 4φ and 6φ. Each is scaled by a(1−e²).
     */
    private double meridianA;
    private double meridianB;
    private double meridianC;
    private double meridianD;
    private double centralMeridian;
    private double scaleFactor;
    private double degToRad;
    /**
     * Results of fromUtm, in degrees.
     */
    private double latitude;
    private double longitude;
    /**
     * Results of fromLatLon, in metres; easting includes the 500000 false easting.
     */
    private double northing;
    private double easting;

    /**
     * Distance along the meridian from the equator to latitude phi, given in radians, as a
     * four-term series.
     */
    private double meridianArc(double phi)
    {
        return meridianA * phi +
                meridianB * Math.sin(2D * phi) +
                meridianC * Math.sin(4D * phi) +
                meridianD * Math.sin(6D * phi);
    }

    public final double getLatitude()
    {
        return latitude;
    }

    // Sets up the ellipsoid constants and the central meridian of the zone containing the given longitude.
    public final void setZone(double longitude)
    {
        degToRad = 0.01745329238474369D;
        semiMajorAxis = 6378206.0F;
        semiMinorAxis = 6356584.0F;
        // First eccentricity squared, e² = (a²−b²)/a².
        eccentricitySq = (semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis);
        secondEccentricity = (float) (Math.sqrt(semiMajorAxis * semiMajorAxis - semiMinorAxis * semiMinorAxis) / semiMinorAxis);
        // Scale factor on the central meridian, close to 0.9996.
        scaleFactor = 0.9995999932289124D;
        double e4 = (this.eccentricitySq * this.eccentricitySq);
        double e6 = (this.eccentricitySq * e4);
        double e8 = (this.eccentricitySq * e6);
        // a(1−e²) multiplies every arc coefficient; e4, e6 and e8 are powers of e² for the series.
        double arcBase = (this.semiMajorAxis * (1.0D - this.eccentricitySq));
        meridianA = (1.0D + 0.75D * this.eccentricitySq + 0.703125D * e4 + 0.68359375D * e6 + 0.67291259765625D * e8) * arcBase;
        meridianB = arcBase * -0.5D * (0.75D * this.eccentricitySq + 0.9375D * e4 + 1.025390625D * e6 + 1.07666015625D * e8);
        meridianC = (0.234375D * e4 + 0.41015625D * e6 + 0.538330078125D * e8) * (arcBase / 4);
        meridianD = arcBase / -6.0D * (e6 * 0.068359375D + e8 * 0.15380859375D);
        // Central meridian in radians. For longitude 10: (int)((180−10)/6) is 28, plus 1 is 29,
        // times 6 is 174, and 183−174 gives 9 degrees. For −75 the result is −75.
        centralMeridian = ((183F - ((int) ((180D - longitude) / 6D) + 1) * 6F) * degToRad);
    }

    public final void fromLatLon(double latitude, double longitude)
    {
        double phi = (latitude * degToRad);
        double lambda = (longitude * degToRad);
        // Offset taken as central meridian minus point, in radians; the series terms below use its
        // powers up to the sixth.
        double deltaLambda = (centralMeridian - lambda);
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = (sinPhi / cosPhi);
        // eta2 is e'² cos²φ, and nu is the prime-vertical radius of curvature at φ.
        double eta2 = (secondEccentricity * secondEccentricity * cosPhi * cosPhi);
        double nu = (semiMajorAxis / Math.sqrt(1.0D - eccentricitySq * sinPhi * sinPhi));
        double eastTerm3 = (Math.pow(cosPhi, 3.0D) * nu / 6.0D * (1.0D - tanPhi * tanPhi + eta2));
        double eastTerm5 = (Math.pow(cosPhi, 5.0D) * nu / 120.0D * (5.0D - 18.0D * tanPhi * tanPhi + Math.pow(tanPhi, 4.0D) + 72.0D * eta2 - 58.0D * secondEccentricity * secondEccentricity));
        double arc = meridianArc(phi);
        double northTerm4 = ((nu / 24.0D) * sinPhi * Math.pow(cosPhi, 3.0D) * (5.0D - tanPhi * tanPhi + 9.0D * eta2 + 4.0D * eta2 * eta2));
        double northTerm6 = (sinPhi * (nu / 720.0D) * Math.pow(cosPhi, 5.0D) * (61.0D - 58.0D * tanPhi * tanPhi + Math.pow(tanPhi, 4.0D) + 600.0D * eta2 - 330.0D * secondEccentricity * secondEccentricity));
        // Both results are multiplied by the scale factor. Only easting gets the 500000 offset, so
        // northing follows the sign of the arc and is negative south of the equator.
        easting = (scaleFactor * (nu * cosPhi * deltaLambda + Math.pow(deltaLambda, 3.0D) * eastTerm3 + Math.pow(deltaLambda, 5.0D) * eastTerm5) + 500000.0D);
        northing = (scaleFactor * (arc + nu / 2.0D * sinPhi * cosPhi * deltaLambda * deltaLambda + Math.pow(deltaLambda, 4.0D) * northTerm4 + Math.pow(deltaLambda, 6.0D) * northTerm6));
    }

    public final double getLongitude()
    {
        return longitude;
    }

    public final void fromUtm(double easting, double northing)
    {
        int iteration = 0;
        double footprint = (northing / (meridianA * scaleFactor));
        double phi = footprint + (0.375D * eccentricitySq + 0.1875D * eccentricitySq * eccentricitySq + Math.sin(2.0D * footprint) + 0.08203125D * eccentricitySq * eccentricitySq * Math.sin(4.0D * footprint));
        double residual;
        // Refine the footprint latitude until the meridian arc matches the northing.
        do
        {
            residual = northing - scaleFactor * meridianArc(phi);
            // Divides the arc error by meridianA, the arc's dominant slope, to step the latitude.
            // The loop stops once the residual is at most 1 metre, or after 11 passes.
            phi += residual / meridianA;
            ++iteration;
        } while (iteration <= 10 && Math.abs(residual) > 1.0D);

        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tanPhi = (sinPhi / cosPhi);
        double eta2 = (secondEccentricity * secondEccentricity * cosPhi * cosPhi);
        double nu = (semiMajorAxis / Math.sqrt(1.0D - sinPhi * (eccentricitySq * sinPhi)));
        // Distance from the false easting, unscaled and then divided by nu, giving a dimensionless
        // ratio for the series.
        double x = ((easting - 500000.0D) / scaleFactor);
        x = x / nu;
        double latTerm4 = tanPhi / 24.0D * (1.0D + eta2) * (5.0D + 3.0D * tanPhi * tanPhi + 10.0D * eta2 - 4.0D * eta2 * eta2 - 9.0D * secondEccentricity * secondEccentricity);
        double latTerm6 = tanPhi / 720.0D * (1.0D + eta2) * (61.0D + 90.0D * tanPhi * tanPhi + 298.0D * eta2 + 45.0D * Math.pow(tanPhi, 4.0D) - 252.0D * secondEccentricity * secondEccentricity - 3.0D * eta2 * eta2);
        double lonPoly5 = 5.0D - 2.0D * eta2 + 28.0D * tanPhi * tanPhi - eta2 * (3.0D * eta2) + 8.0D * secondEccentricity * secondEccentricity;
        double lonTerm5 = (Math.pow(tanPhi, 4.0D) * 24.0D + lonPoly5) / 120.0D / cosPhi;
        // Latitude subtracts even powers of x from the footpoint latitude, while longitude starts
        // at the central meridian and uses odd powers; both are then converted to degrees.
        double latRad = phi - tanPhi / 2.0D * (1.0D + eta2) * x * x + Math.pow(x, 4.0D) * latTerm4 - Math.pow(x, 6.0D) * latTerm6;
        double lonRad = centralMeridian - 1.0D / cosPhi * x + Math.pow(x, 3.0D) * ((1.0D + 2.0D * tanPhi * tanPhi + eta2) / 6.0D / cosPhi) - Math.pow(x, 5.0D) * lonTerm5;
        latitude = (latRad / degToRad);
        longitude = (lonRad / degToRad);
    }

    public final double getNorthing()
    {
        return northing;
    }

    public final double getEasting()
    {
        return easting;
    }
}
