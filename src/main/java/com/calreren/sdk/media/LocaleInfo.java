/*
 * Keeps the SDK's locale in one static field guarded by the class lock. setLocale changes that
 * field, the JVM default locale and the given context's resource configuration together. getLocale
 * reads the field back.
 */
package com.calreren.sdk.media;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The locale the SDK runs in: set at start-up and on every resume, sent to the backend as the
 * x-locale header and in each report.
 */
public class LocaleInfo {

    private static Locale locale = Locale.getDefault();

    /**
     * Keeps the device's country and replaces the language, as the default locale and in the
     * context's resources.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void setLocale(Context context, String language) {
        // The country comes from the current default, which after an earlier call is the locale
        // set then. For example, device en_US with language "de" gives de_US.
        locale = new Locale(language, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        if (context != null) {
            Resources res = context.getResources();
            // The live configuration is copied and the copy is changed, then handed to
            // updateConfiguration, the deprecated call the suppression covers.
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Text form such as "en_US" (or "en" without a country).
     */
    public static synchronized String getLocale() {
        return locale.toString();
    }
}
