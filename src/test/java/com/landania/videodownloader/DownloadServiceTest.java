/*
 * Drives DownloadService end to end under Robolectric against a local FileServer. Each test queues
 * work through the service's static helpers, delivers the resulting start intent by hand with
 * runService, then polls with await until the expected broadcast arrives. A receiver registered in
 * setUp turns every DOWNLOAD_BROADCAST into a short "SUFFIX@position" string in events. The tests
 * assert on that shared record, on the static downloadList and on the files written under external
 * storage.
 */
package com.landania.videodownloader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.landania.videodownloader.DownloadManager.DownloadService;
import com.landania.videodownloader.DownloadManager.OngoingDownloads.OnGoingBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private Application app;
    private FileServer server;
    /**
     * Filled only when the main looper is idled, which await does, and kept in arrival order, so
     * index 0 is the first broadcast seen.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset because the field is static and would otherwise carry rows from an earlier test
        // into this test's positions.
        DownloadService.downloadList = null;
        server = new FileServer();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(DownloadService.ACTION);
                // An action ending in .DOWNLOAD_FINISH sent for position 0 becomes
                // DOWNLOAD_FINISH@0, and a broadcast without a position shows as @-1.
                events.add(action.substring(action.lastIndexOf('.') + 1) + "@" + intent.getIntExtra(DownloadService.DOWNLOAD_POS, -1));
            }
        }, new IntentFilter(DownloadService.DOWNLOAD_BROADCAST));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the intent that the app last sent to the service, as Android would. */
    static void runService(Application app) {
        // Robolectric records startService calls instead of running them, so this takes the next
        // pending intent and hands it to a fresh service instance.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms for the download and server threads, then advances the main
        // looper 10 ms so queued broadcasts reach the receiver. After 1000 rounds, about 10 s, the
        // final assertTrue fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    static File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), AppConfig.DIR_NAME + "/" + name);
    }

    /**
     * Returns only once the number of DOWNLOAD_STARTED events has grown past its current count, so
     * back-to-back calls each wait for their own start.
     */
    private void download(String name) throws Exception {
        DownloadService.addDownload(app, server.url(name), name, "video/mp4");
        runService(app);
        long started = events.stream().filter(e -> e.startsWith("DOWNLOAD_STARTED")).count();
        await(() -> events.stream().filter(e -> e.startsWith("DOWNLOAD_STARTED")).count() > started);
    }

    private OnGoingBean row(int pos) {
        return DownloadService.downloadList.get(pos);
    }

    @Test
    public void downloadFetchesWholeFileWithBroadcasts() throws Exception {
        download("clip.mp4");
        await(() -> events.contains("DOWNLOAD_FINISH@0"));
        // All 64 KiB must match byte for byte, and the row has left the list once the download
        // finished.
        assertArrayEquals(server.data, Files.readAllBytes(downloaded("clip.mp4").toPath()));
        assertEquals("DOWNLOAD_STARTED@0", events.get(0));
        assertTrue(events.contains("REFRESH_LIST@0"));
        assertTrue(DownloadService.downloadList.isEmpty());
    }

    @Test
    public void pauseKeepsPartialFileAndResumeCompletesIt() throws Exception {
        // The gated server stops each response after 1024 bytes, which holds the transfer at a
        // known point.
        server.gated = true;
        download("clip.mp4");
        await(() -> row(0).downloaded == 1024);
        DownloadService.pauseDownload(app, row(0).id, 0);
        runService(app);
        await(() -> events.contains("DOWNLOAD_PAUSED@0"));
        assertTrue(row(0).paused);
        // Pausing keeps the 1024 bytes already written, while size still reports the full 65536
        // the server declared.
        assertEquals(1024, downloaded("clip.mp4").length());
        assertEquals(server.data.length, row(0).size);

        DownloadService.resumeDownload(app, row(0).id, 0);
        runService(app);
        await(() -> !row(0).paused);
        // Opening the gate lets the waiting responses send the rest. Waiting for !paused first
        // makes sure the resume was handled before that happens.
        server.gate.countDown();
        await(() -> events.contains("DOWNLOAD_FINISH@0"));
        // A full match shows that the resumed transfer joined on to the 1024 bytes kept at the
        // pause.
        assertArrayEquals(server.data, Files.readAllBytes(downloaded("clip.mp4").toPath()));
    }

    @Test
    public void cancelRemovesRowAndFileAndShiftsLaterRows() throws Exception {
        server.gated = true;
        // All three are in the list at once, each held by the gate.
        download("a.mp4");
        download("b.mp4");
        download("c.mp4");
        int c = row(2).id;
        assertEquals("b.mp4", row(1).name);
        await(() -> downloaded("a.mp4").length() == 1024);
        DownloadService.cancelDownload(app, row(0).id, 0);
        runService(app);
        await(() -> events.contains("DOWNLOAD_CANCEL@0"));
        assertFalse(downloaded("a.mp4").exists());
        // Removing a shifts the later rows: b moves from position 1 to 0 and c from 2 to 1.
        assertEquals("b.mp4", row(0).name);

        // Sent with the positions from before that removal, they still reach c.
        DownloadService.pauseDownload(app, c, 2);
        runService(app);
        // The broadcast carries c's new position 1, not the 2 it was sent with.
        await(() -> events.contains("DOWNLOAD_PAUSED@1"));
        assertTrue(row(1).paused);
        DownloadService.cancelDownload(app, c, 2);
        runService(app);
        await(() -> events.contains("DOWNLOAD_CANCEL@1"));
        assertEquals(1, DownloadService.downloadList.size());
        assertFalse(downloaded("c.mp4").exists());

        // Only b is left, so releasing the gate lets it finish alone at position 0.
        server.gate.countDown();
        await(() -> events.contains("DOWNLOAD_FINISH@0"));
        assertArrayEquals(server.data, Files.readAllBytes(downloaded("b.mp4").toPath()));
    }

    @Test
    public void lostConnectionRestartsTheTask() throws Exception {
        // The first response breaks off after half the file. The test expects exactly one more
        // request, a PAUSED broadcast for the lost connection, and a complete file in the end.
        server.dropFirst = true;
        download("clip.mp4");
        await(() -> events.contains("DOWNLOAD_FINISH@0"));
        assertEquals(2, server.requests);
        assertTrue(events.contains("DOWNLOAD_PAUSED@0"));
        assertArrayEquals(server.data, Files.readAllBytes(downloaded("clip.mp4").toPath()));
    }
}
