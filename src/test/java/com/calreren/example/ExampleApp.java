package com.calreren.example;

import android.app.Application;
import android.content.Context;

import com.calreren.sdk.SdkEntry;
import com.calreren.sdk.config.AppConfigBuilder;

/**
 * The host app's part, as an app built on the SDK writes it: its Application builds the account
 * config and starts the SDK; Android then launches JGOMainActivity. The two JGOSettings entries point
 * the SDK at a backend on this machine (the stand-in server) instead of the account's site.
 */
public class ExampleApp extends Application {

    /** host:port of the backend the SDK talks to; the start run sets it to the stand-in server's. */
    public static String server = System.getProperty("calreren.server", "");

    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("JGOSettings", Context.MODE_PRIVATE).edit()
                .putString("jp_server", server)
                .putBoolean("jp_secure_connection", false)
                .commit();
        new SdkEntry().init(this, configure(new AppConfigBuilder("example")
                .setAppName("Example")
                .setClientId("example-api-key")
                .setLocationEnabled(true)
                .setTermsUrl("https://example.com/terms")
                .setPrivacyUrl("https://example.com/privacy")
                .setTwitterConsumerKey("example-twitter-key")
                .setTwitterConsumerSecret("example-twitter-secret"))
                .build());
    }

    /** An app that also uses beacons adds setBeaconEnabled(true) here. */
    protected AppConfigBuilder configure(AppConfigBuilder config) {
        return config;
    }
}
