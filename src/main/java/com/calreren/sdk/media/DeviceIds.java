/*
 * Reports the device's connection state and network identifiers. Each identifier is fetched
 * through Android system services or network interfaces and then cached in static fields. The
 * cached MAC, SSID and IP getters fetch again only while their cache is null or empty. The carrier
 * is cached once, even when empty. The SSID and IP fetches run only when getConnectionType reports
 * WIFI_CONNECTED.
 */
package com.calreren.sdk.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calreren.sdk.infra.CalrerenCore;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Misc Device Checks
 */
public class DeviceIds
{
    @SuppressWarnings("unused")
    private static final String TAG = DeviceIds.class.getSimpleName();

    /**
     * A null or empty cache means "fetch on the next call". A non-empty value is never refreshed,
     * even after the network changes.
     */
    private static String cachedMacAddress = null;
    private static String cachedSsid = null;
    private static String cachedIpAddress = null;
    /**
     * Unlike the other caches, an empty string here is final, so a missing carrier is not checked
     * again.
     */
    private static String cachedCarrier = null;

    /**
     * @brief Network type definitions (returned from DeviceIds#getConnectionType)
     */
    public static final int WIFI_UNAVAILABLE = 0;    // No WIFI network interface
    public static final int WIFI_NOT_CONNECTED = 1;  // Not connected to a network
    public static final int WIFI_CONNECTING = 2;     // In the process of get a connection
    public static final int WIFI_CONNECTED = 3;      // Connected to a network

    /**
     * Returns WIFI_UNAVAILABLE until CalrerenCore is initialized. On LOLLIPOP and later the state
     * comes from the first network, of any transport, that reports a state. Older SDKs query only
     * the Wi-Fi network info.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    public static int getConnectionType()
    {
        // Determine the state from the connectivity service
        int retState = WIFI_UNAVAILABLE;

        // Returns before any system service lookup, so callers get WIFI_UNAVAILABLE while the core
        // is not ready.
        if (!CalrerenCore.getInstance().isInitialized()) {
            return retState;
        }

        ConnectivityManager connManager = (ConnectivityManager) CalrerenCore.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The branches differ in scope. The newer path looks at every network, while the older one
        // looks only at Wi-Fi.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
        {
            // No network with a known state means not connected
            retState = WIFI_NOT_CONNECTED;
            // An empty network list leaves WIFI_NOT_CONNECTED. The first network with a non-null
            // state decides the result, and the break stops the loop there.
            for (Network network : connManager.getAllNetworks())
            {
                NetworkInfo networkInfo = connManager.getNetworkInfo(network);

                if (networkInfo != null)
                {
                    NetworkInfo.State state = networkInfo.getState();
                    if (state != null)
                    {
                        // States other than the three named ones, such as suspended, map to
                        // WIFI_UNAVAILABLE.
                        if (state.equals(NetworkInfo.State.CONNECTED))
                            retState = WIFI_CONNECTED;
                        else if (state.equals(NetworkInfo.State.CONNECTING))
                            retState = WIFI_CONNECTING;
                        else if (state.equals(NetworkInfo.State.DISCONNECTED))
                            retState = WIFI_NOT_CONNECTED;
                        else
                            retState = WIFI_UNAVAILABLE;

                        break;
                    }
                }
            }
        }
        else
        {
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // isConnected is tested before isConnectedOrConnecting, so CONNECTING is returned only
            // when the network is not yet connected.
            if (networkInfo == null || !networkInfo.isAvailable())
                retState = WIFI_UNAVAILABLE;
            else if (networkInfo.isConnected())
                retState = WIFI_CONNECTED;
            else if (networkInfo.isConnectedOrConnecting())
                retState = WIFI_CONNECTING;
            else
                retState = WIFI_NOT_CONNECTED;
        }

        return retState;
    }

    /**
     * @brief Returns the name of the current WiFi state
     * @return String
     */
    public static String getWifiStateName()
    {
        // The default stays only for a value outside the four constants.
        String wifiState = "wifi_unknown";
        switch(getConnectionType()) {
            case WIFI_UNAVAILABLE:
                wifiState = "wifi_unavailable";
                break;
            case WIFI_NOT_CONNECTED:
                wifiState = "wifi_not_connected";
                break;
            case WIFI_CONNECTING:
                wifiState = "wifi_connecting";
                break;
            case WIFI_CONNECTED:
                wifiState = "wifi_connected";
                break;
        }
        return wifiState;
    }

