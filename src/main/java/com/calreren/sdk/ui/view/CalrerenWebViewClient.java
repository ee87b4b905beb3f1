/*
 * Intercepts navigation inside the SDK's web views: back URLs and calreren: URLs become queued
 * actions or data injections instead of page loads, and every other URL is left to the WebView.
 * shouldOverrideUrlLoading checks the back forms first and hands anything else to
 * handleCalrerenUrl.
 */
package com.calreren.sdk.ui.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.style.CompositeKey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public final class CalrerenWebViewClient extends WebViewClient {
	
    /**
     * Protected on a final class, so instances can only be made from this package.
     */
    protected CalrerenWebViewClient() {
    }
	
	/**
	 * Returns true for any URL whose scheme matches calreren: case-insensitively, even when no
	 * action follows, so the WebView never tries to load it.
	 */
	private static boolean handleCalrerenUrl(WebView view, String url) {
		boolean calrerenUrl = false;
		if (StringUtils.isNotEmpty(url) && url.toLowerCase().startsWith("calreren:")) {
			calrerenUrl = true;
			String actionString = url.substring("calreren:".length());
			// Example: calreren:getCalrerenData:user passes the key user to buildDataScript and
			// runs the resulting script in the page.
			if (actionString.startsWith("getCalrerenData:")) {
				String dataKey = actionString.substring("getCalrerenData:".length());
				String script = CalrerenCore.getInstance().buildDataScript(dataKey);
				view.loadUrl("javascript:"+script);
			}
			else {
				if (actionString.startsWith("?")) {
					actionString = actionString.substring(1);
				}
				HashMap<String, String> params = StringUtils.parseKeyValuePairs(actionString, "&", "=", true);
				String encodedReport = params.get("report");
				if (StringUtils.isNotEmpty(encodedReport)) {
					try {
						String decodedReport = URLDecoder.decode(encodedReport, "UTF-8");
						// Expects the view to be a JGOWebView; the report is logged together with
						// that view's property.
						JGOWebView webView = (JGOWebView) view;
						ReportManager.getInstance().logWebviewReport(decodedReport, webView.getProperty());
					} 
					catch (UnsupportedEncodingException e) {
					}
				}
				// Both the camel-case and lowercase key spellings are accepted; navigation happens
				// only when a scene id is present, and the content id is optional. Example:
				// ?sceneId=Home%20Page&contentId=42 navigates to Home Page with content 42.
				String sceneID = params.get("sceneId");
				if (sceneID == null) {
					sceneID = params.get("sceneid");
				}
				String contentID = params.get("contentId");
				if (contentID == null) {
					contentID = params.get("contentid");
				}
				if (StringUtils.isNotEmpty(sceneID)) {
					try {
						sceneID = URLDecoder.decode(sceneID, "UTF-8");
						if (contentID != null) {
							contentID = URLDecoder.decode(contentID, "UTF-8");
						}
						NavigateAction action = NavigateAction.create(1, 18, NavigationStack.getInstance().peek(), CompositeKey.of(sceneID, contentID), 0, null);
						ActionQueue.getInstance().submit(action);
					} 
					catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
		return calrerenUrl;
	}
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		if (StringUtils.isNotEmpty(url)) {
			boolean calrerenUrl = true;
			// Exact case-insensitive matches only; back with a longer path or a query falls
			// through to handleCalrerenUrl.
			if (url.equalsIgnoreCase("back") || 
				url.equalsIgnoreCase("http://back") || 
				url.equalsIgnoreCase("http://back/") || 
				url.equalsIgnoreCase("https://back") || 
				url.equalsIgnoreCase("https://back/")) {
				ActionQueue.getInstance().submit(NavigateAction.create(5, 18, null, null, 0, null));
			} 
			else {
				calrerenUrl = false;
			}
			if (calrerenUrl) {
				handled = true;
			} 
			else if (handleCalrerenUrl(view, url)) {
				handled = true;
			}
		}
		return handled;
	}
}
