/*
 * Holds one app account's settings, copied once from an AppConfigBuilder's package-private fields
 * in the constructor and then read through getters. Several values do not come from the builder.
 * The api version, sdk version and build id are fixed strings. The two colors fall back to fixed
 * hex values when the builder left them null. The OAuth URL, Twitter package and poller class name
 * are formatted from appId. The install id stays null until generateInstallId is called.
 */
package com.calreren.sdk.config;

import java.util.Locale;
import java.util.UUID;

/**
 * Built only through AppConfigBuilder, since the constructor is package-private. Besides
 * resetBuildId, only the install id, the site and the last-used mark change after building.
 */
public class AccountConfig {

    private boolean enabled = false;
    private String clientId;

    private String appId;
    private String appName;
    private String helpUrl;
    private String termsUrl;
    private String privacyUrl;
    private String primaryColor;
    private String secondaryColor;

    /**
     * The constructor sets active to true whatever the builder holds, and no method here changes
     * it, so isActive is true for every built config.
     */
    private boolean active = true;
    private boolean ready;
    private boolean analyticsEnabled;
    private boolean pushEnabled;
    private boolean locationEnabled;
    private boolean galleryEnabled;
    private boolean contactsEnabled;
    private int maxItems;
    private String fontName;
    private int pageSize;
    /**
     * Only the builder's array reference is stored, and getColorPalette returns that same array,
     * so a change made through either is seen by both.
     */
    private String[] colorPalette;
    private String apiVersion;

    private String sdkVersion;
    private String buildId;
    private String oauthUrl;
    private String twitterPackage;
    private String twitterConsumerKey;
    private String twitterConsumerSecret;
    private String pollerClassName;

    private boolean beaconEnabled;
    private boolean preview;
    // The site (the account's property) names the backend host; it starts as the appId.
    private String site;
    private String installId;

    AccountConfig(AppConfigBuilder builder) {
        enabled = builder.enabled;
        clientId = builder.clientId;

        appId = builder.appId;
        appName = builder.appName;

        helpUrl = builder.helpUrl;
        termsUrl = builder.termsUrl;
        privacyUrl = builder.privacyUrl;

        // Only null takes the default here; an empty string is kept as given.
        primaryColor = builder.primaryColor == null ? "#0067c0" : builder.primaryColor;
        secondaryColor = builder.secondaryColor == null ? "#939393" : builder.secondaryColor;

        active = true;
        ready = true;
        analyticsEnabled = builder.analyticsEnabled;
        pushEnabled = builder.pushEnabled;
        locationEnabled = builder.locationEnabled;
        galleryEnabled = builder.galleryEnabled;
        contactsEnabled = builder.contactsEnabled;
        maxItems = builder.maxItems;
        fontName = builder.fontName;
        pageSize = builder.pageSize;
        colorPalette = builder.colorPalette;
        apiVersion = "3.0";
        sdkVersion = "3.0.0";
        buildId = "170112";
        oauthUrl = String.format(Locale.US, "%s://oauth", appId);
        twitterPackage = String.format(Locale.US, "com.calreren.%s.twitter", appId);
        twitterConsumerKey = builder.twitterConsumerKey;
        twitterConsumerSecret = builder.twitterConsumerSecret;
        // For appId "shop" this is "com.calreren.shop.locations.LocationPoller".
        // LocationPollerService uses this string as the tag of its wake lock.
        pollerClassName = String.format(Locale.US, "com.calreren.%s.locations.LocationPoller", appId);
        beaconEnabled = builder.beaconEnabled;
        preview = builder.preview;
        site = appId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getBuildId() {
        return buildId;
    }

    /**
     * Writes back the same fixed value the constructor assigns.
     */
    public void resetBuildId() {
        this.buildId = "170112";
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getTwitterPackage() {
        return twitterPackage;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String[] getColorPalette() {
        return colorPalette;
    }

    public String getPollerClassName() {
        return pollerClassName;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * True only for a non-null, non-empty client id; a value of only spaces still counts as
     * present.
     */
    public boolean hasApiKey() {
        return clientId != null && clientId.length() > 0;
    }

    public String getInstallId() {
        return installId;
    }

    /**
     * Each call replaces any earlier id with a new random UUID string.
     */
    public void generateInstallId() {
        installId = UUID.randomUUID().toString();
    }

    public String getSite() {
        return site;
    }

    /**
     * Package-private, so only code in this package, such as AccountManager.setSite, can change
     * the site after building.
     */
    void setSite(String site) {
        this.site = site;
    }

    public boolean isPreviewMode() {
        return preview;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

}
