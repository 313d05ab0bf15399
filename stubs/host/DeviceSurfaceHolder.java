/*
 * Stand-in for the device's side of a wallpaper surface: the holder that the system hands to an
 * engine, with a surface of a given size. Nothing is shown; drawing calls do nothing.
 */
package host;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

public class DeviceSurfaceHolder implements SurfaceHolder {
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final Rect frame;

    public DeviceSurfaceHolder(int width, int height) {
        frame = new Rect(0, 0, width, height);
    }

    @Override public Surface getSurface() { return surface; }
    @Override public Rect getSurfaceFrame() { return frame; }
    @Override public void setFixedSize(int width, int height) { frame.set(0, 0, width, height); }
    @Override public boolean isCreating() { return false; }
    /**
     * Added callbacks are dropped here, so none hears of surface changes, unlike a real
     * SurfaceHolder, which calls each one.
     */
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public void setType(int type) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Canvas lockCanvas() { return null; }
    @Override public Canvas lockCanvas(Rect dirty) { return null; }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
}
