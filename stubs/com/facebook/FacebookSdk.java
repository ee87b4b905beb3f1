// Stand-in for the Facebook SDK 4.x class com.facebook.FacebookSdk (a sign-in service that can't
// be reached here). It is a stand-in: initialisation keeps the app context and the application id
// from the manifest's com.facebook.sdk.ApplicationId meta-data, when there is one.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object id = info.metaData.get(APPLICATION_ID_PROPERTY);
                applicationId = id != null ? id.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * This gives null before sdkInitialize here, where the SDK's getter throws because the SDK is
     * not initialized.
     */
    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
