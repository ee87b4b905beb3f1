/*
 * Builds and shows the "Share to" list dialog on the thread it runs on, which openShareDialog
 * makes the UI thread. Picking a row hands this runnable to a ShareDialogClickListener, which
 * reads owner and shareContent from it.
 */
package com.calreren.sdk.share;

import android.app.AlertDialog;

import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.infra.CalrerenCore;

final class ShareDialogRunnable implements Runnable
{
    final AppLifecycle owner;
    final ShareAction shareContent;

    ShareDialogRunnable(AppLifecycle appLifecycle, ShareAction shareContent)
    {
        this.owner = appLifecycle;
        this.shareContent = shareContent;
    }

    @Override
    public final void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(CalrerenCore.getInstance().getActivity());
        builder.setTitle("Share to");
        builder.setAdapter(owner.targetAdapter, new ShareDialogClickListener(this));
        builder.show();
    }
}
