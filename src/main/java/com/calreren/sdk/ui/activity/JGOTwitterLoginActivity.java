package com.calreren.sdk.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * This activity is used to present Twitter's login page in a webview as part of allowing the user to login to their 
 * twitter account.  
 */
public class JGOTwitterLoginActivity extends Activity
{
  /**
   * Response to device rotation.
   * 
   * @param Configuration newConfig
   */
  @Override  
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);   
  }
  
  /**********************************************
   * ACTIVITY LIFECYCLE - ON...
   **********************************************/

  /**
   * Builds the layout and loads the authorization url.
   *
   * @param Bundle savedInstanceState
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {    
    super.onCreate(savedInstanceState);

    LinearLayout layout = new LinearLayout(this);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    );

    WebView webView = new WebView(this);
    webView.setLayoutParams(new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    ));

    layout.addView(webView);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new TwitterLoginClient(this));
    webView.loadUrl(this.getIntent().getExtras().getString("auth_url"));

    this.setContentView(layout, params); 
  }
}
