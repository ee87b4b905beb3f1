/*
 * Records the downloaded bitmap's width and height under the resolved URL, then recycles the
 * bitmap because only its size is kept. It frees the slot, keyed by the unresolved URL, so
 * ImageQueue can start the next image. A null bitmap skips the size but still frees the slot.
 */
package com.calreren.sdk.fence;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;

final class ImageSuccessListener implements Response.Listener {
    private ImageQueue queue;
    private String url;
    private String key;

    ImageSuccessListener(ImageQueue queue, final String url, final String key) {
        this.queue = queue;
        this.url = url;
        this.key = key;
    }

    @Override
    public final void onResponse(Object response) {
        final Bitmap pic = (Bitmap) response;
        if (pic != null) {
            CalrerenCore.getInstance().settings.setSize(url, pic.getWidth(), pic.getHeight());
            CommonUtils.recycleBitmap(pic);
        }
        queue.activeCount--;
        queue.loadingUrls.remove(key);
        queue.loadNext();
    }
}
