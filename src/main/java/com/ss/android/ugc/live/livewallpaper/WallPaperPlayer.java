/*
 * Holds one wallpaper engine's playback objects (holder, media player, surface, render and its
 * texture) in package-private fields that package code sets and clears, and reports each outcome
 * through the callback tagged with the stored source. computeScale turns screen and video sizes
 * into the x and y stretch that MediaRender applies to its full-screen quad.
 */
package com.ss.android.ugc.live.livewallpaper;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.android.ugc.live.livewallpaper.render.MediaRender;

/**
 * One engine's playback state. Results go back to the service through the callback, tagged with
 * the source that started this playback.
 */
public final class WallPaperPlayer {
    public interface PlayerCallback {
        void onResult(boolean result, String source, String message);
    }

    private final PlayerCallback callback;
    String source;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    Surface surface;
    MediaRender render;
    SurfaceTexture surfaceTexture;

    WallPaperPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * The source is read when the result is sent, so the result carries whichever source was
     * stored last, which is null until one is set; with no callback the result is dropped.
     */
    void notifyResult(boolean result, String message) {
        if (this.callback != null) {
            this.callback.onResult(result, this.source, message);
        }
    }

    /**
     * The render's quad spans the whole screen at scale (1, 1). The side along which the video is
     * relatively longer is stretched past the screen, so the video keeps its aspect ratio, fills
     * the screen and is cropped evenly on both ends. Unknown sizes give (1, 1).
     */
    static Pair<Float, Float> computeScale(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        if (screenWidth <= 0 || screenHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return new Pair<>(1.0F, 1.0F);
        }

        float screenRatio = (float) screenWidth / screenHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        // Screen 100x200 (ratio 0.5) and video 200x100 (ratio 2): 2 > 0.5, so x is stretched 2 /
        // 0.5 = 4, giving (4, 1).
        if (videoRatio > screenRatio) {
            return new Pair<>(videoRatio / screenRatio, 1.0F);
        }
        // Equal ratios land here too and give (1, 1); video 100x200 on screen 200x100 gives (1, 2
        // / 0.5) = (1, 4).
        return new Pair<>(1.0F, screenRatio / videoRatio);
    }
}
