// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (the push service has
// been shut down and no client is served). It is a stand-in: register makes a registration id on
// this machine and hands it to the app's GCMBaseIntentService as a REGISTRATION intent.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** GCM needs API 8 or later. */
    public static void checkDevice(Context context) {
        // Only the API level is checked; the library also throws when the Google Services
        // Framework package is not installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The app must declare a service that extends GCMBaseIntentService. */
    public static void checkManifest(Context context) {
        // Only the service is looked for; the library also checks the declared permissions and
        // broadcast receiver.
        if (findService(context) == null) {
            throw new IllegalStateException("No GCMBaseIntentService declared in the manifest of " + context.getPackageName());
        }
    }

    /** Makes (or reuses) this machine's registration id and hands it to the app's push service. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        ComponentName service = findService(context);
        if (service == null) {
            throw new IllegalStateException("No GCMBaseIntentService declared in the manifest of " + context.getPackageName());
        }
        String regId = getRegistrationId(context);
        // A stored id is reused, so repeat calls deliver the same id, whereas the library asks the
        // push service each time.
        if (regId.isEmpty()) {
            regId = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + String.join(",", senderIds)).getBytes())
                    + "-" + UUID.randomUUID();
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(service);
        intent.putExtra("registration_id", regId);
        context.startService(intent);
    }

    /** Nothing is held per context here (no retry receiver is registered). */
    public static void onDestroy(Context context) {
    }

    /**
     * Unlike the library, a stored id is kept when the app's version changes rather than cleared.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ComponentName findService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo info : services) {
                    try {
                        Class<?> type = Class.forName(info.name, false, context.getClassLoader());
                        if (GCMBaseIntentService.class.isAssignableFrom(type)) {
                            return new ComponentName(info.packageName, info.name);
                        }
                    } catch (ClassNotFoundException e) {
                        // not a class of this app; look at the next one
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }
}
