/*
 * Plays one bundled asset file at a time through a single MediaPlayer held by the singleton, using
 * the application context from CalrerenCore. Each playAsset call tears down the previous player
 * before building a new one from the asset's file descriptor.
 */
package com.calreren.sdk.infra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.calreren.sdk.media.StringUtils;

public class AudioPlayer {

    private static AudioPlayer instance = null;
    private MediaPlayer player;

    private AudioPlayer() {
        // private so users will be forced to use getInstance
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                instance = new AudioPlayer();
            }
        }
        return instance;
    }

    public final boolean playAsset(String fileName) {
        // Stays false for an empty name, or when any step from opening the asset to starting
        // playback throws, because the exception is swallowed.
        boolean result = false;

        if (StringUtils.isNotEmpty(fileName)) {
            try {
                // The earlier player is stopped if it is still playing, then released.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                }
                player = new MediaPlayer();
                Context context = CalrerenCore.getInstance().getContext();
                AssetFileDescriptor afd = context.getAssets().openFd(fileName);
                player.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken its offset and length.
                // prepare() is the synchronous variant, so start() is only reached after the
                // player is ready.
                afd.close();
                player.prepare();
                player.setVolume(1f, 1f);
                player.start();
                result = true;
            } catch (Exception ignored) {
            }
        }

        return result;
    }
}
