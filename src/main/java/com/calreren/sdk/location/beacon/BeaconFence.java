/*
 * A beacon fence identified by uuid, major and minor, with an optional geo position, serializable
 * so fences can be stored and restored. The combined identifier joins the three ids into one
 * lowercase string. equals here is an overload taking BeaconFence, so it is only chosen when the
 * argument's static type is BeaconFence; collections calling equals(Object) use the inherited
 * method instead.
 */
package com.calreren.sdk.location.beacon;

import com.calreren.sdk.geo.GeoUtils;
import com.calreren.sdk.location.fences.Fence;
import com.calreren.sdk.media.Helpers;

import java.io.Serializable;
import java.util.Locale;

public class BeaconFence extends Fence implements Serializable
{
    private static final String TAG = BeaconFence.class.getSimpleName();
    private static final long serialVersionUID = 1;

    String uuid;
    int major;
    int minor;
    GeoUtils position;

    /**
     * Clears the uuid and releases the position; major and minor keep their values.
     */
    public void destroy()
    {
        uuid = null;
        if (this.position != null)
        {
            this.position.destroy();
            this.position = null;
        }
    }

    public void dump()
    {
    }

    /**
     * Example: uuid "ABC-1", major 1, minor 23 gives "abc-1:1:23", so ids differing only in letter
     * case produce the same identifier.
     */
    public static String generateBeaconIdentifier(String uuid, int major, int minor)
    {
        // combined CalreRen beacon identifier
        String labelFormat = "%s:%d:%d";
        // A null uuid becomes an empty prefix. The separators keep major 1 minor 23 and major 12
        // minor 3 apart.
        return String.format(Locale.US, labelFormat, uuid != null ? uuid.toLowerCase() : "", major, minor);
    }

    public boolean equals(BeaconFence fence)
    {
        if (fence == null)
        {
            return false;
        }

        // All four parts must agree; uuids go through Helpers.textEquals and positions through
        // Helpers.objectEquals, which are passed the possibly null fields directly.
        return major == fence.major &&
                minor == fence.minor &&
                Helpers.textEquals(uuid, fence.uuid, false) &&
                Helpers.objectEquals((Object) position, fence.position);
    }

    /*******************************************************************************************
     * Identifiers
     ******************************************************************************************/

    public String getBeaconRegionIdentifier()
    {
        // Returns the raw uuid, not the lowercased combined form from getJgoBeaconIdentifier.
        return uuid;
    }
    public String getJgoBeaconIdentifier()
    {
        return generateBeaconIdentifier(uuid, major, minor);
    }

    /*******************************************************************************************
     * Getter/Setter
     ******************************************************************************************/

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public GeoUtils getPosition()
    {
        return position;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setMajor(int major)
    {
        this.major = major;
    }

    public void setMinor(int minor)
    {
        this.minor = minor;
    }

    public void setPosition(double lat, double lng)
    {
        // Replaces any earlier position with a new point built by GeoUtils from the two
        // coordinates.
        this.position = GeoUtils.makePointWithLatLng(lat, lng);
    }

    public void setPosition(GeoUtils position)
    {
        this.position = position;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }
}
