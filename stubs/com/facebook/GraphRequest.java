// Stand-in for the Facebook SDK 4.x class com.facebook.GraphRequest (a sign-in service that can't
// be reached here). It is a stand-in: the "me" request answers, on the main thread, with what this
// machine knows of the signed-in user, the fields asked for in "fields" that the token holds.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * This returns nothing, where the SDK's executeAsync returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                if (callback != null) {
                    // The response here carries only the object, with no error, so a failure shows
                    // only as a null object.
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject me() {
        if (accessToken == null) {
            return null;
        }
        String fields = parameters.getString("fields", "id");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                if ("id".equals(field.trim())) {
                    me.put("id", accessToken.getUserId());
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
