/*
 * Handles the result of a Facebook login: cancel and error are ignored, while success logs the
 * login and requests the user's id, name and email from the Graph API, delivering the reply to
 * MeRequestCallback.
 */
package com.calreren.sdk.ui.activity;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

final class FacebookLoginCallback implements FacebookCallback
{
  FacebookLoginCallback(JGOMainActivity activity){}

  @Override
  public final void onCancel()
  {
  }

  @Override
  public final void onError(FacebookException error)
  {
  }

  @Override
  public final void onSuccess(Object loginResult)
  {
    LoginResult result = (LoginResult)loginResult;

    ReportManager.getInstance().logInfoSimple(LogCategory.FACEBOOK_CONNECT, "successfully logged into facebook, let get user email...");

    GraphRequest requested = GraphRequest.newMeRequest(result.getAccessToken(), new MeRequestCallback(FacebookLoginCallback.this));

    Bundle params = new Bundle();
    params.putString("fields", "id,name,email");
    requested.setParameters(params);
    // Runs off the calling thread, so onSuccess returns before the profile reply arrives.
    requested.executeAsync();
  }
}
