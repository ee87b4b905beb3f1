/*
 * Volley success listener for an image request that stores the returned bitmap in the ImageCache
 * under the url it was built with, then decrements that cache's pending download count.
 */
package com.calreren.sdk.media;

import android.graphics.Bitmap;

import com.android.volley.Response;

final class BitmapLoadCallback
    implements Response.Listener
{

    private ImageCache cache;
    private String key;

    BitmapLoadCallback(ImageCache imagecache, String url)
    {
        cache = imagecache;
        key = url;
    }

    @Override
    public final void onResponse(Object response)
    {
        Bitmap bitmap = (Bitmap)response;
        cache.bitmaps.put(key, bitmap);
        cache.pendingCount = -1 + cache.pendingCount;
    }
}
