package com.norlavex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.PrivateSQLiteOpenHelper;
import com.norlavex.android.service.data.sql.PublicSQLiteOpenHelper;
import com.norlavex.android.service.sync.DataSyncManager;
import com.norlavex.android.service.sync.DataSyncTaskInterface;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.server.ApiServer;

/**
 * Runs the app under Robolectric against the API server stand-in, which is started once for all
 * tests on loopback. The application is created on first use, after SoLoader is put in test mode.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestCase {

    protected static ApiServer server;

    @Before
    public void startServer() throws Exception {
        SoLoader.setInTestMode();
        // Singletons outlive a test, while each test has a fresh application, preferences and
        // databases: forget the account and the open database helpers.
        Field account = TTAccount.class.getDeclaredField("instance");
        account.setAccessible(true);
        account.set(null, null);
        forget(PrivateSQLiteOpenHelper.class);
        forget(PublicSQLiteOpenHelper.class);
        synchronized (AppTestCase.class) {
            if (server == null) {
                server = ApiServer.start();
            }
        }
    }

    private static void forget(Class<?> helper) throws Exception {
        Field instances = helper.getDeclaredField("sInstances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    protected TTApplication app() {
        return (TTApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (Volley answers, AsyncTask results) until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Robolectric's clock only moves when the looper is idled for a time; 20 s in all.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the posted work run for a while (answers that are expected to change nothing). */
    protected void settle(long millis) throws Exception {
        for (long i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected Intent intent(Class<? extends Activity> type) {
        return new Intent(app(), type);
    }

    /** Logs a seeded user in through the app's own login request and waits for the session. */
    protected TTAccount login(String username, String password) throws Exception {
        final TTAccount account = TTAccount.getInstance(app());
        com.norlavex.android.module.account.LoginActivity login =
                start(com.norlavex.android.module.account.LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.account_login_username)).setText(username);
        ((TextView) login.findViewById(R.id.account_login_password)).setText(password);
        login.findViewById(R.id.account_login_submit).performClick();
        waitFor("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.getID() > 0;
            }
        });
        return account;
    }

    /** Runs the app's launch sync, which pages the server's catalogue into the public database. */
    protected void syncCatalogue() throws Exception {
        final boolean[] done = new boolean[1];
        new DataSyncManager(app(), new DataSyncTaskInterface() {
            @Override
            public void onDataSyncProgress(int progress) {
            }

            @Override
            public void onDataSyncCompleted() {
                done[0] = true;
            }

            @Override
            public void onDataSyncFailed() {
            }
        }).start();
        waitFor("the launch sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
