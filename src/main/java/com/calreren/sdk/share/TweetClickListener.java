/*
 * Answers the Tweet button of TwitterShareTask's confirmation dialog by starting a ShareThread. It
 * passes this listener, whose task field holds that TwitterShareTask.
 */
package com.calreren.sdk.share;

import android.content.DialogInterface;

final class TweetClickListener implements DialogInterface.OnClickListener
{
    final TwitterShareTask task;

    TweetClickListener(TwitterShareTask twitterShareTask)
    {
        this.task = twitterShareTask;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        // Do the POST in a background thread
        ShareThread share = new ShareThread(this);
        share.start();
    }
}
