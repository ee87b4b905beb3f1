/*
 * Volley error listener for an image request that stores nothing and decrements the pending
 * download count on the ImageCache it was built with.
 */
package com.calreren.sdk.media;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class BitmapErrorCallback
    implements Response.ErrorListener
{

    private ImageCache cache;

    BitmapErrorCallback(ImageCache imagecache)
    {
        cache = imagecache;
    }

    @Override
    public final void onErrorResponse(VolleyError error)
    {
        cache.pendingCount = -1 + cache.pendingCount;
    }
}
