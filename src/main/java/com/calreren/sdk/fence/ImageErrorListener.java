package com.calreren.sdk.fence;

import com.a.a.ad;
import com.a.a.x;

/**
 * A failed load only gives its slot back, so no size is stored and the URL is not retried.
 */
final class ImageErrorListener implements x {
    private ImageQueue queue;
    private String key;

    ImageErrorListener(ImageQueue queue, final String key) {
        this.queue = queue;
        this.key = key;
    }

    @Override
    public final void a(ad error) {
        queue.activeCount--;
        queue.loadingUrls.remove(key);
        queue.loadNext();
    }
}
