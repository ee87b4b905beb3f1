// Stand-in for the Facebook SDK 4.x class com.facebook.login.LoginResult (a sign-in service that
// can't be reached here). It is a stand-in.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
