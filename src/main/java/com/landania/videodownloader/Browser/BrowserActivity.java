/*
 * Hosts an in-app web browser that loads typed addresses or search terms, switches between phone
 * and desktop user agents, and hands video links to a download service. onCreate builds the
 * toolbar, popup menu, search box and WebView, and attaches them to the listener fields declared
 * lower in the class. The WebViewClient checks each navigation's file extension and, for the
 * listed video types, asks whether to play or download. Every path into the download manager goes
 * through openDownloadManager, which may first ask for a stored four-digit PIN. Start-up, menu
 * actions and started downloads also try to show a cached ad, and request an interstitial one if
 * that throws.
 */
package com.landania.videodownloader.Browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.landania.videodownloader.AppConfig;
import com.landania.videodownloader.DownloadManager.DownloadManagerRoot;
import com.landania.videodownloader.DownloadManager.DownloadService;
import com.landania.videodownloader.R;
import com.eiukxdume.gfjzxmaga89526.AdConfig;
import com.eiukxdume.gfjzxmaga89526.AdListener;
import com.eiukxdume.gfjzxmaga89526.Main;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Implements AdListener, but every ad callback at the end has an empty body, so ad events change
 * no state in this activity.
 */
public class BrowserActivity extends AppCompatActivity implements AdListener {


    /**
     * Loaded once in onCreate and again by the Home menu item. Home also sets clearHistory, so the
     * back stack is reset once this page finishes loading.
     */
    private static final String homePageUrl = "http://home.example";
    /**
     * Request code matched in onRequestPermissionsResult. Results carrying any other code are
     * ignored there.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    private ImageView ivGo;
    private ImageView ivMenu;
    private ProgressBar progressBar;
    private InputMethodManager inputManager;
    private WolfWebView webView;
    private static final String TAG = "BROWSER_LOG";
    private SharedPreferences prefs;
    private PopupMenu popupMenu;
    /**
     * Phone user agent, read from resources. The WebView starts with it, and the desktop toggle
     * switches back to it.
     */
    private String userAganetiPhone;
    private String userAganetDesktop;
    /**
     * True only during the one second after a back press at the start of history. A second press
     * inside that window closes the activity.
     */
    private boolean exit = false;
    /**
     * One-shot flag: set by Home and consumed and reset by onPageFinished on the next finished
     * load.
     */
    private boolean clearHistory = false;
    /**
     * Records which user agent is active, so the desktop menu item knows which way to toggle and
     * which title to show.
     */
    private boolean desktopView = false;
    private FloatingActionButton fabDownloads;
    private EditText etSearchBox;
    private AppBarLayout appbarLayout;
    private Tracker mTracker;
    /**
     * Set in onCreate before the first loadUrl. webViewClient reads it to map a link's extension
     * to a MIME type.
     */
    private MimeTypeMap mime;
    /**
     * Created in onCreate, before any menu click or download dialog can call showCachedAd on it.
     */
    private Main main;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Ad settings are applied before the Main instance is built at the next step.
        AdConfig.setAppId(0);
        AdConfig.setApiKey("YOUR_API_KEY");
        AdConfig.setCachingEnabled(true);
        AdConfig.setPlacementId(0);


        main = new Main(this, this);
        main.start360BannerAd(this);

        // If showing a cached ad throws, an interstitial is requested instead. Every popup menu
        // action and every started download repeat the same pair.
        try {
            main.showCachedAd(AdConfig.AdType.smartwall,this);
        }catch (Exception e){
            main.startInterstitialAd(AdConfig.AdType.smartwall,this);
        }


        // Sends one screen-view hit to Google Analytics each time the activity is created.
        mTracker = AppConfig.getInstance().getDefaultTracker();
        mTracker.setScreenName("Screen: BroswerActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The same file holds the PIN keys "prefskeypinset" and "prefskeypinvalue" that are read
        // below.
        prefs = getSharedPreferences("downloadmanagerpreferences", MODE_PRIVATE);


        // The permission result arrives later in onRequestPermissionsResult. onCreate does not
        // wait for it and goes on building the UI.
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }


