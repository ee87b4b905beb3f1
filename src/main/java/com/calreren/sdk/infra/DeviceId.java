package com.calreren.sdk.infra;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

import java.util.UUID;

public class DeviceId {
    private static final String TAG = DeviceId.class.getSimpleName();

    private static String cachedId = null;

    private static String shortId = null;

    /**
     * Returns the last six characters of the device id, or an empty string if the id is too short.
     *
     * @return short device id
     */
    public static synchronized String getShortId() {
        // An id that is missing or too short returns "" and is not cached, so it is checked again
        // on the next call.
        if (shortId == null) {
            String id = getDeviceId();
            if (!StringUtils.isNotEmpty(id) || id.length() < 6) {
                return "";
            }
            // For example, the id "abcdef123456" gives "123456".
            shortId = id.substring(id.length() - 6);
        }
        return shortId;
    }

    /**
     * Returns a unique id for this device. The id is cached and persisted after it is first created.
     *
     * @return DeviceID
     */
    public static synchronized String getDeviceId() {
        if (StringUtils.isNotEmpty(cachedId)) {
            return cachedId;
        }
        // The id is chosen in this order: the cached value, the stored value, the MAC hash, the
        // android id hash, then a random UUID.
        String storedId = AppSettings.getInstance().getUuid();
        if (StringUtils.isNotEmpty(storedId)) {
            cachedId = storedId;
            return cachedId;
        }

        String id;

        // if a mac address is stored, use it.
        String macAddress = AppSettings.getInstance().getMacAddress();
        if (StringUtils.isNotEmpty(macAddress)) {
            //noinspection ConstantConditions
            id = CommonUtils.md5Hex(macAddress.toLowerCase() + CalrerenCore.getInstance().getPackageName());
        } else {
            Context context = CalrerenCore.getInstance().getContext();
            ContentResolver resolver = context.getContentResolver();
            //noinspection ConstantConditions
            String androidId = resolver == null ? null :
                    Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            if (androidId != null && !Helpers.textEquals("9774d56d682e549c", androidId, true)) {
                // use the android id (combined with our package name), skipping the known placeholder value
                id = CommonUtils.md5Hex(androidId + CalrerenCore.getInstance().getPackageName());
            } else {
                // fall back to a randomly generated id
                id = UUID.randomUUID().toString();
            }
        }
        // The id is persisted so every later call, even after a restart, returns the same value.
        cachedId = id;
        AppSettings.getInstance().setUuid(cachedId);
        return cachedId;
    }

}
