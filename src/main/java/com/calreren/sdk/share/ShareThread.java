package com.calreren.sdk.share;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.StringUtils;

import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Runs one share request off the calling thread; the request's action is finished on every path,
 * success or failure.
 */
final class ShareThread extends Thread
{

    private ShareRequestHolder holder;

    ShareThread(ShareRequestHolder requestHolder)
    {
        super();
        holder = requestHolder;
    }

    @Override
    public final void run()
    {
        // With a pending image the text goes out as an image upload, otherwise as a plain status update
        if (holder.request.state.imagePending)
        {
            try
            {
                ImageUploadFactory imageuploadfactory = new ImageUploadFactory(holder.request.state.twitter.getConfiguration());
                imageuploadfactory.getInstance(MediaProvider.TWITTER).upload(holder.request.text, holder.request.state.image, holder.request.text);
                // Clearing the image only after a successful upload means a failed upload leaves
                // it pending for a later attempt.
                holder.request.state.image = null;
                holder.request.state.imagePending = false;
            }
            catch (Exception exception)
            {
                // Failures are swallowed; the finally block still finishes the action so the queue
                // is not left waiting.
                return;
            }
            finally
            {
                ActionQueue.getInstance();
                ActionQueue.finishAction(holder.request.action);
            }
        } else
        {
            try
            {
                // Empty text sends no status, but the action is still finished.
                if (StringUtils.isNotEmpty(holder.request.text))
                {
                    holder.request.state.twitter.updateStatus(holder.request.text);
                }
            }
            catch (Exception exception1)
            {
                return;
            }
            finally
            {
                ActionQueue.getInstance();
                ActionQueue.finishAction(holder.request.action);
            }
        }
    }
}