        // Keeps the keyboard hidden when the activity opens. inputManager is used later by
        // goListener to hide it again after a navigation.
        this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        userAganetiPhone = getString(R.string.ua_phone);
        userAganetDesktop = getString(R.string.ua_desktop);


        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_browser);
        fabDownloads = (FloatingActionButton) findViewById(R.id.fabDownloads);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);

        appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The offset is negative once the app bar has scrolled up. For example, -40 hides
                // the download button, and returning to 0 shows it again.
                if (verticalOffset < 0) {
                    fabDownloads.hide();
                } else {
                    fabDownloads.show();
                }
            }
        });


        // Runs after setContentView, because the popup is anchored to the ivMenu view found in the
        // layout.
        initializePopUpMenu();
        progressBar = (ProgressBar) findViewById(R.id.progressBarWebView);
        etSearchBox = (EditText) findViewById(R.id.etSearchBox);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivGo = (ImageView) findViewById(R.id.ivGo);

        ivMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });


        etSearchBox.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Keys other than Enter return false, so the EditText still handles normal typing.
                boolean result = false;
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on send Click
                    goListener.onClick(v);
                    result = true;
                }
                return result;
            }
        });

        // The go icon shares goListener with the Enter key, so both navigate the same way.
        ivGo.setOnClickListener(goListener);
        mime = MimeTypeMap.getSingleton();
        webView = (WolfWebView) findViewById(R.id.webView);
        // Allows pinch zoom without on-screen zoom buttons, enables JavaScript and starts in phone
        // view.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(userAganetiPhone);
        webView.loadUrl(homePageUrl);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        // The floating button opens the download manager on its default page. It passes false, so
        // no settings extra is added.
        fabDownloads.setOnClickListener(downloadManager);


    }


    /**
     * Builds the toolbar's overflow popup from menu_browser. Every handled item performs its
     * action and then tries the cached or interstitial ad.
     */
    private void initializePopUpMenu() {
        popupMenu = new PopupMenu(this, findViewById(R.id.ivMenu));
        popupMenu.getMenuInflater().inflate(R.menu.menu_browser,
                popupMenu.getMenu());

        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_show_downloads:
                                openDownloadManager(false);
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;
                            case R.id.action_settings:
                                openDownloadManager(true);
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;

                            case R.id.action_back:
                                // Back and Forward move only when the WebView has history in that
                                // direction. Otherwise the item only triggers the ad.
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                }
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;
                            case R.id.action_forward:
                                if (webView.canGoForward()) {
                                    webView.goForward();
                                }
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;
                            case R.id.action_show_desktop:
                                // Reloads the current URL under the other user agent and retitles
                                // the item to the view it will switch to next. For example, from
                                // phone view a tap sets the desktop agent, sets the title to
                                // mobile_view and sets desktopView to true.
                                String url = webView.getUrl();
                                if (desktopView) {
                                    popupMenu
                                            .getMenu()
                                            .findItem(item.getItemId())
                                            .setTitle(
                                                    getString(R.string.desktop_view));
                                    webView.getSettings().setUserAgentString(
                                            userAganetiPhone);
                                    webView.loadUrl(url);
                                    desktopView = false;

                                } else {
                                    popupMenu
                                            .getMenu()
                                            .findItem(item.getItemId())
                                            .setTitle(
                                                    getString(R.string.mobile_view));
                                    webView.getSettings().setUserAgentString(
                                            userAganetDesktop);
                                    webView.loadUrl(url);
                                    desktopView = true;
                                }
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;
                            case R.id.action_home:
                                webView.loadUrl(homePageUrl);
                                etSearchBox.setText("");
                                // Makes onPageFinished clear the history after the home page
                                // loads, so Back cannot return to pages opened before Home.
                                clearHistory = true;
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;
                            case R.id.action_about:
                                // Shows a dialog built from the about_dilog layout, with only a
                                // Close button.
                                AlertDialog.Builder alert = new AlertDialog.Builder(
                                        BrowserActivity.this);
                                alert.setTitle("Developed by");
                                alert.setNegativeButton("Close", null);
                                alert.setView(R.layout.about_dilog);
                                alert.show();
                                try {
                                    main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }catch (Exception e){
                                    main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                                }
                                break;

                            default:
                                break;
                        }

                        // Returns true for every item, including unknown ids, so the click always
                        // counts as handled.
                        return true;
                    }
                });
    }

    /**
     * Shared by the floating button and the "SHOW" action of the download-started Snackbar.
     */
    View.OnClickListener downloadManager = new OnClickListener() {

        @Override
        public void onClick(View v) {
            openDownloadManager(false);
        }
    };


    /**
     * Opens DownloadManagerRoot. When settings is true the intent carries "page"="settings". A PIN
     * prompt comes first only when a PIN is stored and AppConfig.RELOCK_APP is true; otherwise the
     * activity starts at once.
     */
    private void openDownloadManager(boolean settings) {
        Boolean isSet = prefs.getBoolean("prefskeypinset", false);

        if (isSet && AppConfig.RELOCK_APP) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            LayoutInflater factory = LayoutInflater.from(this);
            final View cView = factory.inflate(R.layout.pin_alert_dilog_prompt, null);
            final EditText etPin = (EditText) cView.findViewById(R.id.etPin);
            alert.setTitle("Enter PIN");
            // The prompt cannot be dismissed by Back or an outside tap. Only Cancel or a correct
            // PIN closes it.
            alert.setCancelable(false);
            alert.setView(cView);
            // The Ok button gets no builder listener, because builder button listeners close the
            // dialog after any click. Its real listener is attached in onShow, so a wrong PIN
            // keeps the dialog open.
            alert.setPositiveButton("Ok", null);
            alert.setNegativeButton("Cancel", null);

            final AlertDialog dilog = alert.create();

            dilog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    // getButton is called inside OnShowListener because the dialog's buttons exist
                    // only once it is shown.
                    Button ok = dilog.getButton(AlertDialog.BUTTON_POSITIVE);

                    ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            etPin.setError(null);
                            String sPin = etPin.getText().toString().trim();
                            String sStoredPIN = prefs.getString(
                                    "prefskeypinvalue", "");
                            // The trimmed input is checked for length before it is compared. "12"
                            // gets the 4-digit hint. "1234" against a stored "5678" shows "Wrong
                            // PIN" and clears the field. If no PIN value is stored, the stored
                            // value is "", which no 4-character input can equal.
                            if (sPin.length() == 4) {
                                if (sPin.equals(sStoredPIN)) {
                                    Intent downloads = new Intent(
                                            BrowserActivity.this,
                                            DownloadManagerRoot.class);
                                    if (settings) {
                                        downloads.putExtra("page", "settings");
                                    }
                                    startActivity(downloads);
                                    // Clearing the flag lets later calls skip the prompt until
                                    // RELOCK_APP is set true again.
                                    AppConfig.RELOCK_APP = false;
                                    dilog.dismiss();
                                } else {
                                    etPin.setError("Wrong PIN");
                                    etPin.setText("");
                                    etPin.requestFocus();
                                }

                            } else {
                                etPin.setError("Enter your 4 digit PIN");

                            }
                        }
                    });
                }
            });
            dilog.show();

        } else {

            Intent downloads = new Intent(BrowserActivity.this, DownloadManagerRoot.class);
            if (settings) {
                downloads.putExtra("page", "settings");
            }
            startActivity(downloads);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request is handled. A grant needs no action, while a denial, or a
        // cancelled request that comes back with empty arrays, shows a non-cancelable alert whose
        // Ok button finishes the activity.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setCancelable(false);
                    alert.setTitle("Alert");
                    alert.setMessage("Storage Permission is required to download videos");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alert.show();

                }
                return;
            }
        }
    }


    View.OnClickListener goListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            String url = etSearchBox.getText().toString().trim();

            if (!Patterns.WEB_URL.matcher(url).matches()) {
                url = "https://www.google.com/search?q=" + Uri.encode(url);
            } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            webView.loadUrl(url);
            etSearchBox.setText(webView.getUrl());

            // Moves focus to the WebView and then hides the keyboard through the window token of
            // whichever view now has focus.
            webView.requestFocus();
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        }

    };
    /**
     * Shows progress while loading. Any value below 100 keeps the bar visible, and 100 hides it.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

        }
    };
    WebViewClient webViewClient = new WebViewClient() {


        public void onPageFinished(WebView view, String url) {
            // Clearing runs after the load has finished, so the page that just loaded stays as the
            // only history entry.
            if (clearHistory) {
                clearHistory = false;
                webView.clearHistory();
            }
            super.onPageFinished(view, url);
        }

        // Only URLs of the video types listed below are intercepted here and not loaded by the
        // WebView itself; they get a Play or Download prompt. Every other URL falls through to
        // the default handling.
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // For a link such as ".../clip.mp4" this yields "mp4", which maps to "video/mp4".
            // Links with no extension, or with an unknown one, leave mimetype null and fall
            // through to the default handling.
            String extention = MimeTypeMap.getFileExtensionFromUrl(url);

            String mimetype = null;
            if (extention != null) {
                mimetype = mime.getMimeTypeFromExtension(extention);
            }

            // Puts the WebView's current URL into the search box, even for links the dialog
            // intercepts.
            etSearchBox.setText(webView.getUrl());

            // The file name is guessed from the URL and the MIME type. Only the Download button
            // uses it.
            final String fileName = URLUtil.guessFileName(url, null, mimetype);
            if (mimetype != null) {
                // The comparison ignores case, so "VIDEO/MP4" is treated like "video/mp4". The
                // platform names wmv, mpg, mov and flv links by the x-ms-wmv, mpeg, quicktime and
                // x-flv types.
                if (mimetype.equalsIgnoreCase("video/wmv")
                        || mimetype.equalsIgnoreCase("video/x-ms-wmv")
                        || mimetype.equalsIgnoreCase("video/mpeg")
                        || mimetype.equalsIgnoreCase("video/quicktime")
                        || mimetype.equalsIgnoreCase("video/x-flv")
                        || mimetype.equalsIgnoreCase("video/mpg")
                        || mimetype.equalsIgnoreCase("video/mov")
                        || mimetype.equalsIgnoreCase("video/flv")
                        || mimetype.equalsIgnoreCase("video/avi")
                        || mimetype.equalsIgnoreCase("video/mp4")
                        || mimetype.equalsIgnoreCase("video/3gpp")
                        || mimetype.equalsIgnoreCase("video/3gp")) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(BrowserActivity.this);
                    alert.setMessage("Play or Download?");
                    // A final copy, so the anonymous Download listener can capture the resolved
                    // type.
                    final String finalMimetype = mimetype;
                    alert.setPositiveButton("Download", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            fabDownloads.show();

                            // Picks the hidden download directory when a PIN is set and the
                            // regular one otherwise. The name is stored in the shared
                            // AppConfig.DIR_NAME field just before addDownload is called.
                            if (prefs.getBoolean("prefskeypinset", false)) {
                                AppConfig.DIR_NAME = getString(R.string.hidden_download_directory);
                            } else {
                                AppConfig.DIR_NAME = getString(R.string.download_directory);
                            }

                            DownloadService.addDownload(BrowserActivity.this, url, fileName, finalMimetype);
                            // Confirms the download. The Snackbar's SHOW action goes through
                            // downloadManager, so the PIN rule still applies.
                            Snackbar.make(findViewById(R.id.rootView), "Download Started", Snackbar.LENGTH_LONG)
                                    .setAction("SHOW", downloadManager).show();

                            try {
                                main.showCachedAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                            }catch (Exception e){
                                main.startInterstitialAd(AdConfig.AdType.smartwall,BrowserActivity.this);
                            }
                        }
                    });
                    alert.setNegativeButton("Play", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Play loads the video URL straight into this WebView.
                            webView.loadUrl(url);
                        }
                    });
                    alert.show();

                    // Returning true stops the WebView from loading the link itself until the user
                    // picks Play or Download.
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, url);

        }

    };

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. At the start of history it arms exit, so a second
        // press within 1000 ms closes the activity. For example, presses 0.5 s apart exit, but
        // presses 1.5 s apart only show the hint twice.
        if (exit) {
            super.onBackPressed();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Snackbar.make(findViewById(R.id.rootView), "Double Tap Back key to exit", Snackbar.LENGTH_SHORT).show();
                exit = true;
                // The Handler is created on the UI thread, so the reset runs there one second
                // later and disarms the double-press exit.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        exit = false;

                    }
                }, 1000);

            }
        }


    }



    /*Ad callback functions*/
    @Override
    public void onAdLoading() {

    }

    /**
     * Ad errors are ignored, so a failed ad leaves browsing and downloading unaffected.
     */
    @Override
    public void onError(ErrorType errorType, String s) {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdCached(AdConfig.AdType adType) {

    }

    @Override
    public void onAdExpanded() {

    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdClosed() {

    }
}
