// Stand-in for the Facebook SDK 4.x class com.facebook.share.widget.ShareDialog (a sharing service
// that can't be reached here). It is a stand-in: showing content on an activity posts it at once,
// under a post id made on this machine, and hands the result to the callback that a dialog of that
// activity registered.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class ShareDialog {

    private static final Map<Activity, FacebookCallback<Sharer.Result>> CALLBACKS = new WeakHashMap<>();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // Only null is refused here, where the SDK refuses any manager not made by
        // CallbackManager.Factory.
        if (callbackManager == null) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        synchronized (CALLBACKS) {
            CALLBACKS.put(activity, callback);
        }
    }

    public static void show(Activity activity, ShareContent shareContent) {
        FacebookCallback<Sharer.Result> callback;
        synchronized (CALLBACKS) {
            callback = CALLBACKS.get(activity);
        }
        if (callback == null) {
            return;
        }
        callback.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
    }
}
