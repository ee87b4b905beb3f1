package com.calreren.sdk.fence;

import com.a.a.a.h;
import com.a.a.m;
import com.a.a.p;
import com.a.a.w;
import com.a.a.x;
import com.a.a.y;

import java.util.HashMap;
import java.util.Map;

/**
 * A request that returns the raw response body as bytes.
 */
public final class ByteArrayRequest extends p<byte[]> {
    private final y<byte[]> listener;
    private Map<String, String> headers = null;

    public ByteArrayRequest(int method, String url, final y<byte[]> listener,
                            final x errorListener, final HashMap<String, String> headers) {
        // The method argument is ignored and 0 is always passed to the superclass.
        super(0, url, errorListener);
        this.listener = listener;
        // the given headers are not passed on
        this.headers = null;
    }

    @Override
    protected final w<byte[]> a(m response) {
        Map<String, String> responseHeaders = response.c;
        byte[] bytes = response.b;

        return w.a(bytes, h.a(response));
    }

    @Override
    protected final void b(Object response) {
        byte[] server = (byte[]) response;
        listener.a(server);
    }

    @Override
    protected final Map<String, String> n() {
        // Always returns null, since the constructor never keeps the headers it is given.
        return headers;
    }
}
