/*
 * Collects account settings in package-private fields that AccountConfig's constructor reads
 * directly, so build() captures whatever is set at that moment. Setters return the builder so
 * calls can be chained. Fields without a setter keep Java defaults (false, 0, null) unless code in
 * this package writes them. Each build() makes a new AccountConfig, but every config built from
 * one builder shares its colorPalette array.
 */
package com.calreren.sdk.config;

public class AppConfigBuilder {
    boolean enabled;
    String clientId;
    String appId;
    String appName;
    String helpUrl;
    String termsUrl;
    String privacyUrl;
    String twitterConsumerKey;
    String twitterConsumerSecret;
    String primaryColor;
    String secondaryColor;
    boolean analyticsEnabled;
    boolean pushEnabled;
    boolean locationEnabled;
    boolean galleryEnabled;
    boolean contactsEnabled;
    int maxItems;
    String fontName;
    int pageSize;
    boolean beaconEnabled;
    boolean preview;
    /**
     * Default palette of four gray hex strings, used unless a caller in the package replaces the
     * array.
     */
    String[] colorPalette = {"#6a6a6a", "#505050", "#373737", "#1d1d1d"};

    public AppConfigBuilder(String appId) {
        this.appId = appId;
    }

    public AccountConfig build() {
        return new AccountConfig(this);
    }


    public AppConfigBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AppConfigBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    /**
     * Leaving this null lets AccountConfig apply its default primary color.
     */
    public AppConfigBuilder setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public AppConfigBuilder setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
        return this;
    }

    public AppConfigBuilder setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
        return this;
    }

    public AppConfigBuilder setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
        return this;
    }

    public AppConfigBuilder setTwitterConsumerKey(String twitterConsumerKey) {
        this.twitterConsumerKey = twitterConsumerKey;
        return this;
    }

    public AppConfigBuilder setTwitterConsumerSecret(String twitterConsumerSecret) {
        this.twitterConsumerSecret = twitterConsumerSecret;
        return this;
    }

    public AppConfigBuilder setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
        return this;
    }

    public AppConfigBuilder setBeaconEnabled(boolean beaconEnabled) {
        this.beaconEnabled = beaconEnabled;
        return this;
    }

    /**
     * A preview config logs in to the console and shows the scene the console previews.
     */
    public AppConfigBuilder setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }
}
