// Stand-in for the Facebook SDK 4.x class com.facebook.login.LoginManager (a sign-in service that
// can't be reached here). It is a stand-in: a login grants the permissions asked for, with a token
// made on this machine, and hands the result to the registered callback.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public final class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private String userId;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // Only null is refused here; the SDK refuses any manager not made by
        // CallbackManager.Factory, with this message.
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        if (activity == null || !FacebookSdk.isInitialized()) {
            target.onError(new FacebookException("The SDK has not been initialized or there is no activity."));
            return;
        }
        if (userId == null) {
            userId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                FacebookSdk.getApplicationId(), userId,
                permissions != null ? new HashSet<>(permissions) : new HashSet<String>());
        // Success is reported at once, before this method returns, where the SDK starts a login
        // activity and reports later through the callback manager.
        target.onSuccess(new LoginResult(token));
    }
}
