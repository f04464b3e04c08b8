/*
 * Schedules local notifications that survive process restarts. A single shared instance keeps
 * pending PushInfo entries in a TreeSet plus an id-keyed map. It rewrites a text file in the cache
 * directory after each change and keeps one AlarmManager alarm set for the earliest future entry.
 * When that alarm fires, DateTimePushReceiver reloads the entries if needed and shows the first
 * entry of the set once it is due; it then drops that entry or re-adds it one interval later.
 * Mutations go through the instance's lock, and addInfoSet and delInfoSet call loadSetFromFile
 * themselves before touching the collections.
 */
package sdk.push.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import sdk.MyApplication;

public class DateTimeService {

    /**
     * Notifications are posted to this one channel on API 26 and later.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID_000";
    public final static String TAG = "[Unity]";

    /**
     * Receives the alarm broadcast that createNextNotification schedules. After a process restart
     * the set is null and is read back from the file first.
     */
    public static class DateTimePushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // loadSetFromFile returns at once when the set exists but is empty, so an empty
            // in-memory set is not read again.
            if (DateTimeService.getInstance().pushInfoSet == null || DateTimeService.getInstance().pushInfoSet.size() == 0) {
                DateTimeService.getInstance().loadSetFromFile(context);
            }

            if (DateTimeService.getInstance().pushInfoSet != null && DateTimeService.getInstance().pushInfoSet.size() > 0) {

                PushInfo pushInfo;
                // Only the first entry in the TreeSet's ordering is examined per broadcast. It is
                // read under the same lock that the synchronized methods use.
                synchronized (DateTimeService.getInstance()) {
                    pushInfo = DateTimeService.getInstance().pushInfoSet.iterator().next();
                }

                long now = (new Date()).getTime();

                // If the first entry is not yet due, the broadcast is ignored.
                if (now >= pushInfo.time) {
                    try
                    {
                        int iconId = context.getResources().getIdentifier(pushInfo.icon, "drawable",
                                context.getPackageName());
                        int iconBigId = context.getResources().getIdentifier(pushInfo.iconBig, "drawable",
                                context.getPackageName());

                        // A missing icon fails the showing, so the entry is removed and rescheduled
                        // below like any other failure instead of staying first in the set.
                        if (iconId == 0 || iconBigId == 0) {
                            throw new Resources.NotFoundException(pushInfo.icon + " or " + pushInfo.iconBig);
                        }

                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Cancelling first replaces any notification still shown under the same
                        // id.
                        notificationManager.cancel(pushInfo.id);
                        Intent intentLaunchActivity = new Intent(context, MyApplication.getActivityClass());
                        intentLaunchActivity.setAction(MyApplication.getActivityName());
                        // Request code pushInfo.id gives each push its own PendingIntent, and the
                        // PUSH_INFO extra carries the push id to the launched activity.
                        intentLaunchActivity.putExtra("PUSH_INFO", pushInfo.id);
                        // NEW_TASK is needed to start an activity from a receiver context, and
                        // CLEAR_TASK replaces any existing task of the app.
                        intentLaunchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
                        PendingIntent launchIntent = PendingIntent.getActivity(context, pushInfo.id, intentLaunchActivity, PendingIntent.FLAG_IMMUTABLE);


                        Notification.Builder notificationBuilder = new Notification.Builder(context)
                                .setSmallIcon(iconId)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconBigId))
                                .setContentTitle(pushInfo.title)
                                .setContentText(pushInfo.description);

                        if (Build.VERSION.SDK_INT >= 26){
                            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);

                            // The channel is created once with low importance and reused
                            // afterwards. Changing its name or importance here has no effect on
                            // devices that already have it.
                            if (notificationChannel == null) {
                                notificationChannel = new NotificationChannel(CHANNEL_ID, MyApplication.getAppName(context), NotificationManager.IMPORTANCE_LOW);
                                notificationChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }

                            notificationBuilder.setChannelId(CHANNEL_ID);
                        }

