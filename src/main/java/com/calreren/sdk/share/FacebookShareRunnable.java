/*
 * Shows the Facebook share dialog for link content built by ShareDialogClickListener. It registers
 * a FacebookShareCallback on the activity's CallbackManager, so the dialog's outcome finishes the
 * queued action.
 */
package com.calreren.sdk.share;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

final class FacebookShareRunnable implements Runnable
{
    final ShareAction shareContent;
    private ShareLinkContent linkContent;

    FacebookShareRunnable(AppLifecycle appLifecycle,
                          ShareAction shareContent,
                          ShareLinkContent shareLinkContent)
    {
        this.shareContent = shareContent;
        this.linkContent = shareLinkContent;
    }

    @Override
    public final void run()
    {
        final JGOMainActivity activity = CalrerenCore.getInstance().getActivity();

        // Without an activity no dialog can be shown, so the action is finished at once rather
        // than left pending in the queue.
        if (activity == null)
        {
            ActionQueue.getInstance().finishAction(shareContent);
            return;
        }

        final ShareDialog shareDialog = new ShareDialog(activity);
        // Results reach the callback when this manager's onActivityResult is called with the
        // dialog's result.
        final CallbackManager callbackManager = activity.getCallbackManager();

        shareDialog.registerCallback(callbackManager,
                new FacebookShareCallback(this));

        ShareDialog.show(activity, linkContent);
    }
}
