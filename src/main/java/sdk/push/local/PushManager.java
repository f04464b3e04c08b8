/*
 * Static entry points for the Unity side that turn push requests into DateTimeService calls, each
 * passing the current activity's application context. startPush adds a timed entry, stopPush
 * removes one by id, and stopAll clears them all.
 */
package sdk.push.local;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

public abstract class PushManager {
    /**
     * Names of drawable resources, looked up when the notification is shown.
     */
    private static final String NOTIFY_ICON = "notify_icon";
    private static final String APP_ICON = "app_icon";
    
    /**
     * delay and interval are in seconds. For example, delay 90 gives now + 90,000 ms. countLeft 0
     * repeats forever, and 1 shows once.
     */
    public static void startPush(int id, long delay, long interval, String title, String text, int countLeft) {
        // An interval of 3600 gives a repeat gap of 3,600,000 ms. A second startPush with an id
        // that is still pending is ignored rather than replacing the first.
        long timeNow = (new Date()).getTime();
        long timePush = timeNow + delay * 1000;
        long repeatDelay = interval * 1000;

        DateTimeService.getInstance().addInfoSet(
                new PushInfo(timePush, id, title, text, NOTIFY_ICON, APP_ICON, countLeft, repeatDelay),
                UnityPlayer.currentActivity.getApplicationContext());
    }

    public static void stopAll() {
        DateTimeService.getInstance().stopAll(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * An id with no pending entry has no effect.
     */
    public static void stopPush(int id) {
        DateTimeService.getInstance().delInfoSet(id, UnityPlayer.currentActivity.getApplicationContext());
    }
}
