/*
 * Mirrors page loading progress on the core activity: each progress step below 100 shows a message
 * with no text, and reaching 100 hides progress if the activity is idle.
 */
package com.calreren.sdk.ui.view;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calreren.sdk.infra.CalrerenCore;

public final class ProgressChromeClient extends WebChromeClient
{

    protected ProgressChromeClient()
    {
        super();
    }
    
    @Override
    public final void onProgressChanged (WebView view, int newProgress)
    {
        // Called repeatedly during a load, so the show call repeats once for every step below 100.
        if (newProgress < 100)
        {
            CalrerenCore.getInstance().getActivity().showMessageOnUi((String) null);
        }
        else
        {
            CalrerenCore.getInstance().getActivity().hideProgressIfIdle();
        }
    }
    
}
