/*
 * Application class that loads a native library and installs the crash reporter when the app
 * starts. It also offers static lookups used by the crash and push code: the activity class and
 * its name for notification intents, a key read from the manifest meta-data, and fixed version and
 * package strings.
 */
package sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

import desert.nomad.survival.raft.skies.adventure.UnityPlayerActivity;

public class MyApplication extends MultiDexApplication {

    public static Class getActivityClass() {
        return UnityPlayerActivity.class;
    }

    public static String getActivityName() {
        return UnityPlayerActivity.class.getName();
    }
    
    public static String getAppName(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the value from the application's manifest meta-data; "n/a" is returned only
            // when the package lookup itself fails.
            return ai.metaData.getString("com.inappertising.ads.APPLICATION_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "n/a";
    }

    public static String getVersion() {
        return "0.12";
    }

    public static String getPackage() {
        return "desert.nomad.survival.raft.skies.adventure";
    }

    public MyApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // attach is reached only if loadLibrary returns, and an Exception thrown by either call is
        // ignored.
        try {
            System.loadLibrary("crashhandler");
            CrashReportHandler.attach(this);
        }catch (Exception e) {;}
    }
}
