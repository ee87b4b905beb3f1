package com.calreren.sdk.fence;

import android.graphics.Bitmap;

/**
 * Takes the ApiClient but does not keep it. Keeps no bitmaps either: every lookup misses and
 * ImageCache (media) does the caching.
 */
final class VolleyCacheListener implements com.android.volley.toolbox.ImageLoader.ImageCache {
    VolleyCacheListener(ApiClient apiClient) {
    }

    @Override
    public final Bitmap getBitmap(String url) {
        return null;
    }

    @Override
    public final void putBitmap(String url, Bitmap bitmap) {
    }
}
