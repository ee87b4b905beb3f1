/*
 * Shared Twitter state for the share flow. TwitterShareTask builds the client and the request
 * token and parks the share that is waiting for login in pendingShare. TwitterAccessTokenTask
 * stores the tokens and resumes that share. hasImage and imageStream hold the result of fetching
 * the image URL.
 */
package com.calreren.sdk.share;

import android.content.Intent;

import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.infra.ActionQueue;

import java.io.InputStream;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

public class TwitterManager
{
    Twitter twitter;
    RequestToken requestToken;
    ShareAction pendingShare;
    boolean hasImage;
    InputStream imageStream;

    private static TwitterManager instance;

    @SuppressWarnings("unused")
    private static final String TAG = TwitterManager.class.getSimpleName();

    public static TwitterManager getInstance()
    {
        if (instance == null)
        {
            synchronized (TwitterManager.class)
            {
                instance = new TwitterManager();
            }
        }

        return instance;
    }

    private TwitterManager()
    {
        pendingShare = null;
        hasImage = false;
        imageStream = null;
    }

    /**
     * Expects the login result intent that carries the oauth_verifier extra; the token exchange
     * runs in a background task.
     */
    public final void onOAuthCallback(Intent intent)
    {
        // Returned from the Twitter login (store access token)
        TwitterAccessTokenTask twitterAccessTokenTask = new TwitterAccessTokenTask(this, intent);
        twitterAccessTokenTask.execute();
    }

    public final void cancelAuth()
    {
        // Twitter login has been cancelled; finish the pending share.
        ActionQueue.getInstance().finishAction(pendingShare);
    }
}
