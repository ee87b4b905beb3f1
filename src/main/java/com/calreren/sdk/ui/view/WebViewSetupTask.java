/*
 * Attaches the progress and page clients and a download handler to a JGOWebView; JGOWebView.load
 * posts this to the UI thread, and release later clears both clients.
 */
package com.calreren.sdk.ui.view;

final class WebViewSetupTask implements Runnable
{
	private JGOWebView webView;

	WebViewSetupTask(JGOWebView webView)
	{
		this.webView = webView;
	}

	@Override
	public final void run()
	{
		final ProgressChromeClient wcc = new ProgressChromeClient();
		webView.setWebChromeClient(wcc);
		
		final CalrerenWebViewClient client = new CalrerenWebViewClient();
		webView.setWebViewClient(client);
		
		webView.setDownloadListener(new DownloadStartListener(this));
	}
}
