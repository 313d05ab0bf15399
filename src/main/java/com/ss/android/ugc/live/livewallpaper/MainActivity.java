/*
 * Shows one screen whose button checks whether a specific other package is installed. A toast then
 * asks the user to install it, or points them to it if it is present. On API 19 and above, the
 * status bar is made translucent.
 */
package com.ss.android.ugc.live.livewallpaper;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.ss.android.ugc.boom.livewallpaper.R;

public class MainActivity extends Activity {
    private Button startButton;

    /**
     * getPackageInfo throws when the package is absent; the exception is caught and logged, so
     * info stays null and the result is false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageInfo info = null;

        try {
            info = this.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info != null;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_live_wallpaper);

        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KITKAT), hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        this.startButton = this.findViewById(R.id.btn_livewallpaper_submit);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!MainActivity.this.isAppInstalled("com.ss.android.ugc.boom")) {
                    Toast.makeText(MainActivity.this, R.string.app_livewallpaper_install_app_tips, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.pm_livepicture_openvigo, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
}
