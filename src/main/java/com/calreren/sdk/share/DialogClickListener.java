/*
 * Dialog listener that, whichever button is pressed, tells ActionQueue that the share action for
 * the owning TwitterShareTask's content is finished.
 */
package com.calreren.sdk.share;

import android.content.DialogInterface;

import com.calreren.sdk.infra.ActionQueue;

final class DialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    DialogClickListener(TwitterShareTask request)
    {
        parent = request;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        ActionQueue.getInstance();
        ActionQueue.finishAction(parent.shareContent);
    }

    private TwitterShareTask parent;
}
