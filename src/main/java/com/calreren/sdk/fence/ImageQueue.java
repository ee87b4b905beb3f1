/*
 * Downloads the images a scene uses, at most two at a time, so their sizes can be recorded once.
 * loadImage starts a download when a slot is free and otherwise parks the URL in the pending list.
 * The success and error listeners decrement activeCount and call loadNext, which drains the
 * pending list until both slots are busy. Pausing stops only loadNext from draining; a loadImage
 * call with a free slot still starts a download.
 */
package com.calreren.sdk.fence;

import android.widget.ImageView;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.scene.VariableStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageQueue implements Lifecycle {
    private static final String TAG = ImageQueue.class.getSimpleName();
    private static final int MAX_CONCURRENT_LOADS = 2;
    private static ImageQueue instance = null;
    private List<String> pendingImages = Collections.synchronizedList(new ArrayList<String>());
    List<String> loadingUrls = Collections.synchronizedList(new ArrayList<String>());
    int activeCount = 0;
    private boolean paused = false;

    private ImageQueue() {
    }

    public static ImageQueue getInstance() {
        if (instance == null) {
            synchronized (ImageQueue.class) {
                instance = new ImageQueue();
            }
        }
        return instance;
    }

    private void loadImage(String url) {
        // At the limit the URL waits its turn; its size is not checked until it is taken out of
        // the pending list again.
        if (activeCount == MAX_CONCURRENT_LOADS) {
            pendingImages.add(url);
            return;
        }
        // A URL whose size is already known needs no download, so its free slot goes to the next
        // pending image instead.
        if (CalrerenCore.getInstance().settings.hasSize(url)) {
            loadNext();
        } else {
            activeCount++;
            loadingUrls.add(url);
            String fullUrl = VariableStore.resolveUrl(url);
            com.android.volley.toolbox.ImageRequest request = new com.android.volley.toolbox.ImageRequest(fullUrl,
                    new ImageSuccessListener(this, fullUrl, url),
                    0, 0,
                    ImageView.ScaleType.MATRIX, null,
                    new ImageErrorListener(this, url));
            ApiClient.getInstance().enqueue(request);
        }
    }

    final void loadNext() {
        if (paused) return;
        // Runs at most twice, once per slot, and stops early when the slots are full, the list is
        // empty or the queue is paused.
        for (int i = 0; i < MAX_CONCURRENT_LOADS; i++) {
            if (activeCount >= MAX_CONCURRENT_LOADS) return;
            if (pendingImages.size() <= 0 || paused) return;
            final String url = pendingImages.get(0);
            if (pendingImages.size() > 0) pendingImages.remove(0);
            loadImage(url);
        }
    }

    final void loadImagesFor(String sceneId) {
        SceneTemplate scene = CalrerenCore.getInstance().settings.getScene(sceneId);
        if (scene != null) {
            for (String url : scene.getKnownImageSources()) {
                loadImage(url);
            }
        }
    }

    @Override
    public final void onAppCreated() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onReset() {
        clearQueue();
    }

    @Override
    public final void onResume() {
        paused = false;
        loadNext();
    }

    @Override
    public final void onPause() {
        paused = true;
    }

    @Override
    public final void onActivityCreated() {
    }

    @Override
    public final void onTrimMemory() {
    }

    /**
     * Unlike onResume, does nothing unless the queue is paused.
     */
    public final void resume() {
        if (!paused) return;
        paused = false;
        loadNext();
    }

    public final void pause() {
        paused = true;
    }

    public final void clearQueue() {
        // Also pauses, so nothing is drained until a resume. Downloads already running still
        // finish and free their slots.
        paused = true;
        pendingImages.clear();
    }
}
