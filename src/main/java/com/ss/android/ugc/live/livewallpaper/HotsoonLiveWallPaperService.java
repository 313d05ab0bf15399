/*
 * Plays a muted, looping video as a live wallpaper, using a copy of a video that another app
 * serves through a content provider. Each start command and each new surface does the same steps
 * in order: open a descriptor on the provider's primary video URI or its fallback, copy it over
 * one private file, then settle the video size from the intent, the provider or saved preferences.
 * These steps write shared service fields (videoPath, videoWidth, videoHeight, source,
 * errorMessage), which every engine then reads. Each LiveEngine keeps its MediaPlayer,
 * MediaRender, texture and surface in a WallPaperPlayer and rebuilds them from scratch whenever
 * playback restarts. Outcomes reach the provider as rows inserted through onResult, the
 * PlayerCallback method.
 */
package com.ss.android.ugc.live.livewallpaper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.android.ugc.live.livewallpaper.render.MediaRender;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Iterator;

public class HotsoonLiveWallPaperService extends WallpaperService implements WallPaperPlayer.PlayerCallback {
    /**
     * Destination file set once in onCreate; every engine plays from this path, so each new copy
     * replaces what all engines show on their next rebuild.
     */
    private String videoPath;
    /**
     * Descriptor opened by resolveVideoFile and closed by copyVideoToStorage once the copy has
     * been tried.
     */
    private ParcelFileDescriptor wallPaperFd;
    private ContentResolver resolver;
    /**
     * Engines from onCreateEngine, removed in onSurfaceDestroyed; onStartCommand walks this list
     * to rebuild playback in each live engine.
     */
    private ArrayList<LiveEngine> engines = new ArrayList<>();
    /**
     * Zero or less means unknown; loadVideoSize fills it from the provider and then from saved
     * preferences.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Tag copied into each player; onStartCommand leaves the engines untouched while it is empty.
     */
    private String source;
    /**
     * Empty after a successful copy; any other text makes onStartCommand report failure instead of
     * playing.
     */
    private String errorMessage;

    /**
     * Gives null when there is no resolver or the open throws, which lets resolveVideoFile move on
     * to the fallback URI.
     */
    private ParcelFileDescriptor openVideoDescriptor(Uri uri) {
        if (this.resolver != null) {
            try {
                return this.resolver.openFileDescriptor(uri, "r");
            } catch (Exception e) {
                e.printStackTrace();
                this.errorMessage = e.getMessage();
            }
        }

        return null;
    }

