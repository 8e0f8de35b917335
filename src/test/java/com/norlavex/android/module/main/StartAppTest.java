/*
 * Follows the app's cold start: the application registers for push and starts KeepAliveService,
 * LaunchActivity syncs and shows the first-use intro, and its button starts MainActivity. The main
 * screen is then read through describe, whose lines are printed and checked for data only the sync
 * provides. The second test shows that a later launch finishes without the intro and starts
 * MainActivity directly.
 */
package com.norlavex.android.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.sync.KeepAliveService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: TTApplication, the launch sync with the first-use intro, then MainActivity with the
 * homepage built from what the sync brought. Also the README's start command: it prints what the
 * main screen shows.
 */
public class StartAppTest extends AppTestCase {

    @Test
    public void startSyncsThroughTheIntroIntoTheMainScreen() throws Exception {
        TTApplication app = app();
        // Push registration stored its token and the keep-alive service was started.
        assertFalse(TTAccount.getInstance(app).getTokenXG().isEmpty());
        // getNextStartedService returns the first service the application started, which must be
        // KeepAliveService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());

        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The intro button exists only once the sync has finished, so the test polls for it.
        waitFor("the intro after the sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launch.findViewById(R.id.intro_launch_btn) != null;
            }
        });
        // When the intro appears, the launch text reports that the data update is done.
        assertEquals(app.getString(R.string.main_update_data_done), text(launch, R.id.main_launch_text));
        launch.findViewById(R.id.intro_launch_btn).performClick();
        waitFor("MainActivity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tapping the intro button ends with the launch screen finishing.
                return launch.isFinishing();
            }
        });
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only one activity is started, so a second call returns null.
        assertEquals(null, nextStarted());

        MainActivity activity = start(MainActivity.class, main);
        // The wait lets the homepage fill in before it is read.
        settle(500);
        List<String> screen = describe(activity);
        for (String line : screen) {
            System.out.println("main screen: " + line);
        }
        // Themes and the server-only tour 106 reach the homepage only through the sync.
        LinearLayout themes = (LinearLayout) activity.findViewById(R.id.homepage_theme_hot_container);
        // The hot-theme container holds two children, both brought by the sync.
        assertEquals(2, themes.getChildCount());
        assertTrue(screen.toString(), screen.contains("hot tour: 曼谷大皇宫五日游"));
    }

    @Test
    public void secondStartSkipsTheIntro() throws Exception {
        // Creates the application for its start-up work before the first launch.
        app();
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor("the intro", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launch.findViewById(R.id.intro_launch_btn) != null;
            }
        });
        // The second launch finishes by itself, with no tap.
        final LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor("MainActivity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        assertNull(again.findViewById(R.id.intro_launch_btn));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Wraps JUnit's assertNull, which this file does not import statically.
     */
    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }

    /** The texts a person sees on the main screen: tab titles, themes, hot tours. */
    static List<String> describe(MainActivity activity) {
        List<String> lines = new ArrayList<String>();
        // Every text view under the tab bar becomes a "tab: " line.
        collect(activity.findViewById(R.id.main_tabs), "tab: ", lines);
        LinearLayout hot = (LinearLayout) activity.findViewById(R.id.homepage_tours_hot);
        // Hot tour rows without a name view add no line.
        for (int i = 0; i < hot.getChildCount(); i++) {
            TextView name = (TextView) hot.getChildAt(i).findViewById(R.id.tour_listitem_name);
            if (name != null) {
                lines.add("hot tour: " + name.getText());
            }
        }
        return lines;
    }

    /**
     * Walks the tree depth first: a TextView, buttons included, adds its text, a ViewGroup is
     * searched child by child, and any other view adds nothing.
     */
    private static void collect(View view, String prefix, List<String> lines) {
        if (view instanceof TextView) {
            lines.add(prefix + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), prefix, lines);
            }
        }
    }
}
