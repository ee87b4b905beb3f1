/*
 * Frees the failed download's slot in ImageQueue, removes its URL from the loading list and lets
 * the queue start the next pending image.
 */
package com.calreren.sdk.fence;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ImageErrorListener implements Response.ErrorListener {
    private ImageQueue queue;
    private String key;

    ImageErrorListener(ImageQueue queue, final String key) {
        this.queue = queue;
        this.key = key;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        queue.activeCount--;
        queue.loadingUrls.remove(key);
        queue.loadNext();
    }
}
