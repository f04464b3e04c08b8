/*
 * Checks the static Utils helpers under Robolectric. Before each test the game's activity is
 * launched, and its onCreate makes it UnityPlayer.currentActivity, where the helpers find it.
 * Packages are added to the shadow package manager, started activities are read back from the
 * activity's shadow, and files are written to the emulated Pictures and files directories. The
 * share test follows the chooser down to the content URI it carries and queries that URI for the
 * file's size.
 */
package nativeUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import desert.nomad.survival.raft.skies.adventure.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Jobs 4 to 8: Unity's helpers, with the launched game as Unity's current activity. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Built anew before each test; the package manager, the started-activity queue and the files
     * directory used below all come from it.
     */
    private Activity activity;

    @Before
    public void launchGame() {
        // setup() runs onCreate, which makes this activity UnityPlayer.currentActivity before any
        // helper is called.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * The package is known to the package manager but has no launcher activity, so there is
     * nothing to start for it.
     */
    private void installPackageWithoutLauncher(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void countsTheFilesOfAnAssetsFolder() {
        // The levels asset folder is expected to hold three files, and a folder that does not
        // exist counts as zero rather than failing.
        assertEquals(3, Utils.GetAssetsFilesCount("levels"));
        assertEquals(0, Utils.GetAssetsFilesCount("missing"));
    }

    @Test
    public void findsOnlyInstalledPackages() {
        installPackageWithoutLauncher("com.example.other");

        assertTrue(Utils.IsPackageExists("com.example.other"));
        assertFalse(Utils.IsPackageExists("com.example.unknown"));
        // An empty package name counts as not installed.
        assertFalse(Utils.IsPackageExists(""));
    }

    @Test
    public void launchesOnlyAnAppWithALauncher() {
        installPackageWithoutLauncher("com.example.other");
        Utils.LaunchApplication("com.example.other");
        // Nothing is started for a package without a launcher, so the queue of started activities
        // stays empty.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The game's own package has UnityPlayerActivity as its launcher, so that activity is the
        // one started.
        Utils.LaunchApplication(activity.getPackageName());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void savesTheImageInPicturesAndScansIt() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        byte[] bytes = {1, 2, 3};

        // Only Pictures is created here, so the Game subfolder is left to SaveImage.
        Utils.SaveImage(bytes, "Game", "shot.png");

        File saved = new File(pictures, "Game/shot.png");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The saved path must also have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void sharesTheImageThroughAChooser() throws Exception {
        // The image lies in the app's private files directory, so another app can reach it only
        // through a content URI.
        File shot = new File(activity.getFilesDir(), "shot.jpg");
        Files.write(shot.toPath(), new byte[] {4, 5, 6});
        Utils.Share("message", "subject", shot.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI with read permission granted, so the receiving app can
        // open it.
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The query shows that the URI resolves to the written file: its size column reads 3, the
        // number of bytes written.
        try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
            file.moveToFirst();
            assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
