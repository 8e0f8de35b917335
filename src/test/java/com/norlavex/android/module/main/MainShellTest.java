/*
 * Checks MainActivity's shell buttons and back-key handling: search starts SearchNaviActivity, a
 * short talkie touch while logged out shows a hint and opens the Account tab, and back must be
 * pressed twice to quit.
 */
package com.norlavex.android.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.search.navi.SearchNaviActivity;

import org.junit.Test;

/** MainActivity's shell: search button, talkie button while logged out, double back to quit. */
public class MainShellTest extends AppTestCase {

    @Test
    public void searchTalkieAndDoubleBack() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        settle(200);

        main.findViewById(R.id.main_search).performClick();
        // nextStarted returns the next intent started from the app, here the search screen.
        assertEquals(SearchNaviActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A short touch on the talkie button while logged out: hint and the Account tab.
        View talkie = main.findViewById(R.id.main_talkie_mode);
        touch(talkie, MotionEvent.ACTION_DOWN);
        touch(talkie, MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.msg_talkie_not_login), lastToast());
        // Page 3 of the pager is the Account tab, and no activity is started.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        assertEquals(null, nextStarted());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.msg_quit_hint), lastToast());
        assertFalse(main.isFinishing());
        // The second back press, right after the hint, finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
