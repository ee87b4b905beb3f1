/*
 * Holds the share state. openShareDialog stores the action's title, subject and URL and posts a
 * ShareDialogRunnable to the UI thread, which shows the targets from targetAdapter. The click
 * handler reads the stored values back through buildMessage. loginToFacebook runs a
 * FacebookLoginRunnable on the activity's UI thread.
 */
package com.calreren.sdk.share;

import android.widget.ListAdapter;

import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public class AppLifecycle
{
    @SuppressWarnings("unused")
    private static final String TAG = AppLifecycle.class.getSimpleName();

    private static AppLifecycle instance = null;
    private String title, description, link;
    /**
     * The order here fixes the indices the click listener tests: 0 Facebook, 1 Twitter, 2 Email, 3
     * SMS, 4 Cancel.
     */
    private final ShareTarget[] shareTargets = new ShareTarget[]{
            new ShareTarget("Facebook", -1),
            new ShareTarget("Twitter", -1),
            new ShareTarget("Email", -1),
            new ShareTarget("SMS Text Message", -1),
            new ShareTarget("Cancel", -1)
    };

    /**
     * Created together with the singleton, so it keeps the activity that is current at the first
     * getInstance call as its context.
     */
    ListAdapter targetAdapter = new ShareTargetAdapter(this,
            CalrerenCore.getInstance().getActivity(),
            android.R.layout.select_dialog_item,
            android.R.id.text1,
            shareTargets);

    public static AppLifecycle getInstance()
    {
        if (AppLifecycle.instance == null)
        {
            synchronized (AppLifecycle.class)
            {
                AppLifecycle.instance = new AppLifecycle();
            }
        }

        return AppLifecycle.instance;
    }

    private AppLifecycle()
    {

    }

    public final void openShareDialog(ShareAction shareContent)
    {
        title = shareContent.getTitle();
        description = shareContent.getSubject();
        shareContent.getText();
        link = shareContent.getUrl();

        ShareDialogRunnable runnable = new ShareDialogRunnable(this, shareContent);
        CalrerenCore.getInstance().runOnUiThread(runnable);
    }

    public final void loginToFacebook()
    {
        JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
        activity.runOnUiThread(new FacebookLoginRunnable(this));
    }

    /**
     * Joins title, description and link with semicolons and treats nulls as empty: title "T", no
     * description and link "L" give "T;;L".
     */
    final String buildMessage()
    {
        StringBuilder message = new StringBuilder();

        message.append(title != null ? title : "").append(';');
        message.append(description != null ? description : "").append(';');
        message.append(link != null ? link : "");

        return message.toString();
    }
}
