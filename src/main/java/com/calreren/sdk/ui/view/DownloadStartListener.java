/*
 * Hands web view downloads to another app by starting an ACTION_VIEW intent for the URL from the
 * core activity.
 */
package com.calreren.sdk.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.calreren.sdk.infra.CalrerenCore;

final class DownloadStartListener implements DownloadListener
{
	DownloadStartListener(WebViewSetupTask webViewSetupTask) {}

	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength)
	{
		try
		{
			// When no installed app can open the URL, ActivityNotFoundException is caught and
			// nothing happens, so the download is quietly dropped.
			CalrerenCore.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (ActivityNotFoundException e)
		{
			// Do nothing.
		}
	}
}
