/*
 * Acts on the target picked in the share dialog, found by its index into AppLifecycle's target
 * list; each branch first logs the stored share summary to the report log and to analytics.
 * Facebook builds link content and hands it to a FacebookShareRunnable, Twitter starts a
 * TwitterShareTask, email and SMS start a send intent, and every other index is a cancel. Email,
 * SMS and cancel finish the queued action here; Facebook and Twitter do not.
 */
package com.calreren.sdk.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.facebook.share.model.ShareLinkContent;
import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.AnalyticsTracker;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.VariableStore;

final class ShareDialogClickListener implements DialogInterface.OnClickListener
{
    private ShareDialogRunnable shareRequest;

    ShareDialogClickListener(ShareDialogRunnable shareDialogRunnable)
    {
        this.shareRequest = shareDialogRunnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Both come from the runnable that built the dialog, so they hold the values from the
        // openShareDialog call that opened it.
        AppLifecycle appLifecycle = shareRequest.owner;
        ShareAction shareContent = shareRequest.shareContent;

        if (which == 0)
        {
            // Facebook share
            String shareDetails = appLifecycle.buildMessage();
            ReportManager.getInstance().logInfoSimple(LogCategory.SHARE_FACEBOOK, shareDetails);
            AnalyticsTracker.getInstance().sendEvent("Social Media", LogCategory.SHARE_FACEBOOK, shareDetails);

            // Get the title and URLs
            String title = shareContent.getTitle();
            String description = shareContent.getSubject();
            // In this branch the action's text field carries the image URL, as it also does for
            // Twitter.
            String imageUrl = shareContent.getText();
            String link = shareContent.getUrl();

            // Resolve the URLs
            imageUrl = VariableStore.resolveUrl(imageUrl);
            link = VariableStore.resolveUrl(link);

            // If link is empty, then default back to the app name
            String appName = AccountManager.getInstance().getCurrentConfig().getAppName();

            // When both the link and the app name are empty, the content URL becomes an empty Uri.
            if (!StringUtils.isNotEmpty(link))
            {
                link = StringUtils.isNotEmpty(appName) ? appName : "";
            }

            Uri shareLink = Uri.parse(link);

            // An empty title or description becomes an empty string. An empty image URL leaves the
            // image unset (null) instead of being parsed.
            ShareLinkContent shareContentBuilder = new ShareLinkContent.Builder()
                    .setContentTitle(StringUtils.isNotEmpty(title) ? title : "")
                    .setContentUrl(shareLink)
                    .setContentDescription(StringUtils.isNotEmpty(description) ? description : "")
                    .setImageUrl(StringUtils.isNotEmpty(imageUrl) ? Uri.parse(imageUrl) : null)
                    .build();

            // Fire the request to share on Facebook
            CalrerenCore.getInstance().runOnUiThread(new FacebookShareRunnable(appLifecycle, shareContent, shareContentBuilder));
        }
        else if (which == 1)
        {
            // Twitter share
            String shareDetails = appLifecycle.buildMessage();
            ReportManager.getInstance().logInfoSimple(LogCategory.SHARE_TWITTER, shareDetails);
            AnalyticsTracker.getInstance().sendEvent("Social Media", LogCategory.SHARE_TWITTER, shareDetails);

            TwitterManager twitterManager = TwitterManager.getInstance();

            // Share to Twitter
            TwitterShareTask task = new TwitterShareTask(twitterManager, shareContent);
            // The action is not finished here. The task either shows a confirmation or, with no
            // saved tokens, starts a login; if that login fails, cancelAuth finishes the action.
            task.execute();
        }
        else if (which == 2)
        {
            // Email share
            String shareDetails = appLifecycle.buildMessage();
            ReportManager.getInstance().logInfoSimple(LogCategory.SHARE_EMAIL, shareDetails);
            AnalyticsTracker.getInstance().sendEvent("Social Media", LogCategory.SHARE_EMAIL, shareDetails);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            String shareSubject = shareContent.getTitle();

            if (StringUtils.isNotEmpty(shareSubject))
            {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            }

            // Build the shared string
            StringBuilder sharedString = new StringBuilder();

            String shareBody = shareContent.getSubject();

            if (StringUtils.isNotEmpty(shareBody))
            {
                // From API 24 (N) the fromHtml form that takes a mode is used, and earlier
                // releases only have the one-argument form. Either way the tags are dropped, so
                // "<b>Hi</b>" becomes "Hi" before the newline is added.
                if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.N))
                {
                    shareBody = Html.fromHtml(shareBody, Html.FROM_HTML_MODE_LEGACY).toString();
                }
                else
                {

                    //noinspection deprecation
                    shareBody = Html.fromHtml(shareBody).toString();
                }

                sharedString
                        .append(shareBody)
                        .append('\n');
            }

            // Get the URL string of the scene
            String sceneUrl = VariableStore.sceneUrl(NavigationStack.getInstance().peek().getFirst());

            if (StringUtils.isNotEmpty(sceneUrl))
            {
                sharedString
                        .append(sceneUrl)
                        .append("?share_email");
            }

            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedString.toString());

            CalrerenCore.getInstance().startActivity(sendIntent);
            // The action is finished right after the email app is started, without waiting for the
            // user to send.
            ActionQueue.getInstance().finishAction(shareContent);
        }
        else if (which == 3)
        {
            // SMS share
            String shareDetails = appLifecycle.buildMessage();
            ReportManager.getInstance().logInfoSimple(LogCategory.SHARE_SMS, shareDetails);
            AnalyticsTracker.getInstance().sendEvent("Social Media", LogCategory.SHARE_SMS, shareDetails);

            // Only allow SMS if device supports SMS natively
            Context context = CalrerenCore.getInstance().getActivity().getBaseContext();
            PackageManager pm = context.getPackageManager();

            // Devices without telephony get no SMS screen, but the action is still finished below.
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            {
                String title = shareContent.getTitle();
                String description = shareContent.getSubject();
                StringBuilder message = new StringBuilder();

                // A null title also drops its separator: title "A" and description "B" give "A;B",
                // while a null title gives just "B".
                if (title != null)
                {
                    message.append(title).append(';');
                }

                if (description != null)
                {
                    message.append(description);
                }

                try
                {
                    // The "smsto:" URI names no recipient, so no number is filled in.
                    Uri uri = Uri.parse("smsto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

                    if (StringUtils.isNotEmpty(message.toString()))
                    {
                        intent.putExtra("sms_body", message.toString());
                    }

                    CalrerenCore.getInstance().startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // This happens when no app can handle the SMS intent; the error is logged and
                    // the action is still finished below.
                    ReportManager.getInstance().logError(LogCategory.SMS, e.getMessage());
                }
            }

            ActionQueue.getInstance().finishAction(shareContent);
        }
        else
        {
            // Cancel
            ActionQueue.getInstance().finishAction(shareContent);
        }
    }
}
