/*
 * The start: Robolectric stands in for the phone. This does only what the launcher, the calling
 * app, the wallpaper picker and the device's decoder do, and the app's own classes do the rest.
 * Run it as the README says: mvn test -Dtest=StartWallPaper -Dvideo=FILE -Dwidth=W -Dheight=H
 * -Dsource=S [-Dscreen=WxH]. It is not part of the test run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.ss.android.ugc.boom.livewallpaper.R;
import com.ss.android.ugc.boom.wallpapercaller.WallPaperCallerProvider;
import com.ss.android.ugc.live.livewallpaper.HotsoonLiveWallPaperService;
import com.ss.android.ugc.live.livewallpaper.MainActivity;
import com.ss.android.ugc.live.livewallpaper.WallPaperFiles;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartWallPaper {
    @Test
    public void start() {
        File video = new File(System.getProperty("video", ""));
        if (!video.isFile()) {
            throw new IllegalArgumentException("-Dvideo must name a video file: " + video);
        }
        String[] screen = System.getProperty("screen", "1080x1920").split("x");
        int screenWidth = Integer.parseInt(screen[0]);
        int screenHeight = Integer.parseInt(screen[1]);

        // The phone has the calling app, and the user opens the launcher screen and taps its button.
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.ss.android.ugc.boom";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_livewallpaper_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // The calling app serves the video; the device decodes it and shows a first frame after 1 ms.
        WallPaperCallerProvider provider =
                Robolectric.setupContentProvider(WallPaperCallerProvider.class, WallPaperCallerProvider.AUTHORITY);
        provider.serveFile("video_path", video);
        String copy = WallPaperFiles.getVideoFilePath(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.MediaInfo decoded = new ShadowMediaPlayer.MediaInfo(10000, 0);
        decoded.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), decoded);

        // The wallpaper picker creates the service and an engine with a surface; the calling app starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotsoonLiveWallPaperService.class)
                .putExtra("video_width", Integer.parseInt(System.getProperty("width", "0")))
                .putExtra("video_height", Integer.parseInt(System.getProperty("height", "0")))
                .putExtra("source", System.getProperty("source"));
        ServiceController<HotsoonLiveWallPaperService> service =
                Robolectric.buildService(HotsoonLiveWallPaperService.class, intent).create();
        WallpaperService.Engine engine = service.get().onCreateEngine();
        DeviceSurfaceHolder holder = new DeviceSurfaceHolder(screenWidth, screenHeight);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screenWidth, screenHeight);
        engine.onVisibilityChanged(true);
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("provider received: " + provider.results);
        System.out.println("video copied to: " + copy + " (" + new File(copy).length() + " bytes)");
        engine.onSurfaceDestroyed(holder);
        service.destroy();
    }
}
