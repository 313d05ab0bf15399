/*
 * Drives the wallpaper service under Robolectric. Each test registers a new
 * WallPaperCallerProvider whose served files and getType answers decide what the service sees,
 * builds engines through onCreateEngine and triggers refreshes with onStartCommand. Outcomes are
 * checked through the ContentValues the provider records from set_wp_result inserts, the state of
 * the shadowed MediaPlayer, the copied file's contents, and a GLES20 shadow that records
 * glViewport.
 */
package com.ss.android.ugc.live.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.util.Pair;

import com.ss.android.ugc.boom.wallpapercaller.WallPaperCallerProvider;

import host.DeviceSurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The recording shadow replaces the built-in GLES20 shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotsoonLiveWallPaperServiceTest.RecordingGLES20.class)
public class HotsoonLiveWallPaperServiceTest {
    /** Keeps the last viewport that the render set, which the built-in GL shadow drops. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static and never reset here, so it holds the last viewport set by any render thread;
         * tests read it only after idling that thread's looper.
         */
        static int[] viewport;

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            viewport = new int[]{x, y, width, height};
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WallPaperCallerProvider provider;
    private HotsoonLiveWallPaperService service;
    private String copy;

    @Before
    public void setUp() {
        // A new provider for each test, so recorded results and served files start empty.
        provider = Robolectric.setupContentProvider(WallPaperCallerProvider.class, WallPaperCallerProvider.AUTHORITY);
        service = Robolectric.buildService(HotsoonLiveWallPaperService.class).create().get();
        // The fixed path the service copies videos to; it is read back to tell which file was
        // copied.
        copy = WallPaperFiles.getVideoFilePath(RuntimeEnvironment.getApplication());
        // The device's decoder knows the copied file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Writes the text as the file's bytes, so copied() can name which served file reached the
     * copy.
     */
    private File video(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String copied() throws IOException {
        return new String(Files.readAllBytes(new File(copy).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Passing null gives an engine with no surface.
     */
    private HotsoonLiveWallPaperService.LiveEngine engine(DeviceSurfaceHolder holder) {
        HotsoonLiveWallPaperService.LiveEngine engine = (HotsoonLiveWallPaperService.LiveEngine) service.onCreateEngine();
        if (holder != null) {
            engine.onSurfaceCreated(holder);
        }
        return engine;
    }

    /**
     * A width of 0 or less leaves out both size extras, so the service has to find the size
     * elsewhere.
     */
    private void start(int width, int height, String source) {
        Intent intent = new Intent().putExtra("source", source);
        if (width > 0) {
            intent.putExtra("video_width", width).putExtra("video_height", height);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Checks only the latest result and only the start of its message, so trailing detail such as
     * an exception's text may vary; the full message is shown on failure.
     */
    private void assertResult(boolean result, String source, String message) {
        ContentValues last = provider.results.get(provider.results.size() - 1);
        assertEquals(result, last.getAsBoolean("result"));
        assertEquals(source, last.getAsString("source"));
        assertTrue(last.getAsString("message"), last.getAsString("message").startsWith(message));
    }

    @Test
    public void surfaceCreatedCopiesTheVideoAndPlaysItLoopedAndSilent() throws IOException {
        // With nothing served, creating the surface reports failure with a null source, since no
        // start command has set one, and no MediaPlayer is made.
        WallPaperPlayer missing = engine(new DeviceSurfaceHolder(100, 200)).player;
        assertResult(false, null, "plugin video is not exist");
        assertNull(missing.mediaPlayer);

        provider.serveFile("video_path", video("primary"));
        WallPaperPlayer player = engine(new DeviceSurfaceHolder(100, 200)).player;
        assertEquals("primary", copied());
        ShadowMediaPlayer media = shadowOf(player.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertTrue(player.mediaPlayer.isLooping());
        // Both volumes at 0 make playback silent.
        assertEquals(0F, media.getLeftVolume(), 0F);
        assertEquals(0F, media.getRightVolume(), 0F);
    }

    @Test
    public void videoComesFromTheFallbackOnlyWhenThePrimaryCannotBeOpened() throws IOException {
        provider.serveFile("fall_back_video_path", video("fallback"));
        engine(new DeviceSurfaceHolder(100, 200));
        assertEquals("fallback", copied());
        // Nothing is recorded because success is reported only on the first rendered frame, and
        // this media info never sends that event.
        start(720, 1280, "s");
        assertTrue(provider.results.isEmpty());

        provider.serveFile("video_path", video("primary"));
        engine(new DeviceSurfaceHolder(100, 200));
        assertEquals("primary", copied());
    }

    @Test
    public void startCommandRebuildsEveryEngineWithASurfaceAndReportsTheFirstFrame() throws IOException {
        provider.serveFile("video_path", video("first"));
        WallPaperPlayer one = engine(new DeviceSurfaceHolder(100, 200)).player;
        WallPaperPlayer two = engine(new DeviceSurfaceHolder(300, 400)).player;
        // This engine has no surface, so refreshes pass it by.
        WallPaperPlayer noSurface = engine(null).player;
        MediaPlayer before = one.mediaPlayer;

        provider.serveFile("video_path", video("second"));
        // The start command copies the new file and gives each engine with a surface a new
        // MediaPlayer.
        start(720, 1280, "intent-source");
        assertEquals("second", copied());
        assertNotSame(before, one.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(one.mediaPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(two.mediaPlayer).getState());
        assertNull(noSurface.mediaPlayer);

        // Only the first-rendered-frame info event gives a true result, tagged with the intent's
        // source.
        shadowOf(two.mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertResult(true, "intent-source", "plugin video rendering start");

        // A null entry makes openFile throw, so the running player is kept and failure is
        // reported.
        provider.serveFile("video_path", null);
        MediaPlayer playing = two.mediaPlayer;
        start(720, 1280, "intent-source");
        assertSame(playing, two.mediaPlayer);
        assertResult(false, "intent-source", "plugin onRefresh parcel file description is null");
    }

    @Test
    public void startCommandTakesTheProviderSourceAndRefreshesNothingWithoutOne() throws IOException {
        provider.serveFile("video_path", video("video"));
        WallPaperPlayer player = engine(new DeviceSurfaceHolder(100, 200)).player;
        MediaPlayer before = player.mediaPlayer;

        // With no source in the intent or from the provider, no refresh happens and source stays
        // null.
        start(0, 0, null);
        assertSame(before, player.mediaPlayer);
        assertNull(player.source);

        provider.serveType("source", "provider-source");
        start(0, 0, null);
        assertNotSame(before, player.mediaPlayer);
        assertEquals("provider-source", player.source);
    }

    @Test
    public void videoSizeComesFromTheIntentThenTheProviderThenTheLastStored() throws IOException {
        provider.serveFile("video_path", video("video"));
        WallPaperPlayer player = engine(new DeviceSurfaceHolder(100, 100)).player;

        // Screen 100x100 has ratio 1; video 200x100 has ratio 2 > 1, so the scale is (2, 1).
        start(200, 100, "s");
        assertEquals(new Pair<>(2F, 1F), player.render.scale);
        // With no extras and no provider answer, the stored 200x100 is used again.
        start(0, 0, "s");
        assertEquals(new Pair<>(2F, 1F), player.render.scale);

        provider.serveType("video_width", "100");
        provider.serveType("video_height", "400");
        // The provider's 100x400 gives ratio 0.25 < 1, so the scale is (1, 1 / 0.25) = (1, 4).
        start(0, 0, "s");
        assertEquals(new Pair<>(1F, 4F), player.render.scale);
        // Intent extras win over the provider's answer and are the ones stored.
        start(200, 100, "s");
        assertEquals(new Pair<>(2F, 1F), player.render.scale);
        assertEquals(200, WallPaperPrefs.getInt(service, "sp_video_width"));
        assertEquals(100, WallPaperPrefs.getInt(service, "sp_video_height"));
    }

    @Test
    public void hiddenPausesAndShownResumes() throws IOException {
        provider.serveFile("video_path", video("video"));
        HotsoonLiveWallPaperService.LiveEngine engine = engine(new DeviceSurfaceHolder(100, 200));

        engine.onVisibilityChanged(false);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(engine.player.mediaPlayer).getState());
        engine.onVisibilityChanged(true);
        assertTrue(engine.player.mediaPlayer.isPlaying());
    }

    @Test
    public void surfaceDestroyedReleasesAllAndLaterStartsLeaveTheEngineAlone() throws IOException {
        provider.serveFile("video_path", video("video"));
        DeviceSurfaceHolder holder = new DeviceSurfaceHolder(100, 200);
        HotsoonLiveWallPaperService.LiveEngine engine = engine(holder);
        MediaPlayer media = engine.player.mediaPlayer;

        engine.onSurfaceDestroyed(holder);
        // END means the MediaPlayer was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
        assertNull(engine.player.mediaPlayer);
        assertNull(engine.player.surface);
        assertNull(engine.player.surfaceHolder);
        // The engine's holder is gone, so later start commands leave it without a player.
        start(720, 1280, "s");
        assertNull(engine.player.mediaPlayer);
    }

    @Test
    public void renderDrawsThroughItsTextureAndFollowsTheSurface() throws IOException {
        provider.serveFile("video_path", video("video"));
        DeviceSurfaceHolder holder = new DeviceSurfaceHolder(100, 200);
        HotsoonLiveWallPaperService.LiveEngine engine = engine(holder);
        assertNotNull(engine.player.surfaceTexture);
        assertSame(engine.player.render.getSurfaceTexture(), engine.player.surfaceTexture);
        // The player's surface is not the holder's, so frames take the path through the render's
        // texture.
        assertNotSame(holder.getSurface(), engine.player.surface);

        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 300, 500);
        // The size change is posted to the render thread; idling its looper runs handleMessage,
        // which sets the viewport.
        shadowOf(engine.player.render.handler.getLooper()).idle();
        assertArrayEquals(new int[]{0, 0, 300, 500}, RecordingGLES20.viewport);

        Thread renderThread = engine.player.render.handler.getLooper().getThread();
        // Destroying the surface releases the render, which joins its thread before returning.
        engine.onSurfaceDestroyed(holder);
        assertFalse(renderThread.isAlive());
    }

    @Test
    public void scaleFillsTheScreenKeepingTheVideoAspect() {
        // Ratios 0.5 and 2 give (2 / 0.5, 1) = (4, 1); the next line is the mirror case.
        assertEquals(new Pair<>(4F, 1F), WallPaperPlayer.computeScale(100, 200, 200, 100));
        assertEquals(new Pair<>(1F, 4F), WallPaperPlayer.computeScale(200, 100, 100, 200));
        assertEquals(new Pair<>(1F, 1F), WallPaperPlayer.computeScale(100, 200, 50, 100));
        // A zero or negative size on either side falls back to (1, 1).
        assertEquals(new Pair<>(1F, 1F), WallPaperPlayer.computeScale(100, 200, 0, 100));
        assertEquals(new Pair<>(1F, 1F), WallPaperPlayer.computeScale(100, -1, 50, 100));
    }

    @Test
    public void playbackFailuresReportAFalseResult() throws IOException {
        engine(null);
        // With nothing served, the refresh reports the missing video under the intent's source.
        start(720, 1280, "s");
        assertResult(false, "s", "plugin onRefresh video is not exist");

        provider.serveFile("video_path", video("video"));
        WallPaperPlayer playing = engine(new DeviceSurfaceHolder(100, 200)).player;
        // The error's what and extra appear in the message; the source is null because no start
        // has set one.
        shadowOf(playing.mediaPlayer).invokeErrorListener(1, 2);
        assertResult(false, null, "plugin media play error 1, 2");

        // From here on, setting the copy as a data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(copy), new IOException("cannot decode"));
        HotsoonLiveWallPaperService.LiveEngine failed = engine(new DeviceSurfaceHolder(100, 200));
        assertResult(false, null, "plugin onSurfaceCreated media play exception cannot decode");
        // The failed engine stays without a player: showing it and starting again report the same
        // exception rather than playing.
        failed.onVisibilityChanged(true);
        start(720, 1280, "s");
        assertResult(false, "s", "plugin media play exception cannot decode");
        assertNull(failed.player.mediaPlayer);
    }
}
