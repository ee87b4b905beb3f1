package com.calreren.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.UrlElement;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JGOWebView extends WebView implements ContentSource
{
	private static final String TAG = JGOWebView.class.getSimpleName();
	
	ViewBinding content;

	private String lastUrl;
	private long viewStartTime;
	private String property;
	private boolean destroyed;

	public JGOWebView(Context context)
	{
		super(context);
	}
	
	/**
	 * Rebuilds the query from its encoded form. It records property, and swaps the location value
	 * for the app's location string when one is set. Key order comes from the parsed map. On any
	 * parse error the input URL is returned unchanged.
	 */
	private String rewriteUrl(String actualUrl)
	{
		// http://my/server?param1=one&property=performance
		try
		{
			URL url = new URL(actualUrl);
			String query = url.getQuery();
			
			// Obtain the query value...
			if (StringUtils.isNotEmpty(query))
			{
				StringBuilder sb = new StringBuilder();
				
				Map<String, String> params = StringUtils.parseKeyValuePairs(query, "&", "=", false);
				boolean isFirst = true;
				for (Map.Entry<String, String> entry : params.entrySet())
				{
					String param = entry.getKey().toLowerCase();
					String value = entry.getValue();
					String temp;
					
					switch (param)
					{
						case "property":
							try
							{
								property = URLDecoder.decode(value, "UTF-8");
							}
							catch (IllegalArgumentException e)
							{
								property = value;
							}
							break;
						
						case "location":
							temp = AppSettings.getInstance().getLocationString();
							if (StringUtils.isNotEmpty(temp)) {
								value = temp;
							}
							break;
					}
					
					if (!isFirst)
						sb.append('&');

					sb.append(entry.getKey())
						.append('=')
						.append(value);
					isFirst = false;
				}
				
				query = sb.toString();
				try
				{
					// Parsing through URI checks that the rebuilt URL is well formed.
					String ref = url.getRef();
					actualUrl = new URI(url.getProtocol() + "://" + url.getAuthority() + url.getPath() + "?" + query
							+ (ref != null ? "#" + ref : "")).toURL().toString();
				}
				catch (URISyntaxException e)
				{
					// Do nothing.
				}
			}
		}
		catch (MalformedURLException e)
		{
			// Do nothing.
		}
		catch (UnsupportedEncodingException e)
		{
			// Do nothing.
		}
		return actualUrl;
	}
	
	@Override
	public final ViewBinding getContent()
	{
		return content;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public final void load(JGOMainActivity context, UrlElement model, ViewGroup parentView, FrameLayout.LayoutParams drawParams)
	{
		// Bind these together.
		content = new ViewBinding();
		content.bind(context, model, this, parentView, drawParams, true);

		// Enable JS, Just Enable it!
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		final JGOWebView t = this;

		// The clients and download listener are installed on the UI thread. loadContent posts its
		// load there too, so both run on that thread in order.
		CalrerenCore.getInstance().getActivity().runOnUiThread(new WebViewSetupTask(t));
		
		loadContent();
	}

	public final String getProperty()
	{
		// Falls back to the environment's property when no property came from a URL.
		if (!StringUtils.isNotEmpty(property))
		{
			property = CommonUtils.toStringValue(CalrerenCore.getInstance().settings.getEnvValue("property"));
		}
		return property;
	}
	
	/**
	 * Runs once. It reports view time, detaches the clients and blanks the page. destroy is
	 * delayed 100 ms so the blank load can start before the WebView is torn down.
	 */
	public final void release()
	{
		if (destroyed) return;
		destroyed = true;
		
		// Determine viewed URL time.
		reportViewTime();
		
		getSettings().setJavaScriptEnabled(false);
		setWebChromeClient(null);
		setWebViewClient(null);
		CalrerenCore.getInstance().getActivity().hideProgressIfIdle();
		removeAllViews();
		stopLoading();
				
		// Only care if on lower level.
		if (!CommonUtils.isSdkAtLeast(18))
		{
			clearView();
		}
		
		loadUrl("about:blank");
		
		Handler h = new Handler();
		h.postDelayed(new WebViewDestroyTask(this), 100);
	}

	public final void reportViewTime()
	{
		if (lastUrl != null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", lastUrl);
			// Duration is in seconds with two decimals, for example 1534 ms gives "1.53".
			params.put("duration", String.format(Locale.US, "%.2f", (System.currentTimeMillis()-viewStartTime)/1000.0f));
			ReportManager.getInstance().logInfoWithParams(LogCategory.WEBVIEW, "webview view time", params);
		}

		viewStartTime = System.currentTimeMillis();
	}

	public final void resetViewTimer()
	{
		viewStartTime = System.currentTimeMillis();
	}

	@SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
	public final void loadContent()
	{
		if (content == null || !content.isAttached()) return;

		// Fix up URI...
		UrlElement model = (UrlElement) content.model;
		String actualUrl = model.getIncludeUrl();
		String url;
		
		if (StringUtils.isNotEmpty(actualUrl))
		{
			actualUrl = actualUrl.trim();
			
			// Check if URL is relative and needs a base prefix.
			if (!actualUrl.startsWith("http://") && !actualUrl.startsWith("https://"))
			{
				// Relative paths get the base URL with exactly one slash in between, so "a" and
				// "/a" give the same result.
				actualUrl = String.format(Locale.US, "%s%s%s", 
						VariableStore.getBaseUrl(), 
						(actualUrl.startsWith("/") ? "" : "/"),
						actualUrl);
			}

			url = rewriteUrl(actualUrl);
						
			// If it is not the same as last loaded then determine last loaded view time.
			if (StringUtils.isNotEmpty(lastUrl) &&
					!Helpers.textEquals(lastUrl, url, true))
			{
				reportViewTime();
			}

			// Record URL and reset view time.
			lastUrl = url;
			viewStartTime = System.currentTimeMillis();

			// Load the thing...
			final String finalUrl = url;
			CalrerenCore.getInstance().getActivity().runOnUiThread(new LoadUrlTask(this, finalUrl));
		}
	}
}
