package com.landania.videodownloader;

import android.app.Application;

import com.golshadi.majid.core.DownloadManagerPro;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker and the one download manager, and the state
 * that the browser and the download service share.
 */
public class AppConfig extends Application {

    /**
     * Name of the folder under external storage that new downloads go to. The browser sets it to
     * the open or the hidden folder before each download.
     */
    public static String DIR_NAME;
    /**
     * While true, opening the download manager asks for the PIN, if one is set.
     */
    public static boolean RELOCK_APP = true;

    private static AppConfig mInstance;
    private Tracker mTracker;
    private DownloadManagerPro mDownloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        DIR_NAME = getString(R.string.download_directory);
    }

    public static synchronized AppConfig getInstance() {
        return mInstance;
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        }
        return mTracker;
    }

    public synchronized DownloadManagerPro getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManagerPro();
        }
        return mDownloadManager;
    }
}
