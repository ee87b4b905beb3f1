/*
 * Wraps a Volley StringRequest so that ApiClient builds the headers and form parameters when
 * Volley asks for them, not when the request is made. parseNetworkResponse runs off the main
 * thread and keeps the response headers in a field. deliverResponse, which Volley runs afterwards
 * on its delivery thread, reads that field and passes each server header to its ApiClient handler
 * before the listener sees the body.
 */
package com.calreren.sdk.fence;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.calreren.sdk.scene.VariableStore;

import java.util.Map;

/**
 * The request every API call goes out as: the body is the form-encoded parameters of
 * ApiClient.buildParams, the headers those of ApiClient.buildHeaders. The server's state headers
 * of a successful response are handed to ApiClient's handlers on the main thread, before the
 * body reaches the listener.
 */
final class ConfigRequest extends StringRequest {
    /**
     * Response header names read in deliverResponse; a header the server left out reaches its
     * handler as null.
     */
    static final String HEADER_SERVER_TOKEN = "x-server-token";
    static final String HEADER_CONTENT_VERSION = "x-content-version";
    static final String HEADER_CONTENT_URL = "x-content-url";
    static final String HEADER_SERVER_FLAG = "x-server-flag";
    static final String HEADER_RESET_ID = "x-reset-id";
    static final String HEADER_SERVER_DATA = "x-server-data";

    private final ApiClient client;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    /**
     * Written by parseNetworkResponse and read by deliverResponse; it stays null if parsing never
     * ran.
     */
    private Map<String, String> responseHeaders;

    ConfigRequest(ApiClient client, int method, String url, Map<String, String> headers,
                  Map<String, String> params, Response.Listener<String> listener,
                  Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.client = client;
        this.headers = headers;
        this.params = params;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        // Passes the headers given to the constructor through buildHeaders each time Volley asks.
        return client.buildHeaders(headers);
    }

    @Override
    protected final Map<String, String> getParams() throws AuthFailureError {
        return client.buildParams(params);
    }

    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse response) {
        // Volley keeps the header names case-insensitive
        responseHeaders = response.headers;
        return super.parseNetworkResponse(response);
    }

    @Override
    protected final void deliverResponse(String response) {
        Map<String, String> received = responseHeaders;
        // Error responses go to the error listener instead of deliverResponse, so only successful
        // replies update the server state.
        if (received != null) {
            client.storeServerToken(received.get(HEADER_SERVER_TOKEN));
            // a content url starting with "/" is on the API server
            client.checkContentVersion(received.get(HEADER_CONTENT_VERSION),
                    VariableStore.resolveUrl(received.get(HEADER_CONTENT_URL)));
            client.storeServerFlag(received.get(HEADER_SERVER_FLAG));
            client.checkServerReset(received.get(HEADER_RESET_ID));
            client.storeServerData(received.get(HEADER_SERVER_DATA));
        }
        // The listener runs last, so it already sees the stored token and content state.
        super.deliverResponse(response);
    }
}
