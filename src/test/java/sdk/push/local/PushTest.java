/*
 * Drives local notifications from scheduling to display. PushManager puts entries into
 * DateTimeService, which keeps them sorted by time in memory and in setFile.dat in the cache
 * directory, and sets an alarm. Firing that alarm, or sending DateTimePushReceiver a broadcast,
 * shows entries that are due. Before each test the service's singleton is cleared by reflection
 * and the game is launched, and the tests then hold the shadow alarm and notification managers.
 * Most assertions index into the file: index 0 is the count, entry n starts at 1 + 8n, and within
 * an entry the id sits 5 lines and countLeft 7 lines after the time.
 */
package sdk.push.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import desert.nomad.survival.raft.skies.adventure.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 9 to 13: local notifications, as the game schedules them and the alarm shows them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launchGame() throws Exception {
        // Done before launch, so no schedule held in memory carries over from an earlier test.
        dropScheduleInMemory();
        app = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplicationContext();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** As a new process starts: the schedule is only in the cache file. */
    private static void dropScheduleInMemory() throws Exception {
        // The field is private and static, so it needs setAccessible and a null target object.
        Field instance = DateTimeService.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The cache file: a count, then eight lines an entry (time, title, text, icons, id, interval, countLeft). */
    private List<String> cacheFile() throws Exception {
        // Reading the file as it is on disk shows what a restarted process would load.
        return Files.readAllLines(new File(app.getCacheDir(), "setFile.dat").toPath());
    }

    private void receiveAlarm() {
        // The broadcast goes to the receiver directly, as the alarm's would, and idling the main
        // looper delivers it before the test goes on.
        app.sendBroadcast(new Intent(app, DateTimeService.DateTimePushReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmForTheEarliestEntryShowsEachDueNotification() throws Exception {
        // startPush takes id, delay in seconds from now, interval in seconds, title, text and
        // count; entries 3 and 4 are already past due, 2 is due in a minute, 1 in an hour.
        PushManager.startPush(1, 3600, 60, "Later", "later text", 1);
        PushManager.startPush(2, 60, 60, "Sooner", "sooner text", 1);
        PushManager.startPush(3, -2, 60, "Due", "due text", 1);
        PushManager.startPush(4, -1, 60, "Also due", "text", 1);

        List<String> file = cacheFile();
        assertEquals("4", file.get(0));
        // Sorted by time, the third entry starts at index 17 and its id at 22, which is entry 2;
        // the pending alarm is at that entry's time, not at a past-due one.
        assertEquals("2", file.get(1 + 16 + 5));
        assertEquals(Long.parseLong(file.get(1 + 16)), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Firing the alarm shows entry 3, the earliest past-due entry, and its content intent
        // opens the game with the entry's id in PUSH_INFO.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = notifications.getNotification(3);
        assertEquals("Due", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("due text", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CHANNEL_ID_000", shown.getChannelId());
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("PUSH_INFO", 0));

        // A further receipt shows entry 4; each entry had a count of 1 and is gone once shown,
        // leaving entries 1 and 2.
        receiveAlarm();
        Notification next = notifications.getNotification(4);
        assertEquals(4, shadowOf(next.contentIntent).getSavedIntent().getIntExtra("PUSH_INFO", 0));
        assertEquals("2", cacheFile().get(0));
    }

    @Test
    public void countedEntryShowsIntervalApartThenIsGone() throws Exception {
        // Count 2, interval 5 s: after the first showing the time moves on by 5000 ms and
        // countLeft at index 8 drops to 1.
        PushManager.startPush(4, -10, 5, "Twice", "text", 2);
        long first = Long.parseLong(cacheFile().get(1));

        receiveAlarm();
        assertEquals(1, notifications.size());
        assertEquals(first + 5000, Long.parseLong(cacheFile().get(1)));
        assertEquals("1", cacheFile().get(8));

        // Clearing makes the size check count only what the second receipt shows; the entry is
        // still past due (−10 s + 5 s = −5 s), so it shows again.
        app.getSystemService(NotificationManager.class).cancelAll();
        receiveAlarm();
        assertEquals(1, notifications.size());
        // After its last showing the entry is removed, leaving a count of 0.
        assertEquals("0", cacheFile().get(0));
    }

    @Test
    public void endlessEntryRepeatsAndEntryNotDueIsLeftAlone() throws Exception {
        // Count 0 means no limit: two receipts move the time from −10 s through −5 s to 0, 10000
        // ms in all, and the count stays 0.
        PushManager.startPush(5, -10, 5, "Always", "text", 0);
        long first = Long.parseLong(cacheFile().get(1));
        receiveAlarm();
        receiveAlarm();
        assertEquals(first + 10000, Long.parseLong(cacheFile().get(1)));
        assertEquals("0", cacheFile().get(8));

        PushManager.stopAll();
        // An entry an hour ahead is not due, so a receipt shows nothing and leaves the file
        // exactly as it was.
        PushManager.startPush(6, 3600, 5, "Later", "text", 1);
        List<String> before = cacheFile();
        app.getSystemService(NotificationManager.class).cancelAll();
        receiveAlarm();
        assertEquals(0, notifications.size());
        assertEquals(before, cacheFile());
    }

    @Test
    public void stopPushStopAllAndRepeatedIdChangeTheSchedule() throws Exception {
        PushManager.startPush(1, 60, 5, "One", "text", 1);
        PushManager.startPush(2, 120, 5, "Two", "text", 1);
        // A repeated id does not add or replace an entry: the count stays 2 and the first entry
        // keeps the title One.
        PushManager.startPush(1, 30, 5, "Again", "text", 1);
        assertEquals("2", cacheFile().get(0));
        assertEquals("One", cacheFile().get(2));

        // Removing entry 1 leaves entry 2 (id at index 6) as the only entry, and the alarm moves
        // to its time.
        PushManager.stopPush(1);
        List<String> file = cacheFile();
        assertEquals("1", file.get(0));
        assertEquals("2", file.get(6));
        assertEquals(Long.parseLong(file.get(1)), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        PushManager.stopAll();
        assertEquals("0", cacheFile().get(0));
    }

    @Test
    public void entriesDueAtTheSameTimeBothStay() throws Exception {
        // The two entries share a time and differ only in id; compareTo breaks the tie on id, so
        // neither replaces the other in the set.
        long at = System.currentTimeMillis() + 60000;
        DateTimeService.getInstance().addInfoSet(new PushInfo(at, 7, "A", "text", "notify_icon", "app_icon", 1, 0), app);
        DateTimeService.getInstance().addInfoSet(new PushInfo(at, 8, "B", "text", "notify_icon", "app_icon", 1, 0), app);
        assertEquals("2", cacheFile().get(0));
    }

    @Test
    public void dueEntryWithAMissingIconIsDroppedAndTheNextOneShows() throws Exception {
        // Entry 7 is ten seconds past due and names an icon the app does not have.
        long due = System.currentTimeMillis() - 10000;
        DateTimeService.getInstance().addInfoSet(new PushInfo(due, 7, "Lost", "text", "missing_icon", "app_icon", 1, 0), app);
        PushManager.startPush(8, -1, 5, "Next", "text", 1);

        // Over two receipts, entry 7 shows nothing and is dropped and entry 8 is shown, which
        // leaves the schedule empty.
        receiveAlarm();
        receiveAlarm();
        assertEquals(1, notifications.size());
        assertEquals("Next", notifications.getNotification(8).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0", cacheFile().get(0));
    }

    @Test
    public void scheduleSavedBeforeARestartIsFoundAgain() throws Exception {
        PushManager.startPush(1, 60, 5, "Saved", "text", 1);
        PushManager.startPush(2, -1, 5, "Due", "text", 1);

        // With the in-memory schedule gone, the receipt can have found entry 2 only in the cache
        // file.
        dropScheduleInMemory();
        receiveAlarm();
        assertEquals("Due", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // After a second drop the new entry joins the schedule read from the file: entry 1 (60 s)
        // comes first with the alarm at its time, then entry 3 (120 s), giving a count of 2.
        dropScheduleInMemory();
        PushManager.startPush(3, 120, 5, "New", "text", 1);
        List<String> file = cacheFile();
        assertEquals("2", file.get(0));
        assertEquals("1", file.get(6));
        assertEquals(Long.parseLong(file.get(1)), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