    /**
     * Synchronized so concurrent first calls do not fetch twice. A failed fetch leaves null, so
     * the next call retries.
     */
    public synchronized static String getMacAddress2()
    {
        // Only load it when no cached value is present
        if (cachedMacAddress == null || cachedMacAddress.length() == 0)
            cachedMacAddress = fetchMacAddress();
        return cachedMacAddress;
    }
    public synchronized static String getSsid()
    {
        // Only load it when no cached value is present
        if (cachedSsid == null || cachedSsid.length() == 0)
            cachedSsid = fetchSsid();
        return cachedSsid;
    }
    /**
     * A fetch that returns null, for example when not connected to Wi-Fi, is retried on later
     * calls.
     */
    public synchronized static String getIpAddress2()
    {
        // Only load it when no cached value is present
        if (cachedIpAddress == null || cachedIpAddress.length() == 0)
            cachedIpAddress = fetchIpAddress();
        return cachedIpAddress;
    }

    public static String getCarrierName()
    {
        if (cachedCarrier != null)
            return cachedCarrier;

        TelephonyManager tm = (TelephonyManager) CalrerenCore.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service or an empty operator name caches "" for the life of the process.
        if (tm == null || !StringUtils.isNotEmpty(tm.getNetworkOperatorName()))
        {
            cachedCarrier = "";
        }
        else
        {
            // For example, operator name N, country ISO us and operator code 12345 give
            // "N/us/12345".
            cachedCarrier = String.format(Locale.US, "%s/%s/%s", tm.getNetworkOperatorName(),
                tm.getNetworkCountryIso(), tm.getNetworkOperator());
        }
        return cachedCarrier;
    }

    private static String fetchMacAddress()
    {
        String macAddress = null;
        try
        {
            // Any exception, including a missing Wi-Fi service or connection info, is caught below
            // and yields null.
            WifiInfo info = ((WifiManager)CalrerenCore.getInstance().getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            macAddress = info.getMacAddress();

            // A placeholder MAC address hides the real one, so read it from the wlan0 interface instead
            if (macAddress != null && macAddress.length() > 0)
            {
                // Both the exact address compared here and any address ending in three zero octets
                // trigger the interface scan.
                if (macAddress.equalsIgnoreCase("02:00:00:00:00:00") || macAddress.endsWith("00:00:00"))
                {
                    // No wlan0 interface means no MAC address
                    macAddress = null;
                    // macAddress is reset first, so it stays null when no wlan0 interface exists.
                    // The first wlan0 match ends the loop.
                    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                    {
                        if (networkInterface.getName().equalsIgnoreCase("wlan0"))
                        {
                            // Try to get the MAC address as a string
                            byte[] rawMacAddress = networkInterface.getHardwareAddress();
                            if (rawMacAddress == null)
                            {
                                macAddress = null;
                            }
                            else
                            {
                                StringBuilder buffer = new StringBuilder();
                                for (byte octet : rawMacAddress)
                                {
                                    // With a Byte argument, %02x prints negative bytes as
                                    // unsigned. For example, bytes 0x0a and 0xff become "0a:ff:",
                                    // and the trailing colon is removed below, giving "0a:ff".
                                    buffer.append(String.format(Locale.US, "%02x:", octet));
                                }
                                if (buffer.length() > 0)
                                {
                                    buffer.deleteCharAt(buffer.length() - 1); // remove the last colon
                                }

                                macAddress = buffer.toString();
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            macAddress = null;
        }

        return macAddress;
    }

    private static String fetchSsid()
    {
        String ssid = null;

        // The fetch is gated on getConnectionType, so a cached SSID is only ever taken while a
        // connection is reported.
        if (getConnectionType() == WIFI_CONNECTED) {
            try {
                WifiInfo info = ((WifiManager)CalrerenCore.getInstance().getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // A network id of -1 means there is no current Wi-Fi network, so the SSID stays
                // null.
                if (info.getNetworkId() != -1)
                    ssid = info.getSSID();
            } catch(Exception ignored) { }
        }

        return ssid;
    }

    private static String fetchIpAddress()
    {
        String ipAddress = null;
        if (getConnectionType() == WIFI_CONNECTED) {
            try {
                // The address is packed into an int with the first octet in the lowest byte.
                int ipNumber = ((WifiManager)CalrerenCore.getInstance().getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                // Zero means no address, so null is returned and the cache retries later. For
                // example, 0x0A01A8C0 gives 192.168.1.10. The unsigned >>> shift keeps the top
                // octet in the range 0 to 255 even when the int is negative.
                if (ipNumber != 0)
                    ipAddress = String.format(Locale.US, "%d.%d.%d.%d", (ipNumber & 0xff), (ipNumber >> 8 & 0xff), (ipNumber >> 16 & 0xff), (ipNumber >>> 24));
            } catch(Exception e) {
                ipAddress = null;
            }
        }

        return ipAddress;
    }
}
