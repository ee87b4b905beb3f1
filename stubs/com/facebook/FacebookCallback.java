// Stand-in for the Facebook SDK 4.x interface com.facebook.FacebookCallback (a sign-in service that
// can't be reached here). It is a stand-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
