/*
 * Callback pair through which ApiClient callers such as SceneLoader and StartupManager learn
 * whether their request succeeded.
 */
package com.calreren.sdk.fence;

import com.android.volley.VolleyError;

/**
 * Receives the outcome of a request sent through ApiClient. Both methods are called on a thread of
 * their own, never on the UI thread; either argument may be null.
 */
public interface ResponseListener {
    void onResponse(org.json.simple.JSONObject response, Object token);

    void onError(VolleyError error, Object token);
}
