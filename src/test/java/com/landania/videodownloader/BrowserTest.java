/*
 * Robolectric tests for the browser screen. Before each test, the app's launcher activity is built
 * fresh, the static PIN gate is re-armed and the shadow MIME map is given its extensions. Each
 * test then drives the activity through the shadow WebView, its WebViewClient and WebChromeClient,
 * the private popup menu, the PIN dialog or raw touch events. It checks the loaded URLs, the
 * started activities and services, the dialogs and the static AppConfig fields. The PIN
 * preferences written by setPin are shared with DownloadManagerTest.
 */
package com.landania.videodownloader;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.landania.videodownloader.Browser.BrowserActivity;
import com.landania.videodownloader.DownloadManager.DownloadManagerRoot;
import com.landania.videodownloader.DownloadManager.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Address the activity loads at start and on the home menu action, as the first and the menu
     * tests assert.
     */
    private static final String HOME = "http://home.example";
    private Application app;
    private BrowserActivity activity;
    private WebView webView;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Static field: set here so that each test starts with the PIN gate armed, whatever an
        // earlier test left behind.
        AppConfig.RELOCK_APP = true;
        // The shadow MIME map knows only the extensions added here. Mapping mp4 to a video type is
        // what makes .mp4 links count as video, while .html stays a page; the mov mapping added
        // later shows that the choice follows the MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Ensures the test launches the same screen that the launcher icon opens.
        assertEquals(BrowserActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume. The loop after the lookup empties the queue of
        // started activities, so that nextActivity() in a test sees only what that test starts.
        activity = Robolectric.buildActivity(BrowserActivity.class, launch).setup().get();
        webView = activity.findViewById(R.id.webView);
        while (nextActivity() != null) ;
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The menu is reached by reflection on the private popupMenu field, because no view in the
     * layout exposes it.
     */
    private PopupMenu popupMenu() throws Exception {
        Field field = BrowserActivity.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        return (PopupMenu) field.get(activity);
    }

    private void menu(int id) throws Exception {
        // Runs the item's action as a tap would; idling afterwards lets any posted work and
        // dialogs appear before the checks.
        popupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Writes the flag and the value the activity reads for its PIN gate, with PIN 1234. commit()
     * writes synchronously, so the next step already sees it. It is package-visible so that
     * DownloadManagerTest can reuse it.
     */
    static void setPin(Application app) {
        app.getSharedPreferences("downloadmanagerpreferences", 0).edit()
                .putBoolean("prefskeypinset", true).putString("prefskeypinvalue", "1234").commit();
    }

    private void enterPin(String pin) {
        // Idling first makes the dialog shown by the preceding click the latest dialog before it
        // is filled in.
        idle();
        ((EditText) dialog().findViewById(R.id.etPin)).setText(pin);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startLoadsHomeAsPhoneAndAsksForStorage() {
        assertEquals(HOME, web().getLastLoadedUrl());
        assertEquals(activity.getString(R.string.ua_phone), webView.getSettings().getUserAgentString());
        // The screen name check matches the spelling the activity logs under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("Screen: BroswerActivity")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // With storage granted, a second launch must not ask again, so it records no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity again = shadowOf(Robolectric.setupActivity(BrowserActivity.class));
        assertNull(again.getLastRequestedPermission());
    }

    @Test
    public void goLoadsUrlOrSearchAndHidesKeyboard() {
        EditText box = activity.findViewById(R.id.etSearchBox);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Application.INPUT_METHOD_SERVICE);
        shadowOf(activity).setCurrentFocus(box);
        keyboard.showSoftInput(box, 0);
        box.setText(" example.com ");
        activity.findViewById(R.id.ivGo).performClick();
        assertEquals("http://example.com", web().getLastLoadedUrl());
        assertEquals("http://example.com", box.getText().toString());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Text the activity does not take as an address becomes a search query, with the space
        // encoded as %20; Enter in the box acts like the go icon.
        box.setText("funny cats");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://www.google.com/search?q=funny%20cats", web().getLastLoadedUrl());

        View progress = activity.findViewById(R.id.progressBarWebView);
        // The bar shows while loading, with the reported value (40), and is GONE once progress
        // reaches 100.
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, ((android.widget.ProgressBar) progress).getProgress());
        web().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void videoLinkOffersDownloadAndShowsIt() {
        String url = "http://127.0.0.1:8080/media/clip.mp4";
        // Returning true keeps the WebView from loading the video itself, so the last loaded URL
        // stays HOME while the dialog asks what to do.
        assertTrue(client().shouldOverrideUrlLoading(webView, url));
        assertEquals(HOME, web().getLastLoadedUrl());
        assertEquals("Play or Download?", text(dialog().getWindow().getDecorView(), android.R.id.message));

        // The positive button downloads. It starts DownloadService with the URL and the file name
        // taken from the last path segment ("clip.mp4"), and with no PIN set the open folder name
        // is kept in DIR_NAME.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(url, service.getStringExtra(DownloadService.EXTRA_URL));
        assertEquals("clip.mp4", service.getStringExtra(DownloadService.EXTRA_FILE_NAME));
        assertEquals(activity.getString(R.string.download_directory), AppConfig.DIR_NAME);
        assertEquals("Download Started", text(activity.getWindow().getDecorView(), R.id.snackbar_text));

        // The snackbar's action opens the download manager.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(DownloadManagerRoot.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void onlyVideoLinksAreKeptFromTheWebView() {
        // A page and an address without extension both return false, so the WebView loads them
        // itself and no dialog is shown.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/watch"));
        assertNull(ShadowDialog.getLatestDialog());

        String url = "http://127.0.0.1/clip.mp4";
        client().shouldOverrideUrlLoading(webView, url);
        // The negative button plays the video in the WebView and starts no service.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(url, web().getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedService());

        // With a PIN set, the same download is pointed at the hidden folder instead.
        setPin(app);
        client().shouldOverrideUrlLoading(webView, url);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.hidden_download_directory), AppConfig.DIR_NAME);

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mov", "video/quicktime");
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/clip.mov"));
    }

    @Test
    public void menuRunsEachAction() throws Exception {
        // Show downloads opens the manager without a page extra, while settings passes page
        // "settings".
        menu(R.id.action_show_downloads);
        Intent downloads = nextActivity();
        assertEquals(DownloadManagerRoot.class.getName(), downloads.getComponent().getClassName());
        assertNull(downloads.getStringExtra("page"));
        menu(R.id.action_settings);
        assertEquals("settings", nextActivity().getStringExtra("page"));

        // Two history entries give back and forward something to act on; each menu action calls
        // the WebView once.
        web().pushEntryToHistory("http://127.0.0.1/a");
        web().pushEntryToHistory("http://127.0.0.1/b");
        menu(R.id.action_back);
        assertEquals(1, web().getGoBackInvocations());
        menu(R.id.action_forward);
        assertEquals(1, web().getGoForwardInvocations());

        webView.loadUrl("http://127.0.0.1/b");
        // The desktop toggle swaps the user agent and the item's title both ways, and the page
        // stays at the same address.
        menu(R.id.action_show_desktop);
        assertEquals(activity.getString(R.string.ua_desktop), webView.getSettings().getUserAgentString());
        assertEquals("Mobile View", popupMenu().getMenu().findItem(R.id.action_show_desktop).getTitle());
        assertEquals("http://127.0.0.1/b", web().getLastLoadedUrl());
        menu(R.id.action_show_desktop);
        assertEquals(activity.getString(R.string.ua_phone), webView.getSettings().getUserAgentString());
        assertEquals("Desktop View", popupMenu().getMenu().findItem(R.id.action_show_desktop).getTitle());

        ((EditText) activity.findViewById(R.id.etSearchBox)).setText("typed");
        // Home loads HOME and empties the search box. History is cleared only once the HOME page
        // reports it has finished, so back cannot lead to the pages before it.
        menu(R.id.action_home);
        assertEquals(HOME, web().getLastLoadedUrl());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.etSearchBox));
        assertFalse(web().wasClearHistoryCalled());
        client().onPageFinished(webView, HOME);
        assertTrue(web().wasClearHistoryCalled());

        menu(R.id.action_about);
        assertTrue(dialog().isShowing());
        // The about text sits in the first child of the dialog's custom view.
        TextView about = (TextView) ((android.view.ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
        assertTrue(about.getText().toString().startsWith("Video Downloader"));
    }

    @Test
    public void rightPinOpensDownloads() {
        setPin(app);
        // With a PIN set, the button shows the PIN dialog instead of opening anything.
        activity.findViewById(R.id.fabDownloads).performClick();
        assertNull(nextActivity());
        enterPin("1234");
        assertEquals(DownloadManagerRoot.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(dialog().isShowing());
        // A correct PIN opens the manager, closes the dialog and disarms RELOCK_APP, so the next
        // opening does not ask again.
        assertFalse(AppConfig.RELOCK_APP);
    }

    @Test
    public void pinGateKeepsOutWrongAndShortPins() throws Exception {
        setPin(app);
        menu(R.id.action_settings);
        EditText pin = dialog().findViewById(R.id.etPin);
        // A two-digit PIN gets the length error and keeps the typed text; a wrong four-digit PIN
        // gets "Wrong PIN" and clears the field. The dialog stays open and opens nothing until the
        // right PIN is entered.
        enterPin("12");
        assertEquals("Enter your 4 digit PIN", pin.getError().toString());
        assertEquals("12", pin.getText().toString());
        enterPin("9999");
        assertEquals("Wrong PIN", pin.getError().toString());
        assertEquals("", pin.getText().toString());
        assertTrue(dialog().isShowing());
        assertNull(nextActivity());
        enterPin("1234");
        assertEquals("settings", nextActivity().getStringExtra("page"));

        // Re-armed by hand because the right PIN above disarmed it; the negative button then
        // closes the dialog without opening the manager.
        AppConfig.RELOCK_APP = true;
        activity.findViewById(R.id.fabDownloads).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertNull(nextActivity());
    }

    @Test
    public void refusedStorageClosesBrowser() {
        // A denial for request 112 only shows the explanation; the activity finishes once its OK
        // is pressed.
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(dialog().getWindow().getDecorView(), android.R.id.message).startsWith("Storage Permission is required"));
        assertFalse(activity.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsBackThenExitsOnSecondPress() {
        // While the WebView can go back, back steps through its history.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        activity.onBackPressed();
        // The 1100 ms wait lets the first press lapse, so the next press again counts as a first
        // one; only two quick presses finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void drag(int fromY, int toY) {
        // Under Robolectric a WebView takes no frame: give it the height that a device would.
        webView.setBottom(webView.getTop() + webView.getMeasuredHeight());
        // Sends a down, ten evenly spaced moves and an up. Example for 400 to 100: step 1 is at
        // 400 + (-300)·1/10 = 370, so each move is 30 pixels; the final second of idling lets the
        // app bar and the button settle.
        long time = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            int y = fromY + (toY - fromY) * step / 10;
            webView.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void scrollingThePageScrollsTheAppBarAndFab() {
        AppBarLayout appBar = activity.findViewById(R.id.appbarLayout);
        View fab = activity.findViewById(R.id.fabDownloads);
        // Dragging the finger up scrolls the app bar partly off screen and hides the button;
        // dragging back down brings both back.
        drag(400, 100);
        assertTrue(appBar.getTop() < 0);
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        drag(100, 400);
        assertEquals(0, appBar.getTop());
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
