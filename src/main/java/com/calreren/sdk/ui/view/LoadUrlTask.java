/*
 * Loads a URL into a JGOWebView as a Runnable, which JGOWebView.loadContent posts to the UI
 * thread.
 */
package com.calreren.sdk.ui.view;

import android.text.TextUtils;

final class LoadUrlTask implements Runnable
{
	private JGOWebView webView;
	private String url;

	LoadUrlTask(JGOWebView webView, String url)
	{
		this.webView = webView;
		this.url = url;
	}

	@Override
	public final void run()
	{
		// Only URLs ending in lower-case .pdf match, so ".PDF" loads directly; a match is shown in
		// an iframe through the Google Docs viewer, with the URL HTML-encoded for the attribute.
		if (this.url.endsWith(".pdf"))
		{
			String data = "<iframe src='http://docs.google.com/gview?embedded=true&url=" + TextUtils.htmlEncode(this.url) + "' width='100%' height='100%' style='border: none;'></iframe>";
			this.webView.getSettings().setAllowFileAccess(true);
			this.webView.loadData(data, "text/html", "UTF-8");
		}
		else 
		{
			this.webView.loadUrl(this.url);
		}
	}
}
