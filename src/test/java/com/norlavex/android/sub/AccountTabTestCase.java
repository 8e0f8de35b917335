package com.norlavex.android.sub;

import android.app.Activity;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.module.main.MainActivity;

/** Screens of the Account tab, opened by tapping their menu entry. */
public abstract class AccountTabTestCase extends AppTestCase {

    /** Taps a menu entry of the Account tab and starts the screen it asks for. */
    protected <T extends Activity> T openFromAccountTab(int menuId, Class<T> type) throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // Lets the main screen settle, then drops its own starts, so nextStarted sees only the one
        // the tap asks for.
        settle(200);
        drainStarted();
        main.findViewById(menuId).performClick();
        return start(type, nextStarted(type));
    }
}
