// Stand-in for the Facebook SDK 4.x class com.facebook.GraphResponse (a sign-in service that can't
// be reached here). It is a stand-in: the answer to a stand-in GraphRequest.
package com.facebook;

import org.json.JSONObject;

/**
 * Unlike the SDK's class, there are no getJSONObject or getError getters here.
 */
public final class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