                        notificationBuilder.setContentIntent(launchIntent);
                        Notification notification = notificationBuilder.build();
                        //---show the notification---
                        notificationManager.notify(pushInfo.id, notification);
                    }
                    catch (Throwable ex) {
                        ;;
                    }

                    // The entry leaves both collections whether or not showing it succeeded.
                    synchronized (DateTimeService.getInstance()) {
                        DateTimeService.getInstance().pushInfoSet.remove(pushInfo);
                        DateTimeService.getInstance().IDintoObj.remove(pushInfo.id);
                    }

                    // countLeft counts the remaining shows. An entry with 3 is re-added with time
                    // + delay and countLeft 2, an entry with 1 is dropped after this show, and an
                    // entry with 0 is re-added each time without changing. Both branches write the
                    // file, which also reschedules the alarm.
                    if (pushInfo.countLeft != 1) {
                        pushInfo.time += pushInfo.delay;
                        if (pushInfo.countLeft != 0) {
                            pushInfo.countLeft--;
                        }
                        DateTimeService.getInstance().addInfoSet(pushInfo, context);
                    } else {
                        DateTimeService.getInstance().writeSetInFile(context);
                    }
                }
            }
        }
    }

    /**
     * Both hold the same entries, the map giving lookup by id; they stay null until
     * loadSetFromFile runs.
     */
    private Set<PushInfo> pushInfoSet = null;
    private Map<Integer, PushInfo> IDintoObj = null;

    // Schedules the alarm for the earliest pending push that is still in the future
    private synchronized void createNextNotification(Context context) {
        if (pushInfoSet != null && pushInfoSet.size() > 0) {
            long minTime = Long.MAX_VALUE;
            long now = new Date().getTime();
            PushInfo bestPI = null;

            for (PushInfo pi : pushInfoSet) {
                // Entries already due are skipped, so if none lies in the future no new alarm is
                // set.
                if (pi.time > now && pi.time < minTime) {
                    minTime = pi.time;
                    bestPI = pi;
                }
            }

            if (bestPI != null) {
                try
                {
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                    // A fixed request code with an identical Intent makes every call refer to the
                    // same PendingIntent. cancel therefore removes the alarm set before, and only
                    // one is ever pending.
                    final int id = 1488;

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                            new Intent(context, DateTimePushReceiver.class), PendingIntent.FLAG_IMMUTABLE);

                    alarmManager.cancel(pendingIntent);

                    // From API 23 the alarm fires exactly even in Doze idle. API 19 to 22 uses
                    // setExact, since plain set may be deferred there; before 19, set is already
                    // exact.
                    if (Build.VERSION.SDK_INT >= 23) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, minTime, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= 19) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, minTime, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, minTime, pendingIntent);
                    }
                }
                catch (Throwable ex) {
                    ;;
                }
            }

        }
    }


    private static DateTimeService _instance = null;

    /**
     * Lazily created single instance shared by the receiver and PushManager.
     */
    public static DateTimeService getInstance() {
        if (_instance == null) {
            _instance = new DateTimeService();
        }
        return _instance;
    }

    /**
     * Writes a count line followed by eight lines per entry: time, title, description, icon,
     * iconBig, id, delay and countLeft. loadSetFromFile reads them back in the same order, so the
     * two must change together, and each field is expected to fit on one line. Write errors are
     * swallowed, and the alarm is rescheduled either way.
     */
    private synchronized void writeSetInFile(Context context) {
        BufferedWriter writer = null;
        final String filePath = context.getCacheDir() + "/setFile.dat";

        try {
            File file = new File(filePath);
            file.deleteOnExit();

            writer = new BufferedWriter(new FileWriter(filePath));

            StringBuilder str = new StringBuilder();

            str.append(pushInfoSet.size());
            str.append("\n");
            for (PushInfo pi : pushInfoSet) {
                str.append(pi.time);
                str.append("\n");
                str.append(pi.title);
                str.append("\n");
                str.append(pi.description);
                str.append("\n");
                str.append(pi.icon);
                str.append("\n");
                str.append(pi.iconBig);
                str.append("\n");
                str.append(pi.id);
                str.append("\n");
                str.append(pi.delay);
                str.append("\n");
                str.append(pi.countLeft);
                str.append("\n");
            }

            writer.write(str.toString());

        } catch (Exception e) {
            ;
        } finally {
            if (writer!=null) try { writer.close(); } catch (Exception e) {};
        }
        createNextNotification(context);
    }

    /**
     * An id already present is ignored and the existing entry is kept. A new entry is stored in
     * both collections, then written and rescheduled.
     */
    public synchronized void addInfoSet(PushInfo newPushInfo, Context context) {
        if (pushInfoSet == null) {
            loadSetFromFile(context);
        }

        if (!IDintoObj.containsKey(newPushInfo.id)) {
            IDintoObj.put(newPushInfo.id, newPushInfo);
            pushInfoSet.add(newPushInfo);
            writeSetInFile(context);
        }
    }

    /**
     * An unknown id changes nothing; otherwise the entry leaves both collections and the file is
     * rewritten.
     */
    public synchronized void delInfoSet(int idPush, Context context) {
        if (pushInfoSet == null) {
            loadSetFromFile(context);
        }

        if (IDintoObj.containsKey(idPush)) {
            PushInfo pushInfo = IDintoObj.get(idPush);
            pushInfoSet.remove(pushInfo);
            IDintoObj.remove(idPush);
            writeSetInFile(context);
        }
    }

    /**
     * Reads the file once per process and returns without touching it when the set already exists.
     * A missing file gives empty collections, and a parse error stops reading but keeps the
     * entries read so far. It ends by scheduling the next alarm.
     */
    public synchronized void loadSetFromFile(Context context) {

        if (pushInfoSet != null) {
            return;
        }

        IDintoObj = new TreeMap<>();
        pushInfoSet = new TreeSet<>();

        final String filePath = context.getCacheDir() + "/setFile.dat";

        File file = new File(filePath);
        if (file.exists()) {
            BufferedReader reader=null;
            try {
                reader = new BufferedReader(new FileReader(filePath));
                int len = Integer.parseInt(reader.readLine());

                for (int i = 0; i < len; i++) {
                    PushInfo tmpPushInfo = new PushInfo();
                    tmpPushInfo.time = Long.parseLong(reader.readLine());
                    tmpPushInfo.title = reader.readLine();
                    tmpPushInfo.description = reader.readLine();
                    tmpPushInfo.icon = reader.readLine();
                    tmpPushInfo.iconBig = reader.readLine();
                    tmpPushInfo.id = Integer.parseInt(reader.readLine());
                    tmpPushInfo.delay = Long.parseLong(reader.readLine());
                    tmpPushInfo.countLeft = Integer.parseInt(reader.readLine());

                    IDintoObj.put(tmpPushInfo.id, tmpPushInfo);
                    pushInfoSet.add(tmpPushInfo);
                }

            } catch (Exception e) {
                ;
            } finally {
                if (reader!=null) try { reader.close(); } catch (Exception e) {};
            }

        }

        createNextNotification(context);
    }

    /**
     * Writing the empty set leaves a file with count 0, and createNextNotification then finds
     * nothing to schedule. An alarm that still fires meets an empty set and shows nothing.
     */
    public synchronized void stopAll(Context context) {
        pushInfoSet = new TreeSet<>();
        IDintoObj = new TreeMap<>();
        writeSetInFile(context);
    }

}
