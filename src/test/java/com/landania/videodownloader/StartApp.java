/*
 * Launches the app's launcher activity under Robolectric and prints a snapshot of its state: the
 * URL the WebView last loaded, the search box text and hint, the popup menu titles and the
 * Analytics log lines. It asserts nothing, and its output is meant for reading.
 */
package com.landania.videodownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would, with Robolectric as the host, and prints what the screen
 * shows. Run by name (see README); it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity comes from the package's launch intent rather than being named, so it
        // follows whatever the manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launch target is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its views and menu exist
        // before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Started: " + activity.getClass().getName() + " in " + context.getClass().getName());
        // The shadow reports the last URL passed to loadUrl.
        System.out.println("URL loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("Search box: '" + ((EditText) activity.findViewById(R.id.etSearchBox)).getText()
                + "' (hint: " + ((EditText) activity.findViewById(R.id.etSearchBox)).getHint() + ")");
        // getDeclaredField finds the field whatever its access modifier, and setAccessible lets it
        // be read. This lookup fails if the field is renamed.
        Field popup = launcher.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        Menu menu = ((PopupMenu) popup.get(activity)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        // ShadowLog keeps the app's Log calls, so the tracker's hits can be read back by their
        // tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            System.out.println("Analytics: " + item.msg);
        }
    }
}
