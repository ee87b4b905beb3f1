// Stand-in for the Facebook SDK 4.x class com.facebook.FacebookException (a sign-in service that
// can't be reached here). It is a stand-in.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
