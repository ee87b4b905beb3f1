/*
 * Prepares a tweet in the background and asks the user to confirm it when a login exists. With a
 * saved token pair it reuses or builds the client, composes up to 140 characters from the title
 * and subject, and opens the image URL into TwitterManager. onPostExecute then shows a
 * Tweet/Cancel dialog. Without saved tokens it parks the action in pendingShare and starts the
 * login activity.
 */
package com.calreren.sdk.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;

import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.config.AccountConfig;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.ui.activity.JGOTwitterLoginActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

final class TwitterShareTask extends AsyncTask
{
    final TwitterManager manager;
    ShareAction shareContent;
    String tweetText;
    private boolean loggedIn;

    TwitterShareTask(TwitterManager twitterManager, ShareAction shareAction)
    {
        this.manager = twitterManager;
        this.shareContent = shareAction;
    }

    private Void postTweet()
    {
        tweetText = "";
        // Cleared at the start of every run; only the login branch below sets it again, and
        // TwitterAccessTokenTask checks it before resuming.
        manager.pendingShare = null;

        AccountConfig account = AccountManager.getInstance().getCurrentConfig();
        // The tokens live in preferences named by the account's Twitter package, which is the same
        // file TwitterAccessTokenTask writes.
        SharedPreferences savedSession = CalrerenCore.getInstance().getActivity().getSharedPreferences
                (account.getTwitterPackage(), Context.MODE_PRIVATE);

        String accessToken = savedSession.getString("access_token", null);
        String tokenSecret = savedSession.getString("access_token_secret", null);

        if (accessToken != null && tokenSecret != null)
        {
            loggedIn = true;

            // An existing client is reused. After a login, TwitterAccessTokenTask nulls it, so a
            // new one is built here with the newly saved access tokens rather than the
            // consumer-only client used for the request token.
            if (manager.twitter == null)
            {
                // Store the manager and access stuff
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(account.getTwitterConsumerKey());
                builder.setOAuthConsumerSecret(account.getTwitterConsumerSecret());
                builder.setOAuthAccessToken(accessToken);
                builder.setOAuthAccessTokenSecret(tokenSecret);
                Configuration configuration = builder.build();
                manager.twitter = new TwitterFactory(configuration).getInstance();
            }

            if (shareContent != null)
            {
                // Get the image URL
                String imageUrl = shareContent.getText();
                manager.hasImage = StringUtils.isNotEmpty(imageUrl);

                // Check for title
                StringBuilder sb = new StringBuilder();
                String str = shareContent.getTitle();
                if (StringUtils.isNotEmpty(str))
                {
                    sb.append(str).append('\n');
                }

                // Get character left for tweet
                int charactersRemaining = 140;

                // Check for description
                if (sb.length() <= charactersRemaining)
                {
                    // There's still room for the description
                    str = shareContent.getSubject();

                    if (StringUtils.isNotEmpty(str))
                    {
                        // Check if there is space for the description and line separator
                        if ((str.length() + sb.length() + 1) <= charactersRemaining)
                        {
                            str = Html.fromHtml(str).toString();
                            sb.append(str).append('\n');
                        }
                    }
                }

                // Trim the text to the remaining length
                int lengthRemaining = charactersRemaining - "".length();
                // A long title is the usual case here, since the subject joins only when it fits.
                // A 150-character title gives 151 characters, which are cut to the first 140; that
                // also drops its newline.
                if (sb.length() > lengthRemaining)
                {
                    tweetText = sb.substring(0, lengthRemaining);
                }
                else
                {
                    tweetText = sb.toString();
                }

                tweetText = "" + tweetText;

                try
                {
                    // Open a connection to the image URL
                    URL url = new URL(shareContent.getText());
                    // Rebuilding through the multi-argument URI constructor quotes characters a
                    // URL may not contain, such as spaces in the path, before the connection is
                    // opened.
                    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                    url = uri.toURL();
                    HttpURLConnection imageUrlConnection = (HttpURLConnection) url.openConnection();
                    imageUrlConnection.connect();

                    // Save the image stream
                    manager.imageStream = imageUrlConnection.getInputStream();
                    manager.hasImage = true;
                }
                catch (IOException | URISyntaxException e)
                {
                    // A null or malformed image URL fails in the URL constructor with
                    // MalformedURLException, which is an IOException, so an action without an
                    // image ends here with no stream.
                    manager.hasImage = false;
                    manager.imageStream = null;
                }
            }

        }
        else
        {
            loggedIn = false;

            // Kept for TwitterAccessTokenTask, whose onPostExecute starts a new task with it once
            // the tokens are stored.
            manager.pendingShare = shareContent;

            AccountConfig account1 = AccountManager.getInstance().getCurrentConfig();

            // Re-initialize Twitter configuration
            ConfigurationBuilder builder1 = new ConfigurationBuilder();
            builder1.setOAuthConsumerKey(account1.getTwitterConsumerKey());
            builder1.setOAuthConsumerSecret(account1.getTwitterConsumerSecret());

            Configuration configuration = builder1.build();
            // This client carries only the consumer key and secret, which is enough to ask for a
            // request token.
            manager.twitter = new TwitterFactory(configuration).getInstance();

            //request setup
            manager.twitter.setOAuthAccessToken(null);

            try
            {
                // A network call, which is why this runs in doInBackground. On failure no login is
                // shown and the pending share is cancelled through cancelAuth.
                manager.requestToken = manager.twitter.getOAuthRequestToken(account1.getOauthUrl());

                Intent intent = new Intent(CalrerenCore.getInstance().getActivity(), JGOTwitterLoginActivity.class);
                intent.putExtra("auth_url", manager.requestToken.getAuthorizationURL());
                // The login page URL travels in the auth_url extra, and the request token stays in
                // TwitterManager for the later exchange.
                CalrerenCore.getInstance().startActivityForResult(intent, 352);
            }
            catch (Exception ignored)
            {
                manager.cancelAuth();
            }
        }

        return null;
    }

    @Override
    protected final Object doInBackground(Object[] dont_care)
    {
        return postTweet();
    }

    @Override
    protected final void onPostExecute(Object dont_care)
    {
        // Without a login no dialog is shown; the flow goes on only through the login activity and
        // TwitterAccessTokenTask.
        if (loggedIn)
        {
            // Construct a confirmation dialog to check for comment length and submission
            AlertDialog tweetConfirm = new AlertDialog.Builder(CalrerenCore.getInstance().getActivity()).create();
            tweetConfirm.setMessage(tweetText);
            tweetConfirm.setButton(DialogInterface.BUTTON_POSITIVE, "Tweet", new TweetClickListener(this));
            tweetConfirm.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogClickListener(this));
            tweetConfirm.show();
        }
    }
}
