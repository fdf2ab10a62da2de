/*
 * Runs download commands one at a time on the IntentService worker thread. The static helpers pack
 * an action and extras into an Intent, and onHandleIntent dispatches that Intent to
 * handleDownload, pauseDwd, resumeDwd or cancelDownload, each of which drives the download manager
 * held by AppConfig. handleDownload registers a listener that the manager calls from its download
 * threads. That listener, together with the pause and cancel handlers, keeps the static
 * downloadList in step and sends a DOWNLOAD_BROADCAST whose ACTION extra names the change and
 * whose DOWNLOAD_POS gives the affected row. An entry reaches the list when the manager reports a
 * task as started, so pause, resume and cancel only update rows for tasks that were started
 * through addDownload.
 */
package com.landania.videodownloader.DownloadManager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.landania.videodownloader.AppConfig;
import com.landania.videodownloader.DownloadManager.OngoingDownloads.OnGoingBean;
import com.landania.videodownloader.R;
import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link IntentService} that starts, pauses, resumes and cancels downloads and
 * broadcasts their state changes.
 */
public class DownloadService extends IntentService {

    private static final String TAG = "ARK_DWD_MANAGER";

    /**
     * Shared with the UI. The DOWNLOAD_POS in every broadcast is an index into this list, so
     * receivers must apply the same add and remove steps in the same order. It is created by the
     * first new download. The UI and the download threads read it while others change it, so it
     * is copied on write, and each step that finds an index, changes the list and broadcasts it
     * holds the DownloadService class lock.
     */
    public static List<OnGoingBean> downloadList = null;

    /**
     * These action strings select which handler onHandleIntent runs for a queued intent.
     */
    public static final String ACTION_NEW_DOWNLOAD = "com.mnt.downloader.DownloadManager.action.NEW_DOWNLOAD";
    public static final String ACTION_RESUME_DWD = "com.mnt.downloader.DownloadManager.action.RESUME_DWD";
    public static final String ACTION_PAUSE_DWD = "com.mnt.downloader.DownloadManager.action.PAUSE_DWD";
    public static final String ACTION_CANCEL_DWD = "com.mnt.downloader.DownloadManager.action.CANCEL_DWD";

    public static final String EXTRA_URL = "com.mnt.downloader.DownloadManager.extra.URL";
    public static final String EXTRA_FILE_NAME = "com.mnt.downloader.DownloadManager.extra.FILE_NAME";
    public static final String EXTRA_FILE_TYPE = "com.mnt.downloader.DownloadManager.extra.FILE_TYPE";
    public static final String EXTRA_DWD_ID = "com.mnt.downloader.DownloadManager.extra.DWD_ID";
    /**
     * EXTRA_POS travels with pause, resume and cancel requests, but the handlers look up the
     * current index again by id.
     */
    public static final String EXTRA_POS = "com.mnt.downloader.DownloadManager.extra.POS";


    /**
     * DOWNLOAD_BROADCAST is the intent action that receivers register for, and the ACTION extra
     * holds one of the five status strings below. DOWNLOAD_PAUSED is sent both on pause and on
     * resume, and the entry's paused flag tells receivers which of the two happened.
     */
    public static final String DOWNLOAD_BROADCAST = "com.mnt.downloader.DownloadManager";
    public static final String ACTION = "com.mnt.downloader.DownloadManager.DOWNLOAD_ACTION";
    public static final String DOWNLOAD_STARTED = "com.mnt.downloader.DownloadManager.DOWNLOAD_STARTED";
    public static final String DOWNLOAD_POS = "com.mnt.downloader.DownloadManager.DOWNLOAD_POS";
    public static final String DOWNLOAD_PAUSED = "com.mnt.downloader.DownloadManager.DOWNLOAD_PAUSED";
    public static final String DOWNLOAD_FINISH = "com.mnt.downloader.DownloadManager.DOWNLOAD_FINISH";
    public static final String DOWNLOAD_CANCEL = "com.mnt.downloader.DownloadManager.DOWNLOAD_CANCEL";
    public static final String REFRESH_LIST = "com.mnt.downloader.DownloadManager.REFRESH_LIST";

    public DownloadService() {
        // The string is the name of the IntentService worker thread.
        super("DownloadService");
    }

