/*
 * Finishes a Twitter login in the background. It exchanges the stored request token and the
 * returned oauth_verifier for an access token and saves the token pair in the account's Twitter
 * preferences. On success it resumes the share that was waiting on the login.
 */
package com.calreren.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.infra.CalrerenCore;

import twitter4j.auth.AccessToken;

final class TwitterAccessTokenTask extends AsyncTask
{
    private TwitterManager manager;
    private Intent intent;

    TwitterAccessTokenTask(TwitterManager mManager, Intent data)
    {
        this.manager = mManager;
        this.intent = data;
    }

    private Void saveAccessToken()
    {
        try
        {
            // A missing extras bundle, a missing verifier or a failed exchange all land in the
            // catch, which cancels the pending share through cancelAuth.
            String oauthVerifier = intent.getExtras().getString("oauth_verifier");
            AccessToken accessToken = manager.twitter.getOAuthAccessToken(manager.requestToken, oauthVerifier);
            SharedPreferences.Editor editor = CalrerenCore.getInstance().getActivity().getSharedPreferences(
                    AccountManager.getInstance().getCurrentConfig().getTwitterPackage(),
                    Context.MODE_PRIVATE
            ).edit();
            editor.putString("access_token", accessToken.getToken());
            editor.putString("access_token_secret", accessToken.getTokenSecret());
            // apply writes to disk later, but the in-memory preferences already hold the tokens,
            // so the resumed share reads them at once.
            editor.apply();

            // Destroy the Twitter manager
            manager.twitter = null;
        }
        catch (Exception ignored)
        {
            // The client stays non-null on failure, so onPostExecute does not resume the share.
            manager.cancelAuth();
        }

        return null;
    }

    @Override
    protected final Object doInBackground(Object[] dont_care)
    {
        return saveAccessToken();
    }

    @Override
    protected final void onPostExecute(Object dont_care)
    {
        // The client is dropped only once the tokens are stored; the share that waited on login
        // then goes on with them.
        if (manager.twitter == null && manager.pendingShare != null)
        {
            new TwitterShareTask(manager, manager.pendingShare).execute();
        }
    }
}
