package com.calreren.sdk.fence;

/**
 * Takes the ApiClient but does not keep it.
 */
final class VolleyCacheListener implements com.a.a.a.m {
    VolleyCacheListener(ApiClient apiClient) {
    }
}
