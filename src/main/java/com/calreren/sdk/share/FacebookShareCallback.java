/*
 * Ends the queued share action on each Facebook share outcome, so success, cancel and error alike
 * let the ActionQueue move on. The action is read from the FacebookShareRunnable that registered
 * this callback.
 */
package com.calreren.sdk.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.calreren.sdk.infra.ActionQueue;

final class FacebookShareCallback implements FacebookCallback
{
    private FacebookShareRunnable facebookShare;

    FacebookShareCallback(FacebookShareRunnable facebookShareRunnable)
    {
        this.facebookShare = facebookShareRunnable;
    }

    @Override
    public final void onCancel()
    {
        ActionQueue.getInstance().finishAction(facebookShare.shareContent);
    }

    @Override
    public final void onError(FacebookException e)
    {
        ActionQueue.getInstance().finishAction(facebookShare.shareContent);
    }

    @Override
    public final void onSuccess(Object o)
    {
        ActionQueue.getInstance().finishAction(facebookShare.shareContent);
    }
}
