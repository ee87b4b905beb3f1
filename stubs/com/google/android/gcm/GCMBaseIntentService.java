// Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService (the push
// service has been shut down and no client is served). It is a stand-in: it dispatches the GCM
// RECEIVE and REGISTRATION intents to the overrides the app's push service implements.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the library's class, the callbacks here other than onMessage and onRecoverableError take
 * no Context, onUnregistered gets no registration id, and onError is public.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
        this.senderIds = senderIds;
    }

    /** A push message arrived. */
    protected abstract void onMessage(Context context, Intent intent);

    /** The server deleted total pending messages. */
    protected void onDeletedMessages(int total) {
    }

    /** Registration or unregistration failed for good. */
    public abstract void onError(String errorId);

    /** Registration succeeded with registrationId. */
    protected abstract void onRegistered(String registrationId);

    /** The device was unregistered. */
    protected abstract void onUnregistered();

    /** A failure that may pass; true asks for another registration attempt. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(total != null ? Integer.parseInt(total) : 0);
            } else {
                onMessage(this, intent);
            }
        } else if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered();
            } else if (error != null) {
                // A recoverable error re-registers at once here, with no backoff delay as in the
                // library.
                if (ERROR_SERVICE_NOT_AVAILABLE.equals(error) && onRecoverableError(this, error)) {
                    GCMRegistrar.register(this, senderIds);
                } else {
                    onError(error);
                }
            }
        }
    }
}
