/*
 * Reports crashes and other errors to a remote endpoint. Once attach installs it,
 * uncaughtException turns the throwable into a message and a stack-trace string and hands them to
 * sendCrash. sendCrash starts a thread that adds app, OS and device details, sends everything as
 * one form, and logs each line of the reply. The public sendCrash lets other code report errors
 * that did not crash, using the current activity as context. After starting the report, the
 * handler passes the crash on to the handler that was the default before it.
 */
package sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import desert.nomad.survival.raft.skies.adventure.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide default handler. Each report is posted as a form-encoded body to the endpoint that
 * the system property crashreport.url names (a fixed address by default) from a background thread.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The context given to attach; crash reports from uncaughtException use it instead of the
     * current activity.
     */
    private Context context;
    /**
     * Captured in the constructor, so it is whatever handler was the default when this object was
     * created.
     */
    private Thread.UncaughtExceptionHandler previous;

    public CrashReportHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * The default handler installed before is kept and still runs after each report.
     */
    public static void attach(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context));
    }

    /**
     * Returns without waiting, and the caller gets no handle to the sending thread.
     * UnityPlayer.currentActivity becomes the context for the report.
     */
    public static void sendCrash(String message, String stackTrace) {
        sendCrash(message, stackTrace, UnityPlayer.currentActivity);
    }
    
    /**
     * Returns the started sender thread so that uncaughtException can join it.
     */
    private static Thread sendCrash(String message, String stackTrace, Context context) {
        Log.d("CrashReportHandler", message + "\n" + stackTrace);
        // Network I/O runs on a new thread, so callers never block on it; only the
        // uncaught-exception path waits a little for it.
        Thread sender = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String os = Integer.toString(Build.VERSION.SDK_INT);
                    String app = MyApplication.getAppName(context);
                    String version = MyApplication.getVersion();
                    String pack = context.getPackageName();

                    // The device id falls back in three steps, each taken only while the value is
                    // still empty: the activity's appMetricID field, then the telephony device ID,
                    // then ANDROID_ID. Each step catches Throwable, so a different activity type,
                    // a missing permission or a null service just moves on to the next step.
                    String device_id = "";
                    
                    try {
                        device_id = ((UnityPlayerActivity) UnityPlayer.currentActivity).appMetricID;
                    } catch (Throwable e) {
                    }

                    if (TextUtils.isEmpty(device_id)) {
                        try {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                            device_id = telephonyManager.getDeviceId();
                        } catch (Throwable e) {
                        }
                    }

                    if (TextUtils.isEmpty(device_id)) {
                        try {
                            device_id = Settings.Secure.getString(context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                        } catch (Throwable e) {
                        }
                    }

                    String device_manufacture = Build.MANUFACTURER;
                    String device_model = Build.MODEL;

                    // A HashMap keeps no key order, so the fields arrive in an unspecified order;
                    // the form format does not depend on it.
                    Map<String, String> parameters = new HashMap<>();

                    parameters.put("platform", "android");
                    parameters.put("os", os);
                    parameters.put("app", app);
                    parameters.put("app_version", version);
                    parameters.put("package", pack);
                    parameters.put("device_id", device_id);
                    parameters.put("device_manufacture", device_manufacture);
                    parameters.put("device_model", device_model);
                    parameters.put("message", message);
                    parameters.put("stacktrace", stackTrace);


                    // build the string to store the data to send
                    StringBuilder data = new StringBuilder();
                    // Each name and value is URL-encoded and pairs are joined with &; for example,
                    // message "x y" becomes message=x+y.
                    for (String name : parameters.keySet()) {
                        if (data.length() > 0) {
                            data.append("&");
                        }
                        data.append(URLEncoder.encode(name, "UTF-8"));
                        data.append("=");
                        // A field with no value, such as a null exception message, is sent empty.
                        String value = parameters.get(name);
                        data.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                    }

                    // After URL encoding the text is ASCII, so the byte count matches
                    // Content-Length whatever the default charset is.
                    byte[] postData = data.toString().getBytes();

                    // send the POST out
                    URL url = new URL(System.getProperty("crashreport.url", "https://crashreports.example/app/stacktrace"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postData);

                    // get the response
                    String line;
                    // getInputStream completes the request and throws for HTTP error status codes,
                    // which ends in the catch below.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = rd.readLine()) != null) {
                        Log.d("CrashReportHandler", "Return: " + line);
                    }
                    rd.close();

                } catch (Exception e) {
                    // Every failure, including network errors and error responses, is only logged
                    // and never retried.
                    Log.d("CrashReportHandler", "FF", e);
                }
            }
        });
        sender.start();
        return sender;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Sends only this throwable's own frames in the form Arrays.toString gives, e.g.
        // [a.B.c(B.java:10), a.D.e(D.java:5)]. With no previous handler, the method returns right
        // after starting the sender, without waiting.
        Thread sender = sendCrash(throwable.getMessage(), Arrays.toString(throwable.getStackTrace()), context);
        // The previous handler (on Android, the one that ends the process) runs once the report
        // is out, or after five seconds.
        if (previous != null) {
            try {
                // An interrupt ends the wait early and is ignored; the previous handler still
                // runs.
                sender.join(5000);
            } catch (InterruptedException e) {
            }
            previous.uncaughtException(thread, throwable);
        }
    }
}
