/*
 * Robolectric tests for the download manager screen and its three tabs. The ongoing tab is driven
 * by DownloadService downloading from a local FileServer, with runService and await from
 * DownloadServiceTest. The finished tab reads files written into the open and hidden folders on
 * external storage. Settings turns the PIN on and off and changes it, which moves files between
 * those folders. The tests share the static DownloadService.downloadList, the PIN preferences and
 * files on external storage.
 */
package com.landania.videodownloader;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.landania.videodownloader.DownloadManager.DownloadManagerRoot;
import com.landania.videodownloader.DownloadManager.DownloadService;
import com.landania.videodownloader.DownloadManager.FinishedDownloads.FinishedDownloadsFragment;
import com.landania.videodownloader.DownloadManager.OngoingDownloads.OnGoingBean;
import com.landania.videodownloader.DownloadManager.OngoingDownloads.OnGoingDownloadFramgent;
import com.landania.videodownloader.DownloadManager.Settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static com.landania.videodownloader.DownloadServiceTest.await;
import static com.landania.videodownloader.DownloadServiceTest.runService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Application app;
    private DownloadManagerRoot activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that a list left by another test shows neither as ongoing rows nor as busy
        // files to leave out of the finished list.
        DownloadService.downloadList = null;
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    private void open(String page) {
        // A "settings" page extra opens the settings tab; without one the ongoing tab opens.
        Intent intent = new Intent(app, DownloadManagerRoot.class).putExtra("page", page);
        activity = Robolectric.buildActivity(DownloadManagerRoot.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // 100 ms of main looper time lets fragment transactions and posted updates run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        idle();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private View row(int listId, int pos) {
        return list(listId).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(String... fields) {
        idle();
        // Two values fill the new PIN and its confirmation, as when turning PIN on; three add the
        // current PIN first, as when changing it, e.g. ok("1234", "5678", "5678").
        int[] ids = fields.length == 2 ? new int[]{R.id.etPin, R.id.etPinConfirm}
                : new int[]{R.id.etCurrentPin, R.id.etPin, R.id.etPinConfirm};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog().findViewById(ids[i])).setText(fields[i]);
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String pinError() {
        CharSequence error = ((EditText) dialog().findViewById(R.id.etPin)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Both download folders are named by string resources and sit directly under external storage.
     */
    private static File folder(int name) {
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(name));
    }

    /**
     * The file holds size zero bytes, so its size label is known in advance: 1536 bytes shows as
     * "1.5 KB".
     */
    private static File write(File folder, String name, int size) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void navigationSwitchesTabs() {
        open(null);
        assertTrue(shown() instanceof OnGoingDownloadFramgent);
        tab(R.id.navigation_finished);
        assertTrue(shown() instanceof FinishedDownloadsFragment);
        tab(R.id.navigation_settings);
        assertTrue(shown() instanceof SettingsFragment);
        tab(R.id.navigation_downloading);
        assertTrue(shown() instanceof OnGoingDownloadFramgent);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("Screen: DownloadManager")));

        open("settings");
        assertTrue(shown() instanceof SettingsFragment);
    }

    @Test
    public void ongoingRowPausesResumesAndCancels() throws Exception {
        try (FileServer server = new FileServer()) {
            server.gated = true;
            open(null);
            // The empty image shows while nothing is downloading.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoDownload).getVisibility());
            DownloadService.addDownload(app, server.url("clip.mp4"), "clip.mp4", "video/mp4");
            runService(app);
            // Waits until one row exists and exactly 1024 bytes of the 64 KB file are in, so the
            // labels read "1 KB" and " / 64 KB".
            await(() -> list(R.id.rvOngoingDownloads).getAdapter().getItemCount() == 1
                    && DownloadService.downloadList.get(0).downloaded == 1024);
            idle();
            View row = row(R.id.rvOngoingDownloads, 0);
            assertEquals("clip.mp4", text(row, R.id.tvFileName));
            assertEquals("1 KB", text(row, R.id.tvProgress));
            assertEquals(" / 64 KB", text(row, R.id.tvTotalSize));
            assertEquals("Pause", text(row, R.id.tvDelete));
            assertEquals(View.GONE, activity.findViewById(R.id.ivNoDownload).getVisibility());

            // Each click is carried out when the service runs; the label flips to "Resume" and
            // then back to "Pause".
            row.findViewById(R.id.clPauseResume).performClick();
            runService(app);
            await(() -> text(row(R.id.rvOngoingDownloads, 0), R.id.tvDelete).equals("Resume"));
            row(R.id.rvOngoingDownloads, 0).findViewById(R.id.clPauseResume).performClick();
            runService(app);
            await(() -> text(row(R.id.rvOngoingDownloads, 0), R.id.tvDelete).equals("Pause"));

            // The old row view is kept past the cancel; clicking it after its row is gone starts
            // no service. The cancel also deletes the partial file, and the empty image returns.
            View last = row(R.id.rvOngoingDownloads, 0);
            last.findViewById(R.id.clCancel).performClick();
            runService(app);
            await(() -> list(R.id.rvOngoingDownloads).getAdapter().getItemCount() == 0);
            last.findViewById(R.id.clPauseResume).performClick();
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(DownloadServiceTest.downloaded("clip.mp4").exists());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoDownload).getVisibility());
        }
    }

    @Test
    public void finishedFilesOpenDeleteAndRefresh() throws Exception {
        // 1536 bytes shows as "1.5 KB"; opening the row sends ACTION_VIEW with the file URI and
        // the MIME type of its extension.
        File clip = write(folder(R.string.download_directory), "clip.mp4", 1536);
        open(null);
        tab(R.id.navigation_finished);
        View row = row(R.id.rvFinishedDownloads, 0);
        assertEquals("clip.mp4", text(row, R.id.tvFileName));
        assertEquals("1.5 KB", text(row, R.id.tvFileSize));

        row.findViewById(R.id.clOpen).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(clip), view.getData());
        assertEquals("video/mp4", view.getType());

        write(folder(R.string.download_directory), "new.mp4", 10);
        // The finish broadcast makes the tab reload from disk and pick up the file written after
        // it opened.
        app.sendBroadcast(new Intent(DownloadService.DOWNLOAD_BROADCAST)
                .putExtra(DownloadService.ACTION, DownloadService.DOWNLOAD_FINISH));
        idle();
        assertEquals(2, list(R.id.rvFinishedDownloads).getAdapter().getItemCount());

        row(R.id.rvFinishedDownloads, 0).findViewById(R.id.clDelete).performClick();
        // The name is read off row 0 rather than assumed, as the test does not fix the order of
        // the two files.
        File first = new File(folder(R.string.download_directory), text(row(R.id.rvFinishedDownloads, 0), R.id.tvFileName));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(first.exists());
        assertEquals(1, list(R.id.rvFinishedDownloads).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ivNoFiles).getVisibility());

        row(R.id.rvFinishedDownloads, 0).findViewById(R.id.clDelete).performClick();
        // Deleting the last file shows both empty views.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list(R.id.rvFinishedDownloads).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoFiles).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoFiles).getVisibility());
    }

    @Test
    public void finishedListLeavesOutOngoingHiddenMarkersAndNamesWithoutDot() throws Exception {
        // A plain file named like the folder lists nothing and shows the empty image; it is
        // removed so that a real folder can be created below.
        assertTrue(folder(R.string.download_directory).createNewFile());
        open(null);
        tab(R.id.navigation_finished);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivNoFiles).getVisibility());
        folder(R.string.download_directory).delete();

        write(folder(R.string.download_directory), "open.mp4", 1);
        File hidden = folder(R.string.hidden_download_directory);
        write(hidden, "hidden.mp4", 1);
        write(hidden, "BUSY.MP4", 1);
        write(hidden, ".nomedia", 0);
        write(hidden, "nodot", 1);
        // With a PIN set, only hidden.mp4 is listed. open.mp4 in the open folder is not shown,
        // BUSY.MP4 matches the ongoing busy.mp4 despite its case, and .nomedia and nodot are left
        // out.
        OnGoingBean busy = new OnGoingBean();
        busy.name = "busy.mp4";
        DownloadService.downloadList = new ArrayList<>();
        DownloadService.downloadList.add(busy);
        BrowserTest.setPin(app);
        // Leaving the tab and coming back reloads the list, so the new PIN and downloadList take
        // effect.
        tab(R.id.navigation_downloading);
        tab(R.id.navigation_finished);
        assertEquals(1, list(R.id.rvFinishedDownloads).getAdapter().getItemCount());
        assertEquals("hidden.mp4", text(row(R.id.rvFinishedDownloads, 0), R.id.tvFileName));
        assertEquals(View.GONE, activity.findViewById(R.id.ivNoFiles).getVisibility());
    }

    @Test
    public void pinSwitchHidesFolderAndChangePinAndOffShowsIt() throws Exception {
        File clip = write(folder(R.string.download_directory), "clip.mp4", 1);
        open("settings");
        View settings = shown().getView();
        settings.findViewById(R.id.switchPINProtect).performClick();
        // Turning PIN on moves the clip into the hidden folder with a .nomedia file and deletes
        // the MediaStore entry for its old path.
        ok("1234", "1234");
        assertTrue(app.getSharedPreferences("downloadmanagerpreferences", 0).getBoolean("prefskeypinset", false));
        assertFalse(clip.exists());
        assertTrue(new File(folder(R.string.hidden_download_directory), "clip.mp4").exists());
        assertTrue(new File(folder(R.string.hidden_download_directory), ".nomedia").exists());
        assertTrue(shadowOf(app.getContentResolver()).getDeleteStatements().stream().anyMatch(d ->
                d.getUri().equals(MediaStore.Files.getContentUri("external")) && d.getSelectionArgs()[0].equals(clip.getPath())));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvChangePIN).getVisibility());

        settings.findViewById(R.id.tvChangePIN).performClick();
        ok("1234", "5678", "5678");
        assertEquals("5678", app.getSharedPreferences("downloadmanagerpreferences", 0).getString("prefskeypinvalue", ""));

        // Turning PIN off asks for nothing. It moves the clip back, leaves no .nomedia in the open
        // folder, sends a media scan for the file and hides Change PIN.
        settings.findViewById(R.id.switchPINProtect).performClick();
        assertFalse(app.getSharedPreferences("downloadmanagerpreferences", 0).getBoolean("prefskeypinset", true));
        assertTrue(clip.exists());
        assertFalse(new File(folder(R.string.download_directory), ".nomedia").exists());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(clip).equals(i.getData())));
        assertEquals(View.GONE, settings.findViewById(R.id.tvChangePIN).getVisibility());
    }

    @Test
    public void pinDialogsRejectShortMismatchedAndWrongPins() {
        open("settings");
        View settings = shown().getView();
        settings.findViewById(R.id.switchPINProtect).performClick();
        // A short PIN gets the length error; a mismatch gets its own error and clears only the
        // confirmation field.
        ok("12", "12");
        assertEquals("Enter 4 digit PIN", pinError());
        ok("1234", "4321");
        assertEquals("PINs do not match", pinError());
        assertEquals("", ((EditText) dialog().findViewById(R.id.etPinConfirm)).getText().toString());
        // Cancelling leaves the switch off and no PIN stored.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(((android.widget.Switch) settings.findViewById(R.id.switchPINProtect)).isChecked());
        assertFalse(app.getSharedPreferences("downloadmanagerpreferences", 0).getBoolean("prefskeypinset", false));

        BrowserTest.setPin(app);
        open("settings");
        shown().getView().findViewById(R.id.tvChangePIN).performClick();
        // A wrong current PIN is marked on that field and cleared; a short new PIN keeps the
        // dialog open and the stored PIN stays 1234.
        ok("9999", "5678", "5678");
        EditText current = dialog().findViewById(R.id.etCurrentPin);
        assertEquals("Wrong PIN", current.getError().toString());
        assertEquals("", current.getText().toString());
        ok("1234", "56", "56");
        assertEquals("Enter 4 digit PIN", pinError());
        assertTrue(dialog().isShowing());
        assertEquals("1234", app.getSharedPreferences("downloadmanagerpreferences", 0).getString("prefskeypinvalue", ""));
    }

    @Test
    public void sizeLabelsUseTheLargestUnitReached() {
        OnGoingBean bean = new OnGoingBean();
        // Each size uses the largest unit it reaches: 1536/1024 = 1.5 KB, 5<<20 is 5 MB and 3<<30
        // is 3 GB. Whole values show no decimal, and under 1024 the bytes are shown as they are.
        long[] sizes = {512, 1536, 5L << 20, 3L << 30};
        String[] labels = {"512 Byte(s)", "1.5 KB", "5 MB", "3 GB"};
        for (int i = 0; i < sizes.length; i++) {
            bean.size = sizes[i];
            assertEquals(labels[i], bean.getTotalSize());
        }
    }
}
