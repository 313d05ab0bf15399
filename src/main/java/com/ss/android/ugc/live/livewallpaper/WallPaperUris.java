/*
 * Content URIs on the provider the wallpaper service talks to: two sources for the video
 * descriptor, a primary and a fallback, plus width, height and source, which are read as getType
 * strings. The result URI is where the service inserts outcome rows.
 */
package com.ss.android.ugc.live.livewallpaper;

import android.net.Uri;

public interface WallPaperUris {
    Uri videoPathUri = Uri.parse("content://com.ss.android.ugc.boom.wallpapercaller/video_path");
    Uri fallBackVideoPathUri = Uri.parse("content://com.ss.android.ugc.boom.wallpapercaller/fall_back_video_path");
    Uri videoWidthUri = Uri.parse("content://com.ss.android.ugc.boom.wallpapercaller/video_width");
    Uri videoHeightUri = Uri.parse("content://com.ss.android.ugc.boom.wallpapercaller/video_height");
    Uri sourceUri = Uri.parse("content://com.ss.android.ugc.boom.wallpapercaller/source");
    Uri setWallPaperResultUri = Uri.parse("content://com.ss.android.ugc.boom.wallpapercaller/set_wp_result");
}
