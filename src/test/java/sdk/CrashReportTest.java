/*
 * Sends crash reports to a local CrashReportCollector and reads back what it received. Before each
 * test the collector starts on a free port, its URL goes into the crashreport.url system property
 * and the game is launched. After each test the property and the default handler are cleared and
 * the server is stopped. Uncaught exceptions are thrown on a fresh thread, caught errors are sent
 * through CrashReportHandler.sendCrash, and every report comes back as a map of its form fields.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crashreport.CrashReportCollector;

import desert.nomad.survival.raft.skies.adventure.UnityPlayerActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 and 3: crash reports reach the collector. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private CrashReportCollector collector;

    @Before
    public void startCollectorAndGame() throws Exception {
        // Port 0 lets the system choose a free port; url() gives the port that was chosen.
        collector = new CrashReportCollector(0);
        // Reports are pointed at this collector before the game is launched.
        System.setProperty("crashreport.url", collector.url());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void stopCollector() {
        System.clearProperty("crashreport.url");
        // Clearing the default handler keeps a handler set in one test from catching the next
        // test's crashes.
        Thread.setDefaultUncaughtExceptionHandler(null);
        collector.stop();
    }

    private Map<String, String> crashOnThread(RuntimeException exception) throws Exception {
        Thread thread = new Thread(() -> {
            throw exception;
        });
        thread.start();
        thread.join();
        // join only waits for the thread to end; the report may still be on its way, so up to ten
        // seconds are allowed, and null means none came.
        return collector.next(10000);
    }

    @Test
    public void uncaughtExceptionIsReportedByTheAttachedHandler() throws Exception {
        IllegalStateException exception = new IllegalStateException("boom");
        Map<String, String> report = crashOnThread(exception);

        assertEquals("boom", report.get("message"));
        // The exception was created in this test method, so its trace names that method, and the
        // name starts with the text matched here.
        assertTrue(report.get("stacktrace").contains("CrashReportTest.uncaughtException"));
        assertEquals("desert.nomad.survival.raft.skies.adventure", report.get("package"));
        assertEquals("placeholder-app-key", report.get("app"));
        assertEquals("0.12", report.get("app_version"));
        assertEquals("android", report.get("platform"));
    }

    @Test
    public void uncaughtExceptionGoesOnToTheHandlerBeforeOnceReported() throws Exception {
        // The list is filled on the crashing thread and read on the test thread, hence a
        // thread-safe list.
        List<Map<String, String>> reportedWhenHandedOn = new CopyOnWriteArrayList<>();
        // This handler is installed before attach; it polls with no wait, so it gets a report only
        // if the crash was fully reported before being handed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            try {
                reportedWhenHandedOn.add(collector.next(0));
            } catch (InterruptedException e) {
            }
        });
        // Attached after the handler above, which is the one it must pass the exception on to.
        CrashReportHandler.attach(RuntimeEnvironment.getApplication());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        // A null or missing entry fails here, which means the report had not arrived before the
        // hand-on.
        assertEquals("boom", reportedWhenHandedOn.get(0).get("message"));
    }

    @Test
    public void caughtErrorSentByTheGameIsReported() throws Exception {
        // A caught error from the game carries its own message and trace text, and both are
        // reported unchanged.
        CrashReportHandler.sendCrash("caught", "at Game.Update()");
        Map<String, String> report = collector.next(10000);

        assertEquals("caught", report.get("message"));
        assertEquals("at Game.Update()", report.get("stacktrace"));
    }

    @Test
    public void exceptionWithoutMessageIsReportedWithEmptyMessage() throws Exception {
        Map<String, String> report = crashOnThread(new IllegalStateException());

        // An exception with a null message arrives as an empty message field.
        assertEquals("", report.get("message"));
    }
}
