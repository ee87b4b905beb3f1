/*
 * A Runnable that carries the loaded flag from the reply thread into SceneLoader.complete when the
 * main looper runs it.
 */
package com.calreren.sdk.fence;

/**
 * Hands the outcome of a scene load to its loader on the main thread.
 */
final class SceneLoadStepTask implements Runnable {
    private SceneLoader loader;
    private boolean loaded;

    SceneLoadStepTask(SceneLoader loader, boolean loaded) {
        this.loader = loader;
        this.loaded = loaded;
    }

    @Override
    public final void run() {
        loader.complete(loaded);
    }
}
