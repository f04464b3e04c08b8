/*
 * Starts the app from its manifest, as Android starts it. The test checks three things: the
 * application class, that a CrashReportHandler is the default uncaught-exception handler once the
 * app is up, and that the activity built from the manifest's launch intent becomes
 * UnityPlayer.currentActivity.
 */
package sdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import com.unity3d.player.UnityPlayer;

import desert.nomad.survival.raft.skies.adventure.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app starts from its manifest, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndLauncherActivityBecomesUnityCurrentActivity() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);

        // The activity is built from the package's own launch intent rather than a bare one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
