/*
 * Receives GCM push messages and either routes them into the running app or posts a system
 * notification. When the core is resumed, the message goes to the UI thread as a PushMessageTask;
 * otherwise its scene and content ids are saved in AppSettings and a notification that reopens
 * JGOMainActivity is posted. Registration callbacks store the push token in AppSettings or clear
 * it. onMessage, onError and onDeletedMessages return at once while CalrerenCore is not
 * initialized.
 */
package com.calreren.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.calreren.sdk.infra.AudioPlayer;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public class JGOPushIntentService extends GCMBaseIntentService
{
    /**
     * Shared by every message: the id for the next notification, cycling 0 to 9, so at most ten
     * stay posted and the eleventh replaces the first.
     */
    private static int notificationId = 0;

    static final String CHANNEL_ID = "jgo_push";

    public JGOPushIntentService()
    {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected final void onMessage(Context context,
                                   Intent intent)
    {
        // Pushes that arrive before the core is initialized are dropped, since every later step
        // goes through the core, report and settings singletons.
        if(!CalrerenCore.getInstance().isInitialized()) return;

        String message = intent.getStringExtra("message");
        // A push without message text, as judged by isNotEmpty, counts as silent and ends here
        // with nothing saved or shown.
        if(!StringUtils.isNotEmpty(message))
        {
            ReportManager.getInstance().logInfoSimple(LogCategory.PUSH, "Received a silent push, ignoring this push");
            return;
        }

        String sceneId = intent.getStringExtra("sceneId");
        String contentId = intent.getStringExtra("contentId");

        ReportManager.getInstance().logInfoSimple(LogCategory.PUSH, "Received a push: " + message);
        // In the foreground the message is handled in-app on the UI thread, and no notification is
        // posted.
        if(CalrerenCore.getInstance().isResumed())
        {
            CalrerenCore.getInstance().runOnUiThread(new PushMessageTask(this, sceneId, contentId, message));
        }
        else
        {
            // The scene and content ids are stored in AppSettings only on this path, where no
            // in-app task receives them.
            AppSettings.getInstance().setPushScene(sceneId, contentId);
            if(!StringUtils.isNotEmpty(message)) return;
            String sound = intent.getStringExtra("sound");

            String title;
            // The title comes from titleResId, then from fallbackTitleResId if that lookup throws,
            // then an empty string, so a missing resource never stops the notification.
            try
            {
                title = Helpers.string(StringIds.titleResId);
            }
            catch (Exception e)
            {
                try
                {
                    title = Helpers.string(StringIds.fallbackTitleResId);
                }
                catch (Exception e2)
                {
                    title = "";
                }
            }

            Intent notificationIntent = new Intent(context, JGOMainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP brings an existing JGOMainActivity to the front instead of
            // stacking a new one on top.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 means every notification shares one PendingIntent; it is immutable,
            // as targets from API 31 on require a mutability flag.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                    context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // From API 26 on a notification shows only in a channel.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // The channel name falls back to the channel id when the title is empty; creating
                // the same channel id again on later pushes does not add a second channel.
                notificationManager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, StringUtils.isNotEmpty(title) ? title : CHANNEL_ID,
                        NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            }
            else
            {
                builder = new Notification.Builder(context);
            }
            builder
                    .setAutoCancel(true)
                    .setContentIntent(pendingNotificationIntent)
                    .setContentText(message)
                    .setContentTitle(title)
                    .setSmallIcon(MipmapIds.pushIcon);

            Notification notification = builder.build();

            // if playAsset fails, use the default sound and lights
            boolean playResult = AudioPlayer.getInstance().playAsset(sound);
            // Plain assignment replaces any flags the builder set, leaving auto-cancel as the only
            // flag.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Default sound and lights are added only when the bundled sound asset could not be
            // played.
            if(!playResult)
            {
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            }

            notificationManager.notify(notificationId, notification);
            // Example: after posting id 9 the counter reaches 10 and wraps back to 0.
            if(++notificationId == 10)
            {
                notificationId = 0;
            }
        }
    }

    @Override
    protected final boolean onRecoverableError(Context context,
                                               String errorId)
    {
        // Leaves the retry decision to the base service.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected final void onDeletedMessages(int total)
    {
        if(!CalrerenCore.getInstance().isInitialized()) return;
		ReportManager.getInstance().logError(LogCategory.PUSH, "Received deleted messages notification: " + total);
    }

    @Override
    public final void onError(String errorId)
    {
        if(!CalrerenCore.getInstance().isInitialized()) return;
		ReportManager.getInstance().logError(LogCategory.PUSH, "Received error: " + errorId);
        // Only these two error ids clear the stored token; any other error is just logged.
        if(Helpers.textEquals(errorId,
                    "PHONE_REGISTRATION_ERROR",
                    false)
            ||
           Helpers.textEquals(errorId,
                    "ACCOUNT_MISSING",
                    false)
                )
        {
            AppSettings.getInstance().setPushToken(null);
        }
    }

    @Override
    protected final void onRegistered(String registrationId)
    {
        // The token is stored only when the core is initialized, but the registered-on-server flag
        // below is set either way.
        if(CalrerenCore.getInstance().isInitialized())
        {
            ReportManager.getInstance().logInfoSimple(LogCategory.PUSH, "onRegistered()");
            AppSettings.getInstance().setPushToken(registrationId);
        }
        GCMRegistrar.setRegisteredOnServer(
                JGOPushIntentService.this,
                true);
    }

    @Override
    protected final void onUnregistered()
    {
        if(CalrerenCore.getInstance().isInitialized())
        {
            ReportManager.getInstance().logInfoSimple(LogCategory.PUSH, "onUnregistered()");
        }
    }
}
