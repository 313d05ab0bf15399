/*
 * Checks that MainActivity's submit button shows an install hint toast while package
 * com.ss.android.ugc.boom is missing, and a toast about opening it once that package is installed
 * in the shadow package manager. The main looper is idled after each click so that the posted
 * toast work runs before the check.
 */
package com.ss.android.ugc.live.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.ss.android.ugc.boom.livewallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void buttonHintsToInstallThenToOpenTheCallingApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.btn_livewallpaper_submit);

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_livewallpaper_install_app_tips), ShadowToast.getTextOfLatestToast());

        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.ss.android.ugc.boom";
        // Installing the package between clicks is all that changes the second toast.
        shadowOf(activity.getPackageManager()).installPackage(caller);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pm_livepicture_openvigo), ShadowToast.getTextOfLatestToast());
    }
}
