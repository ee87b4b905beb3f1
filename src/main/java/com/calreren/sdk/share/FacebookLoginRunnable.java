/*
 * Starts a Facebook login for the current activity through the SDK's LoginManager, asking for
 * public profile, friends list and email read permissions. loginToFacebook posts it to the
 * activity's UI thread.
 */
package com.calreren.sdk.share;

import com.facebook.login.LoginManager;
import com.calreren.sdk.infra.CalrerenCore;

import java.util.Arrays;

final class FacebookLoginRunnable implements Runnable
{
    FacebookLoginRunnable(AppLifecycle appLifecycle)
    {
    }

    @Override
    public final void run()
    {
        // Login via Facebook.
        LoginManager.getInstance().logInWithReadPermissions(
                CalrerenCore.getInstance().getActivity(),
                Arrays.asList("public_profile",
                        "user_friends",
                        "email")
        );
    }
}
