/*
 * Hosts the download manager screen, where a bottom navigation bar swaps one of three fragments
 * (ongoing downloads, finished downloads, settings) into the R.id.content container. onCreate
 * first reports a screen view to the shared analytics tracker. It then calls initialize, which
 * creates the fragments, shows the ongoing tab, attaches the navigation listener and jumps to
 * settings when the launching intent asks for it. The fragment instances live in fields, and the
 * same instance is reattached each time its tab is chosen.
 */
package com.landania.videodownloader.DownloadManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.landania.videodownloader.AppConfig;
import com.landania.videodownloader.DownloadManager.FinishedDownloads.FinishedDownloadsFragment;
import com.landania.videodownloader.DownloadManager.OngoingDownloads.OnGoingDownloadFramgent;
import com.landania.videodownloader.DownloadManager.Settings.SettingsFragment;
import com.landania.videodownloader.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class DownloadManagerRoot extends AppCompatActivity {

    private BottomNavigationView  navigation;
    private FragmentManager frgManager;

    private OnGoingDownloadFramgent onGoingFrag;
    private FinishedDownloadsFragment finishedFrag ;
    private SettingsFragment settingsFragment;

    private Tracker mTracker;

    /**
     * Each tab selection replaces whatever fragment sits in R.id.content with that tab's stored
     * instance. Returning true lets the bar mark the item as selected, while an unknown item id
     * returns false and leaves the selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.navigation_downloading:
                    frgManager.beginTransaction().replace(R.id.content , onGoingFrag ).commit();
                    break;
                case R.id.navigation_finished:
                    frgManager.beginTransaction().replace(R.id.content , finishedFrag ).commit();
                    break;
                case R.id.navigation_settings:
                    frgManager.beginTransaction().replace(R.id.content ,settingsFragment ).commit();
                    break;

                default:
                    result = false;
            }
            return result;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager_root);
        mTracker = AppConfig.getInstance().getDefaultTracker();

        // The screen name is set on the tracker before the hit is built, so this hit carries it,
        // and so do later hits from the same tracker until another screen name is set.
        mTracker.setScreenName("Screen: DownloadManager");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        initialize();

    }

    private void initialize() {
        // The fields start null in every new activity instance, so each onCreate builds its own
        // three fragments, and later tab switches reuse them.
        if(this.onGoingFrag == null) this.onGoingFrag = new OnGoingDownloadFramgent();
        if(this.finishedFrag == null) this.finishedFrag = new FinishedDownloadsFragment();
        if(this.settingsFragment == null) this.settingsFragment = new SettingsFragment();

        // frgManager must be assigned before the listener is attached, because the listener uses
        // it for every tab switch.
        this.frgManager = getSupportFragmentManager();

        // The ongoing tab is the default. If the settings check below passes, a second replace is
        // committed after this one, and since commits run in order, the settings fragment is the
        // one left showing.
        frgManager.beginTransaction().replace(R.id.content , this.onGoingFrag ).commit();
        this.navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Open the settings tab directly when requested by the caller
        final Intent i = this.getIntent();
        final String page = i.getStringExtra("page");
        // A missing extra yields null and keeps the default tab, and the case-insensitive match
        // also accepts "Settings" or "SETTINGS".
        if(page != null &&  page.equalsIgnoreCase("settings") ) {
            frgManager.beginTransaction().replace(R.id.content , this.settingsFragment).commit();
        }

    }




}
