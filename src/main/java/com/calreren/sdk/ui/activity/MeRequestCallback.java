/*
 * Receives the reply to the profile request FacebookLoginCallback sends; the returned JSON and
 * response go unused.
 */
package com.calreren.sdk.ui.activity;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

final class MeRequestCallback implements GraphRequest.GraphJSONObjectCallback
{
  MeRequestCallback(FacebookLoginCallback fb){}

  @Override
  public final void onCompleted(JSONObject object, GraphResponse response)
  {
  }
}
