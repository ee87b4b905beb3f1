/*
 * Runs after JGOWebView.release posts it with a 100 ms delay, destroying the web view and then its
 * content binding.
 */
package com.calreren.sdk.ui.view;

final class WebViewDestroyTask implements Runnable
{
	private JGOWebView webView;

	WebViewDestroyTask(JGOWebView webView)
	{
		this.webView = webView;
	}

	@Override
	public final void run()
	{
		webView.destroy();
		if (webView.content != null)
		{
			webView.content.destroy();
			webView.content = null;
		}
	}
}
