/*
 * Background thread that posts a tweet for its TweetClickListener's task. If the manager holds an
 * image, the image stream is uploaded through twitter4j's image upload with the tweet text;
 * otherwise the text is sent as a status update. Each branch's finally block reports the share
 * action finished to ActionQueue, even when the call throws and run returns early.
 */
package com.calreren.sdk.share;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.StringUtils;

import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

final class ShareThread extends Thread
{

    private TweetClickListener holder;

    ShareThread(TweetClickListener requestHolder)
    {
        super();
        holder = requestHolder;
    }

    @Override
    public final void run()
    {
        // With a pending image the text goes out as an image upload, otherwise as a plain status update
        if (holder.task.manager.hasImage)
        {
            try
            {
                ImageUploadFactory imageuploadfactory = new ImageUploadFactory(holder.task.manager.twitter.getConfiguration());
                imageuploadfactory.getInstance(MediaProvider.TWITTER).upload(holder.task.tweetText, holder.task.manager.imageStream, holder.task.tweetText);
                // The image state is cleared only after a successful upload, so a failed upload
                // keeps hasImage set for the next share.
                holder.task.manager.imageStream = null;
                holder.task.manager.hasImage = false;
            }
            catch (Exception exception)
            {
                return;
            }
            finally
            {
                ActionQueue.getInstance();
                ActionQueue.finishAction(holder.task.shareContent);
            }
        } else
        {
            try
            {
                // Empty text skips the status update, but the finally block still marks the action
                // finished.
                if (StringUtils.isNotEmpty(holder.task.tweetText))
                {
                    holder.task.manager.twitter.updateStatus(holder.task.tweetText);
                }
            }
            catch (Exception exception1)
            {
                return;
            }
            finally
            {
                ActionQueue.getInstance();
                ActionQueue.finishAction(holder.task.shareContent);
            }
        }
    }
}
