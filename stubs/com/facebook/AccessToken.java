// Stand-in for the Facebook SDK 4.x class com.facebook.AccessToken (a sign-in service that can't
// be reached here). It is a stand-in: a token the stand-in login makes on this machine.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;

    /**
     * Unlike the SDK's constructor, this one does not check that token, applicationId and userId
     * are non-empty.
     */
    public AccessToken(String token, String applicationId, String userId, Set<String> permissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
