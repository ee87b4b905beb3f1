// Stand-in for the Facebook SDK 4.x class com.facebook.appevents.AppEventsLogger (a sign-in and
// app-events service that can't be reached here). It is a stand-in: it notes the app's activation.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private static Application activatedApp;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("application cannot be null");
        }
        // The app is only kept here; the SDK would also log the app's activation event.
        activatedApp = application;
    }
}
