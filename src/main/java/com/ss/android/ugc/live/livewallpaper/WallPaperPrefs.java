/*
 * Reads and writes single ints in the app's private "live_wallpaper" preferences, fetching them
 * again on each call, so this class holds no state.
 */
package com.ss.android.ugc.live.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private preferences, where the service keeps the last known video size.
 */
public final class WallPaperPrefs {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("live_wallpaper", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when nothing is stored under the key.
     */
    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() writes to disk in the background, but a getInt in the same process sees the new
        // value at once.
        preferences(context).edit().putInt(key, value).apply();
    }
}
