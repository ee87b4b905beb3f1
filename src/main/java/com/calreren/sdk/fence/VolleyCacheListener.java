package com.calreren.sdk.fence;

/**
 * Takes the ApiClient but does not keep it.
 */
final class VolleyCacheListener implements com.android.volley.toolbox.ImageLoader.ImageCache {
    VolleyCacheListener(ApiClient apiClient) {
    }
}