    /**
     * The provider answers size queries through getType, so the size comes back as text parsed as
     * a decimal int. A null or non-numeric answer makes parseInt throw, and the field keeps its
     * value. Only non-positive fields are queried, so sizes from intent extras take priority.
     */
    private void loadVideoSize() {
        if (this.resolver != null) {
            if (this.videoWidth <= 0) {
                try {
                    this.videoWidth = Integer.parseInt(this.resolver.getType(WallPaperUris.videoWidthUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.videoHeight <= 0) {
                try {
                    this.videoHeight = Integer.parseInt(this.resolver.getType(WallPaperUris.videoHeightUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.saveVideoSize();
    }

    /**
     * Positive sizes are stored for later; non-positive ones are replaced by the last stored
     * value. Example: width 720 and height 0 stores 720 as the width and reads the height back
     * from "sp_video_height".
     */
    private void saveVideoSize() {
        if (this.videoWidth <= 0) {
            this.videoWidth = WallPaperPrefs.getInt(this.getApplicationContext(), "sp_video_width");
        } else {
            WallPaperPrefs.putInt(this.getApplicationContext(), "sp_video_width", this.videoWidth);
        }

        if (this.videoHeight <= 0) {
            this.videoHeight = WallPaperPrefs.getInt(this.getApplicationContext(), "sp_video_height");
        } else {
            WallPaperPrefs.putInt(this.getApplicationContext(), "sp_video_height", this.videoHeight);
        }

    }

    /**
     * Clearing errorMessage first means it reflects only this attempt.
     */
    private void resolveVideoFile() {
        this.errorMessage = "";
        if (this.resolver != null) {
            this.wallPaperFd = this.openVideoDescriptor(WallPaperUris.videoPathUri);
        }

        // The fallback URI is tried when the primary open returned null.
        if (this.wallPaperFd == null) {
            this.wallPaperFd = this.openVideoDescriptor(WallPaperUris.fallBackVideoPathUri);
        }

        this.copyVideoToStorage();
    }

    private void copyVideoToStorage() {
        if (this.wallPaperFd != null) {
            // A descriptor was opened, so a failure to open the primary URI no longer counts.
            this.errorMessage = "";
            FileDescriptor videoFd = this.wallPaperFd.getFileDescriptor();
            if (videoFd != null) {
                String filePath = WallPaperFiles.getVideoFilePath(this.getApplicationContext());
                // Copies only when no file exists or the old one was deleted. If deletion fails,
                // the old file stays in place and the error is recorded as for a failed copy.
                if ((WallPaperFiles.fileExists(filePath) && !WallPaperFiles.deleteFile(filePath)) || !WallPaperFiles.copyDescriptorToFile(videoFd, filePath)) {
                    this.errorMessage = "copy file is error";
                }
            } else {
                this.errorMessage = "FileDescriptor is null";
            }

            // Closed whether or not the copy succeeded.
            WallPaperFiles.closeDescriptor(this.wallPaperFd);
        } else {
            this.errorMessage = "parcel file description is null";
        }

    }

    @Override
    public final void onResult(boolean result, String source, String message) {
        if (this.resolver != null) {
            ContentValues values = new ContentValues();
            values.put("result", result);
            values.put("source", source);
            values.put("message", message);

            try {
                this.resolver.insert(WallPaperUris.setWallPaperResultUri, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The path and resolver must be set before any engine or start command runs, since both are
     * read there.
     */
    public void onCreate() {
        super.onCreate();
        this.videoPath = WallPaperFiles.getVideoFilePath(this.getApplicationContext());
        this.resolver = this.getContentResolver();
    }

    /**
     * Registering the engine lets a later onStartCommand rebuild its playback with a new video.
     */
    public Engine onCreateEngine() {
        LiveEngine engine = new LiveEngine();
        this.engines.add(engine);
        return engine;
    }

    /**
     * Extras overwrite width, height and source. A null intent, as on a service restart, keeps the
     * previous values. The video is then copied again and playback is rebuilt in every engine, or a
     * failed copy is reported to each one instead.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra gives 0, which marks the size as unknown so loadVideoSize asks the
            // provider or preferences.
            this.videoWidth = intent.getIntExtra("video_width", 0);
            this.videoHeight = intent.getIntExtra("video_height", 0);
            this.source = intent.getStringExtra("source");
        }

        // The copy runs before the engine loop so that the loop sees this call's file and
        // errorMessage.
        this.resolveVideoFile();
        this.loadVideoSize();
        // Without a source in the intent, the provider is asked for one, again as a getType
        // string.
        if (TextUtils.isEmpty(this.source) && this.resolver != null) {
            this.source = this.resolver.getType(WallPaperUris.sourceUri);
        }

        Iterator<LiveEngine> iterator = this.engines.iterator();

        while(iterator.hasNext()) {
            LiveEngine liveEngine = iterator.next();
            // With no source from the intent or the provider, the loop does nothing to any engine.
            if (!TextUtils.isEmpty(this.source)) {
                WallPaperPlayer player = liveEngine.player;
                player.source = this.source;
                String path = this.videoPath;
                int width = this.videoWidth;
                int height = this.videoHeight;
                Log.d("WallPaperPlayerEngine", "onRefresh: engine = ".concat(String.valueOf(player)));
                if (!WallPaperFiles.fileExists(path)) {
                    player.notifyResult(false, "plugin onRefresh video is not exist");
                    continue;
                }
                // The new video was not copied, so the file still holds an older one.
                if (!TextUtils.isEmpty(this.errorMessage)) {
                    player.notifyResult(false, "plugin onRefresh " + this.errorMessage);
                    continue;
                }
                // An engine whose surface does not exist yet has no holder; it gets playback later
                // in onSurfaceCreated.
                if (player.surfaceHolder == null) {
                    Log.e("WallPaperPlayerEngine", "onRefresh surface holder is error");
                    continue;
                }
                Surface surface = player.surfaceHolder.getSurface();
                Rect surfaceFrame = player.surfaceHolder.getSurfaceFrame();
                int screenHeight = surfaceFrame.height();
                int screenWidth = surfaceFrame.width();
                Log.d("WallPaperPlayerEngine", "onRefresh: height = " + height + ", width = " + width);
                Log.d("WallPaperPlayerEngine", "onRefresh: screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
                // The render gets a scale pair derived from the screen frame and the video size.
                Pair<Float, Float> scale = WallPaperPlayer.computeScale(screenWidth, screenHeight, width, height);
                // Old objects are released in this order: player, the old surface (unless it is
                // the holder's own), render, texture. This lets the new render bind to the
                // holder's surface with nothing else still drawing there.
                if (player.mediaPlayer != null) {
                    player.mediaPlayer.release();
                    player.mediaPlayer = null;
                }
                // The holder's surface belongs to the holder, so it is released only when the
                // stored surface is a different one, such as a texture-wrapping surface from an
                // earlier build.
                if (player.surface != null && player.surface != surface) {
                    player.surface.release();
                    player.surface = null;
                }
                if (player.render != null) {
                    player.render.release();
                }
                if (player.surfaceTexture != null) {
                    player.surfaceTexture.release();
                }
                // The render draws onto the holder's surface, scaled, and may expose a texture for
                // the decoder to write into.
                player.render = new MediaRender(surface);
                player.render.scale = scale;
                player.render.start();
                player.surfaceTexture = player.render.getSurfaceTexture();
                if (player.surfaceTexture == null) {
                    Log.d("WallPaperPlayerEngine", "MusMediaRender Status exception (" + player.render.status + ")");
                } else {
                    // Play through the render's texture when it is available, otherwise straight onto the holder's surface
                    player.surfaceTexture.setDefaultBufferSize(screenWidth, screenHeight);
                    surface = new Surface(player.surfaceTexture);
                }
                // Stored so the next rebuild or onSurfaceDestroyed can release it.
                player.surface = surface;
                player.mediaPlayer = new MediaPlayer();
                Log.d("WallPaperPlayerEngine", "onRefresh: surface = ".concat(String.valueOf(surface)));
                // prepare runs synchronously, so a bad file or surface throws here and is caught
                // below. Volume 0 on both channels keeps the wallpaper silent.
                try {
                    player.mediaPlayer.setSurface(surface);
                    player.mediaPlayer.setDataSource(path);
                    player.mediaPlayer.setLooping(true);
                    player.mediaPlayer.setVolume(0.0F, 0.0F);
                    player.mediaPlayer.prepare();
                    player.mediaPlayer.start();
                    player.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Success is reported only once the first video frame is rendered, not
                            // when start returns.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                player.notifyResult(true, "plugin video rendering start");
                            }
                            return false;
                        }
                    });
                    player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            player.notifyResult(false, "plugin media play error " + what + ", " + extra);
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call an OnCompletionListener.
                            return true;
                        }
                    });
                } catch (Exception e) {
                    // Any setup failure drops the half-built player so visibility changes and
                    // rebuilds find none.
                    e.printStackTrace();
                    player.mediaPlayer.release();
                    player.mediaPlayer = null;
                    player.notifyResult(false, "plugin media play exception " + e.getMessage());
                    Log.d("WallPaperPlayerEngine", "onSurfaceCreated: ex:", e);
                }
            }
        }

        // Uses the default Service result; a restart then arrives with a null intent, as the
        // javadoc above describes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One engine per wallpaper instance, for example a preview and the home screen at once; each
     * owns a player that has the service as its callback.
     */
    final class LiveEngine extends Engine {
        WallPaperPlayer player;

        LiveEngine() {
            this.player = new WallPaperPlayer(HotsoonLiveWallPaperService.this);
        }

        /**
         * Copies the video again and rebuilds playback each time a surface is created, in the same
         * steps as onStartCommand. Unlike that path, it does not check errorMessage or source, and
         * it sets no info listener.
         */
        public final void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            HotsoonLiveWallPaperService.this.resolveVideoFile();
            HotsoonLiveWallPaperService.this.loadVideoSize();
            String path = HotsoonLiveWallPaperService.this.videoPath;
            int width = HotsoonLiveWallPaperService.this.videoWidth;
            int height = HotsoonLiveWallPaperService.this.videoHeight;
            if (!WallPaperFiles.fileExists(path)) {
                player.notifyResult(false, "plugin video is not exist");
            } else {
                // The holder is stored only when the file exists, so a later onStartCommand skips
                // this engine until a surface is created with a video present.
                player.surfaceHolder = holder;
                Log.d("WallPaperPlayerEngine", "onSurfaceCreated: holder = ".concat(String.valueOf(holder)));
                Log.d("WallPaperPlayerEngine", "onSurfaceCreated: engine = ".concat(String.valueOf(player)));
                if (player.surfaceHolder == null) {
                    Log.e("WallPaperPlayerEngine", "onRefresh surface holder is error");
                } else {
                    Surface surface = player.surfaceHolder.getSurface();
                    Rect surfaceFrame = player.surfaceHolder.getSurfaceFrame();
                    int screenHeight = surfaceFrame.height();
                    int screenWidth = surfaceFrame.width();
                    Log.d("WallPaperPlayerEngine",
                            "onSurfaceCreated: screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
                    Log.d("WallPaperPlayerEngine", "onSurfaceCreated: height = " + height + ", width = " + width);
                    Pair<Float, Float> scale = WallPaperPlayer.computeScale(screenWidth, screenHeight, width, height);
                    if (player.mediaPlayer != null) {
                        player.mediaPlayer.release();
                        player.mediaPlayer = null;
                    }
                    if (player.surface != null && player.surface != surface) {
                        player.surface.release();
                        player.surface = null;
                    }
                    if (player.render != null) {
                        player.render.release();
                    }
                    if (player.surfaceTexture != null) {
                        player.surfaceTexture.release();
                    }
                    player.render = new MediaRender(surface);
                    player.render.scale = scale;
                    player.render.start();
                    player.surfaceTexture = player.render.getSurfaceTexture();
                    if (player.surfaceTexture == null) {
                        Log.d("WallPaperPlayerEngine", "MusMediaRender Status exception (" + player.render.status + ")");
                    } else {
                        player.surfaceTexture.setDefaultBufferSize(screenWidth, screenHeight);
                        surface = new Surface(player.surfaceTexture);
                    }
                    player.surface = surface;
                    player.mediaPlayer = new MediaPlayer();
                    try {
                        player.mediaPlayer.setSurface(surface);
                        player.mediaPlayer.setDataSource(path);
                        player.mediaPlayer.setLooping(true);
                        player.mediaPlayer.setVolume(0.0F, 0.0F);
                        player.mediaPlayer.prepare();
                        player.mediaPlayer.start();
                        player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                player.notifyResult(false, "plugin media play error " + what + ", " + extra);
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        player.mediaPlayer.release();
                        player.mediaPlayer = null;
                        player.notifyResult(false, "plugin onSurfaceCreated media play exception " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Pauses playback while hidden and resumes it when shown; an engine without a player
         * ignores the change.
         */
        public final void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (player.mediaPlayer != null) {
                if (visible && !player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.start();
                } else if (!visible && player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.pause();
                }
                Log.d("WallPaperPlayerEngine", "onVisibilityChanged: engine = ".concat(String.valueOf(player)));
            }
        }

        /**
         * Only the stored holder and the render's size change here, and the media player keeps
         * running. MSG_SIZE_CHANGED carries the width in arg1 and the height in arg2.
         */
        public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("WallPaperPlayerEngine", "onSurfaceChanged: holder = ".concat(String.valueOf(holder)));
            Log.d("WallPaperPlayerEngine", "onSurfaceChanged: engine = ".concat(String.valueOf(player)));
            player.surfaceHolder = holder;
            if (player.render != null) {
                Message message = player.render.handler.obtainMessage(MediaRender.MSG_SIZE_CHANGED);
                message.arg1 = width;
                message.arg2 = height;
                player.render.handler.sendMessage(message);
            }
        }

        /**
         * Releases everything the last build created, including the holder's own surface when that
         * was used directly. The engine then leaves the list so later start commands skip it.
         */
        public final void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (player.mediaPlayer != null) {
                player.mediaPlayer.release();
                player.mediaPlayer = null;
            }
            if (player.surface != null) {
                player.surface.release();
                player.surface = null;
            }
            if (player.render != null) {
                player.render.release();
            }
            if (player.surfaceTexture != null) {
                player.surfaceTexture.release();
            }
            player.surfaceHolder = null;
            Log.d("WallPaperPlayerEngine", "onSurfaceDestroyed: holder = ".concat(String.valueOf(holder)));
            Log.d("WallPaperPlayerEngine", "onSurfaceDestroyed: engine = ".concat(String.valueOf(player)));
            HotsoonLiveWallPaperService.this.engines.remove(this);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            return null;
        }
    }
}
