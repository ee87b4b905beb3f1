package com.calreren.sdk.fence;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.HashMap;
import java.util.Map;

/**
 * A request that returns the raw response body as bytes.
 */
public final class ByteArrayRequest extends Request<byte[]> {
    private final Listener<byte[]> listener;
    private Map<String, String> headers = null;

    public ByteArrayRequest(int method, String url, final Listener<byte[]> listener,
                            final ErrorListener errorListener, final HashMap<String, String> headers) {
        // The method argument is passed on to the superclass.
        super(method, url, errorListener);
        this.listener = listener;
        // the given headers are kept for getHeaders()
        this.headers = headers;
    }

    @Override
    protected final Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        Map<String, String> responseHeaders = response.headers;
        byte[] bytes = response.data;

        return Response.success(bytes, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected final void deliverResponse(byte[] response) {
        byte[] server = (byte[]) response;
        listener.onResponse(server);
    }

    @Override
    public final Map<String, String> getHeaders() {
        // The constructor may be given no headers; Volley needs a map, so none is an
        // empty one.
        return headers != null ? headers : new HashMap<String, String>();
    }
}
