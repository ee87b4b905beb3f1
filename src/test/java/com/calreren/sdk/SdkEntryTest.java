/*
 * Checks where the api key sent at start-up comes from, by reading the authentication header of
 * the latest startup call. One test starts ExampleApp, which passes its config in code; the other
 * starts ManifestApp, which passes null and puts the key in meta-data.
 */
package com.calreren.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.calreren.example.ExampleApp;
import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The host observer, told of the pause action, is action.DeviceActionsTest's. */
public class SdkEntryTest extends ActionTestBase {

    /** A host app that passes no config: its manifest's meta-data names the property and api key. */
    public static class ManifestApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Bundle meta = new Bundle();
            meta.putString("jgo_active_property", "manifest");
            meta.putString("jgo_api_key", "manifest-api-key");
            // Set on the package info before init runs, so the meta-data is in place when the SDK
            // looks for it.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = meta;
            getSharedPreferences("JGOSettings", MODE_PRIVATE).edit()
                    .putString("jp_server", ExampleApp.server).putBoolean("jp_secure_connection", false).commit();
            new SdkEntry().init(this, null);
        }
    }

    private String startupKey() {
        // The last startup call is read, in case a launch made several.
        return server.calls("startup").get(server.calls("startup").size() - 1).headers.get("authentication");
    }

    @Test
    public void initWithConfigInCode() throws Exception {
        start("core");
        assertEquals("key=example-api-key", startupKey());
    }

    @Test
    @Config(application = ManifestApp.class)
    public void initWithConfigFromManifest() throws Exception {
        // The scene id only serves to have start serve a start-up and launch the app.
        start("core");
        assertEquals("key=manifest-api-key", startupKey());
    }
}
