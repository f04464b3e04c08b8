/*
 * Static helpers for the Unity side on Android. They count entries in the APK assets, check
 * whether a package is installed and launch it, save image bytes into a subfolder of the shared
 * Pictures directory for gallery apps, and share a file with text through the system chooser. Each
 * helper works through UnityPlayer.currentActivity, so it needs a running activity. The methods
 * share no state and can be called in any order. The asset count, image saving and sharing catch
 * their failures and print them instead of throwing.
 */
package nativeUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

public abstract class Utils {
    /**
     * Counts the names AssetManager.list gives directly under path. Any exception yields 0, so a
     * caller can't tell a failed listing from an empty folder.
     */
    public static int GetAssetsFilesCount(String path) {
        try {
            return UnityPlayer.currentActivity.getAssets().list(path).length;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * An empty or null name is rejected before the lookup. Otherwise the package counts as present
     * when getPackageInfo succeeds. NameNotFoundException gives false, and it also covers packages
     * the platform hides from this app.
     */
    public static boolean IsPackageExists(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launcher
     * activity; the call then does nothing and reports nothing.
     */
    public static void LaunchApplication(String packageName) {
        Intent i = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(packageName);

        if (i != null) {
            UnityPlayer.currentActivity.startActivity(i);
        }

    }

    /**
     * Returns to the caller at once and does the work on the UI thread. The caller learns of
     * neither success nor failure, because every exception is printed and dropped. An existing
     * file of the same name is overwritten.
     */
    public static void SaveImage(final byte[] bytes, final String directoryName, final String filename) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File directory = new File(picturesFolder, directoryName);
                    // mkdir runs as a separate process, and waitFor makes sure the directory
                    // exists before the file is opened. If the directory already exists, mkdir
                    // just fails and the write goes ahead.
                    Process proc = Runtime.getRuntime().exec(new String[]{"mkdir", directory.getAbsolutePath()}, null, picturesFolder.getAbsoluteFile());
                    proc.waitFor();

                    File targetFile = new File(directory, filename);

                    FileOutputStream os = new FileOutputStream(targetFile);

                    // The finally block closes the stream even when write throws, and that
                    // exception still reaches the outer catch.
                    try {
                        os.write(bytes);
                    } finally {
                        os.close();
                    }

                    // The scanned path is built by hand and names the same file as targetFile, for
                    // example Pictures/Shots/a.png for directoryName Shots and filename a.png. The
                    // scan makes the image visible to gallery apps, and the listener does nothing.
                    MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{picturesFolder + "/" + directoryName + "/" + filename}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * fileName must be a path under a root that the app's FileProvider configuration exposes;
     * otherwise getUriForFile throws and the share is dropped after printing. The MIME type is
     * always image/jpeg, and message serves as both the shared text and the chooser title.
     */
    public static void Share(String message, String subject, String fileName) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, message);
            // A file: URI would be refused from Android 7, so the file goes out through the app's
            // FileProvider with read access granted.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(UnityPlayer.currentActivity,
                    UnityPlayer.currentActivity.getPackageName() + ".fileprovider", new File(fileName)));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(share, message);
            // An empty array adds no extra targets to the chooser's list.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{});
            UnityPlayer.currentActivity.startActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
