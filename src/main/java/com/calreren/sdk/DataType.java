/*
 * Maps between enum constants and their lowercase names, such as API_KEY and "api_key"; looking up
 * an unknown name gives UNKNOWN.
 */
package com.calreren.sdk;

public enum DataType
{
    UNKNOWN("unknown"),
    API_KEY("api_key"),
    DEVICE_TOKEN("device_token"),
    LOCATION("location"),
    PLAYER_INFO("player_info"),
    SESSION_KEY("session_key");

    private String dataTypeName;

    private DataType(String theName)
    {
        dataTypeName = theName;
    }

    public static DataType getDataType(String name)
    {
        try
        {
            // Upper-casing with Locale.ROOT lets "session_key" match SESSION_KEY whatever the
            // device locale; a null or unmatched name ends at UNKNOWN.
            return valueOf(name.
                    toUpperCase(java.util.Locale.ROOT));
        }
        catch(IllegalArgumentException | NullPointerException ignored)
        {
        }
        return UNKNOWN;
    }

    public final String getName()
    {
        return this.dataTypeName;
    }

    public final String toString()
    {
        return dataTypeName;
    }
}
