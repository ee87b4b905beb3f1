/*
 * WebView client that watches for the configured OAuth callback URL and ends the login activity
 * with its result. A URL carrying a "denied" parameter cancels. Any other callback URL returns the
 * token and verifier as intent extras.
 */
package com.calreren.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calreren.sdk.config.AccountManager;

final class TwitterLoginClient extends WebViewClient
{
  private JGOTwitterLoginActivity activity;
  
  TwitterLoginClient(final JGOTwitterLoginActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
  {
    // Returning true tells the WebView the URL was handled here, so the callback page itself is
    // never loaded.
    boolean result = true;
    
    if (url != null && url.startsWith(AccountManager.getInstance().getConfig().getOauthUrl()))
    {
      final Uri uri = Uri.parse(url);
      
      String denied = uri.getQueryParameter("denied");
      
      // Only the presence of "denied" is checked; its value is ignored.
      if (denied != null)
      {
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
      }
      else
      {
        // Parameters missing from the URL are stored as null extras.
        String oauthToken = uri.getQueryParameter("oauth_token");
        String oauthVerifier = uri.getQueryParameter("oauth_verifier");
        
        final Intent intent = this.activity.getIntent();
        intent.putExtra("oauth_token", oauthToken);
        intent.putExtra("oauth_verifier", oauthVerifier);
        
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
      }
    }
    else
    {
      // URLs outside the callback prefix are left to the default WebViewClient handling.
      result = super.shouldOverrideUrlLoading(view, url);
    }
    return result;
  }
}
