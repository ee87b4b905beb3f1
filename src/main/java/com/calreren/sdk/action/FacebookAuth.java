/*
 * Action that calls AppLifecycle to log in to Facebook and then tells ActionQueue it has finished
 * right away, without waiting for the login result.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.share.AppLifecycle;

public final class FacebookAuth extends Action {
    @Override
    public final void execute() {
        AppLifecycle.getInstance().loginToFacebook();
        ActionQueue.getInstance();
        ActionQueue.finishAction(this);
    }

    @Override
    public final boolean isSameAs(Action other) {
        if(other == null) {
            return false;
        }

        if(!(other instanceof FacebookAuth)) {
            return false;
        } else {
            // Only another FacebookAuth reaches the base comparison; null and other action types
            // never match.
            return super.isSameAs((FacebookAuth)other);
        }
    }

    @Override
    public final void reset() {
        // A finished action keeps its state; only one not yet done is reset.
        if(!this.done) {
            super.reset();
        }
    }

    @Override
    public final String describe() {
        return "FACEBOOK_CONNECT";
    }

    @Override
    public final Action copy() {
        FacebookAuth n = new FacebookAuth();
        Action.copyInto(this, n);
        return n;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
