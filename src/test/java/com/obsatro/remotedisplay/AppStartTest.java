/*
 * Checks that the app's launcher entry opens MainActivity in its home state. The package manager's
 * launch intent must name MainActivity. Once the activity is set up and the main looper drained,
 * the logo and about button show, while the tap-to-continue prompt and the last-frame image stay
 * gone.
 */
package com.obsatro.remotedisplay;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obsatro.remotedisplay.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentStartsToHomeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Drains work posted to the main thread, so visibility changes queued during setup apply
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.logoView).isShown());
        assertTrue(activity.findViewById(R.id.aboutButton).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.tapToContinueView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lastFrameImageView).getVisibility());
    }
}