    /**
     * Starts this service to download the given url. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void addDownload(Context context, String url , String fileName ,String fileType ) {

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_NEW_DOWNLOAD);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_FILE_TYPE, fileType);
        // startService queues the intent, and the service handles queued intents one at a time in
        // arrival order.
        context.startService(intent);
    }

    /**
     * pos is the row's index when the intent is sent. Entries may shift before it is handled, so
     * the service finds the entry again by its id.
     */
    public static void pauseDownload(Context context, int id , int pos) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_PAUSE_DWD);
        intent.putExtra(EXTRA_DWD_ID, id);
        intent.putExtra(EXTRA_POS, pos);
        context.startService(intent);
    }
    /**
     * The list is not touched here. When the manager restarts the task it calls OnDownloadStarted
     * for an id that is already listed, and that path clears paused and broadcasts.
     */
    public static void resumeDownload(Context context, int id , int pos) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_RESUME_DWD);
        intent.putExtra(EXTRA_DWD_ID, id);
        intent.putExtra(EXTRA_POS, pos);
        context.startService(intent);
    }
    public static void cancelDownload(Context context, int id , int pos) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CANCEL_DWD);
        intent.putExtra(EXTRA_DWD_ID, id);
        intent.putExtra(EXTRA_POS, pos);
        context.startService(intent);
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_NEW_DOWNLOAD.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                final String fileType = intent.getStringExtra(EXTRA_FILE_TYPE);
                handleDownload(url ,fileName , fileType);

            } else if (ACTION_CANCEL_DWD.equals(action)) {
                // A missing extra gives -1. No entry has that id, so findPos returns -1 and the
                // handler stops before touching the list.
                int dwdId = intent.getIntExtra(EXTRA_DWD_ID ,-1);
                int pos = intent.getIntExtra(EXTRA_POS ,-1);
                cancelDownload(dwdId , pos);
            } else if (ACTION_PAUSE_DWD.equals(action)) {
                int dwdId = intent.getIntExtra(EXTRA_DWD_ID ,-1);
                int pos = intent.getIntExtra(EXTRA_POS ,-1);
                pauseDwd(dwdId , pos);
            } else if (ACTION_RESUME_DWD.equals(action)) {
                int dwdId = intent.getIntExtra(EXTRA_DWD_ID ,-1);
                int pos = intent.getIntExtra(EXTRA_POS ,-1);
                resumeDwd(dwdId , pos);
            }
        }
    }

    private void resumeDwd(int dwdId, int pos) {
        try {
            // No broadcast is sent from here, so if startDownload throws an IOException, the trace
            // is printed and the row keeps its paused state.
            AppConfig.getInstance().getDownloadManager().startDownload(dwdId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pauseDwd(int dwdId, int pos) {
        // The manager is paused outside the lock. The lock covers only finding the row, setting
        // its flag and broadcasting, so the index that is sent matches the list at the moment of
        // sending.
        AppConfig.getInstance().getDownloadManager().pauseDownload(dwdId);
        synchronized (DownloadService.class) {
            pos = findPos(dwdId);
            if (pos < 0) return;
            downloadList.get(pos).paused = true;
            Intent i = new Intent(DownloadService.DOWNLOAD_BROADCAST);
            i.putExtra(DownloadService.ACTION ,DownloadService.DOWNLOAD_PAUSED);
            i.putExtra(DownloadService.DOWNLOAD_POS ,pos);
            this.sendBroadcast(i);
        }
    }

    /** The entry's index in downloadList now, or -1 when it is not listed. */
    private static int findPos(int dwdId) {
        int pos = 0;
        if (downloadList != null)
            for (OnGoingBean dwd : downloadList) {
                if (dwd.id == dwdId) return pos;
                pos++;
            }
        return -1;
    }

    private void cancelDownload(int downloadId, int pos) {
        // The task is stopped and deleted in the manager first. The row is then removed under the
        // lock, and DOWNLOAD_CANCEL carries the index it had. For example, cancelling index 1 of
        // three rows leaves two, and receivers drop their own row 1.
        AppConfig.getInstance().getDownloadManager().pauseDownload(downloadId);
        AppConfig.getInstance().getDownloadManager().delete(downloadId ,true);
        synchronized (DownloadService.class) {
            pos = findPos(downloadId);
            if (pos < 0) return;
            downloadList.remove(pos);

            Intent i = new Intent(DownloadService.DOWNLOAD_BROADCAST);
            i.putExtra(DownloadService.ACTION ,DownloadService.DOWNLOAD_CANCEL);
            i.putExtra(DownloadService.DOWNLOAD_POS ,pos);
            this.sendBroadcast(i);
        }

    }

    private void handleDownload(String url , String fileName, String fileType) {
        // The list is created by the first new download. Because it is static, it outlives this
        // service instance and is shared by later ones in the same process.
        if(downloadList == null ) downloadList = new CopyOnWriteArrayList<>();

        // init runs again for every new download, each time with a fresh listener bound to this
        // service instance.
        AppConfig.getInstance().getDownloadManager().init(AppConfig.DIR_NAME, 8, new DownloadManagerListener() {
            @Override
            public void OnDownloadStarted(long taskId) {

                synchronized (DownloadService.class) {
                    // A task already in the list is being resumed rather than newly started
                    boolean redun = false;
                    int pos = 0;
                    for(OnGoingBean dwd : downloadList) {
                        if(dwd.id == taskId ) {
                            redun = true;
                            break;
                        }
                        pos++;
                    }

                    // A new task is appended, so its index is size() - 1. With two rows already
                    // listed, the new row is index 2.
                    if(!redun) {

                        final ReportStructure s = AppConfig.getInstance().getDownloadManager().singleDownloadStatus((int) taskId);

                        OnGoingBean bean = new OnGoingBean();
                        bean.id = (int) taskId;
                        // The display name joins the manager's stored name and type, for example
                        // "clip" and "mp4" give "clip.mp4".
                        bean.name = s.name + "." + s.type;
                        bean.icon = getIcon(s.type);
                        downloadList.add(bean);

                        Intent i = new Intent(DownloadService.DOWNLOAD_BROADCAST);
                        i.putExtra(DownloadService.ACTION, DownloadService.DOWNLOAD_STARTED);
                        i.putExtra(DownloadService.DOWNLOAD_POS, downloadList.size() - 1 );
                        DownloadService.this.sendBroadcast(i);
                    }else {
                        // This is the resume path: the existing row's paused flag is cleared and
                        // DOWNLOAD_PAUSED is sent with its index, so receivers read the flag to
                        // show it as running.
                        downloadList.get(pos).paused = false;
                        Intent i = new Intent(DownloadService.DOWNLOAD_BROADCAST);
                        i.putExtra(DownloadService.ACTION ,DownloadService.DOWNLOAD_PAUSED);
                        i.putExtra(DownloadService.DOWNLOAD_POS ,pos);
                        DownloadService.this.sendBroadcast(i);
                    }
                }
            }

            @Override
            public void OnDownloadPaused(long taskId) {
            }

            @Override
            public void onDownloadProcess(long taskId, double percent, long downloadedLength) {

                // Iterating a CopyOnWriteArrayList walks a snapshot, so an add or remove made by
                // another thread during this loop does not throw.
                int pos = 0;
                for(OnGoingBean dwd : downloadList) {
                    if (dwd.id == taskId) {
                        dwd.downloaded = downloadedLength;
                        final ReportStructure s = AppConfig.getInstance().getDownloadManager().singleDownloadStatus((int) taskId);
                        // The file size is read again from the manager's status on each progress
                        // event.
                        dwd.size = s.fileSize;
                        // The cast truncates the percentage, so 42.9 becomes 42.
                        dwd.percent = (int) percent;

                        Intent i = new Intent(DownloadService.DOWNLOAD_BROADCAST);
                        i.putExtra(DownloadService.ACTION, DownloadService.REFRESH_LIST);
                        i.putExtra(DownloadService.DOWNLOAD_POS, pos );
                        DownloadService.this.sendBroadcast(i);
                        break;
                    }
                    pos++;
                }
            }

            @Override
            public void OnDownloadFinished(long taskId) {


            }

            @Override
            public void OnDownloadRebuildStart(long taskId) {

            }

            @Override
            public void OnDownloadRebuildFinished(long taskId) {

            }

            @Override
            public void OnDownloadCompleted(long taskId) {

                synchronized (DownloadService.class) {
                    // The index of the finished row is sent with DOWNLOAD_FINISH after the row is
                    // removed, so receivers remove the same position from their own copy.
                    int pos = 0;
                    for(OnGoingBean dwd : downloadList) {
                        if (dwd.id == taskId) {
                            // The break right after remove ends the walk at the one entry with
                            // this id.
                            downloadList.remove(pos);
                            Intent i = new Intent(DownloadService.DOWNLOAD_BROADCAST);
                            i.putExtra(DownloadService.ACTION, DownloadService.DOWNLOAD_FINISH);
                            i.putExtra(DownloadService.DOWNLOAD_POS, pos);
                            DownloadService.this.sendBroadcast(i);
                            break;
                        }
                        pos++;
                    }
                }


            }

            @Override
            public void connectionLost(long taskId) {
                // Restart the task to recover from the lost connection
                try {
                    AppConfig.getInstance().getDownloadManager().pauseDownload((int) taskId);
                    // A successful restart makes the manager call OnDownloadStarted again. That
                    // call finds the id already listed and takes the resume branch instead of
                    // adding a second row.
                    AppConfig.getInstance().getDownloadManager().startDownload((int) taskId);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        // Only the last extension is stripped, so "video.mp4" becomes "video" and "a.b.mp4"
        // becomes "a.b".
        final String fName = fileName.substring( 0 , fileName.lastIndexOf("."));
        // The id returned by addTask is the one that later appears as taskId in the listener
        // callbacks and as the row's id.
        final int id = AppConfig.getInstance().getDownloadManager().addTask(fName, url , false ,false);
        // Starting the task triggers OnDownloadStarted, which creates the row and broadcasts
        // DOWNLOAD_STARTED.
        try { AppConfig.getInstance().getDownloadManager().startDownload(id); }
        catch (IOException e) { e.printStackTrace(); }

    }

    private int getIcon(String type) {
        // Matching ignores case. Only "mp4" gets its own icon, and every other type, including
        // "3gp" and "3gpp", gets the 3gp icon.
        int res = R.drawable.ic_3gp_file;
        if(type.equalsIgnoreCase("mp4")) res = R.drawable.ic_mp4_file;
        else if(type.equalsIgnoreCase("3gpp")) res = R.drawable.ic_3gp_file;
        else if(type.equalsIgnoreCase("3gp")) res = R.drawable.ic_3gp_file;

        return res;
    }
}
