/*
 * Positive button of SessionManager's login dialog. A click reads the text of the two EditText
 * fields under ids 2000 and 2001 in the form layout as username and password. It posts them with
 * an empty no_sessionkey param to the login API under the "login" tag, and SessionManager's
 * onResponse or onError handles the reply.
 */
package com.calreren.sdk.session;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.scene.VariableStore;

import java.util.HashMap;
import java.util.Map;

final class LoginClickListener implements DialogInterface.OnClickListener
{
  private SessionManager manager;

  private LinearLayout layout;

  LoginClickListener(SessionManager manager, LinearLayout layout)
  {
    this.manager = manager;
    this.layout = layout;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    String strUsername =
        ((EditText) layout.findViewById(2000)).getText()
            .toString();

    String strPassword =
        ((EditText) layout.findViewById(2001)).getText()
            .toString();

    Map<String, String> params = new HashMap<String, String>();
    params.put("no_sessionkey", "");
    params.put("username", strUsername);
    params.put("password", strPassword);
    ApiClient.getInstance().requestWith(manager , "login",
        SessionManager.tag, VariableStore.apiUrl("login"), null,
        params);
  }
}
