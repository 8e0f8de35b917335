package com.norlavex.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.norlavex.android.module.account.LoginActivity;
import com.norlavex.android.module.account.RegisterActivity;
import com.norlavex.android.module.account.SMSVerifyActivity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.PrivateSQLiteOpenHelper;
import com.norlavex.android.service.data.sql.PublicSQLiteOpenHelper;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.service.sync.DataSyncManager;
import com.norlavex.android.service.sync.DataSyncTaskInterface;
import com.norlavex.android.sub.request.RequestListActivity;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.ApiServer;

/**
 * Runs the app under Robolectric against the API server stand-in, which is started once for all
 * tests on loopback. The application is created on first use, after SoLoader is put in test mode.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestCase {

    /**
     * This is static, so one server serves every test in the JVM. It is started once in
     * startServer and is never stopped here.
     */
    protected static ApiServer server;

    /**
     * This counter is added to every generated phone number, so numbers made in the same run
     * differ in their last digits.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // This must run before anything touches the application, which is created lazily on first
        // use.
        SoLoader.setInTestMode();
        // Singletons outlive a test, while each test has a fresh application, preferences and
        // databases: forget the account and the open database helpers.
        Field account = TTAccount.class.getDeclaredField("instance");
        // The next getInstance builds a new account from this test's fresh preferences instead of
        // returning the previous test's object.
        account.setAccessible(true);
        account.set(null, null);
        // The field names must match the private fields of these classes. A missing field throws
        // NoSuchFieldException and fails every test.
        forget(PrivateSQLiteOpenHelper.class);
        forget(PublicSQLiteOpenHelper.class);
        // Locking on the class means that test classes running in parallel in one JVM still start
        // only one server.
        synchronized (AppTestCase.class) {
            if (server == null) {
                server = ApiServer.start();
            }
        }
    }

    /**
     * The map is cleared rather than replaced, so the field must already hold a non-null Map.
     */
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
            // Each round moves the looper clock 20 ms, then checks the condition. The real sleep
            // gives network threads time to answer.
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
        // Each round covers 20 ms, and the remainder is dropped. For example, 200 gives 10 rounds,
        // and anything under 20 does nothing.
        for (long i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // With a null intent, Robolectric builds a default intent for the activity.
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start and resume, so its views exist and are
        // showing.
        return controller.setup().get();
    }

    protected Intent intent(Class<? extends Activity> type) {
        return new Intent(app(), type);
    }

    /**
     * Logs a user in through the app's own login screen and waits until the app holds the session
     * the server just issued for that user (another user may be logged in already).
     */
    protected TTAccount login(final String username, String password) throws Exception {
        // The same account object is read inside the wait, so the check sees the values the app
        // stores.
        final TTAccount account = TTAccount.getInstance(app());
        final int id = server.userId(username);
        // This is the token issued before this login, possibly null. Requiring a different token
        // keeps a session from an earlier login from passing the wait.
        final String before = server.token(id);
        LoginActivity login = start(LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.account_login_username)).setText(username);
        ((TextView) login.findViewById(R.id.account_login_password)).setText(password);
        login.findViewById(R.id.account_login_submit).performClick();
        waitFor("the session of " + username, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String now = server.token(id);
                // The ID must match, and the server's new token must equal the app's stored token.
                return account.getID() == id && now != null && !now.equals(before) && now.equals(account.getToken());
            }
        });
        return account;
    }

    /** A mobile number (without "86-") no other test registers. */
    protected static String freshPhone() {
        // The random part fills the upper digits, and the counter is added to the lower three; the
        // modulo keeps 8 digits. For example, 4321 * 1000 + 7 = 4321007, which gives
        // "13704321007".
        long stamp = (new Random().nextInt(100000) * 1000L + PHONES.incrementAndGet()) % 100000000L;
        return "137" + String.format(Locale.US, "%08d", stamp);
    }

    /** Registers a new user through the app's SMS and register screens; returns the username. */
    protected String register(final String phone, String password) throws Exception {
        final SMSVerifyActivity sms = start(SMSVerifyActivity.class, intent(SMSVerifyActivity.class)
                .putExtra(SMSVerifyActivity.EXTRA_TARGET, SMSVerifyActivity.MODE.REGISTER));
        ((TextView) sms.findViewById(R.id.account_sms_number)).setText(phone);
        sms.findViewById(R.id.account_sms_send).performClick();
        waitFor("the SMS code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The code is read from the server only after the "sent" toast, because the server
                // holds the code only once the send request has arrived.
                return app().getString(R.string.account_sms_sent).equals(lastToast());
            }
        });
        ((TextView) sms.findViewById(R.id.account_sms_code)).setText(server.smsCode("register", "86-" + phone));
        sms.findViewById(R.id.account_sms_verify).performClick();
        waitFor("the verified code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.isFinishing();
            }
        });
        // The SMS screen starts the register screen itself. Any screens started before it are
        // skipped.
        final RegisterActivity register = start(RegisterActivity.class, nextStarted(RegisterActivity.class));
        // The username is built from the phone number, so it is as unique as the number.
        String username = "u" + phone;
        ((TextView) register.findViewById(R.id.account_register_username)).setText(username);
        ((TextView) register.findViewById(R.id.account_register_password)).setText(password);
        register.findViewById(R.id.account_register_submit).performClick();
        waitFor("the registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        });
        // The server must know the new user before the username is returned.
        assertTrue(server.userId(username) > 0);
        return username;
    }

    /** Registers a new user (password "pw1234") and logs in as that user. */
    protected TTAccount freshUser() throws Exception {
        return login(register(freshPhone(), "pw1234"), "pw1234");
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps the last value.
     */
    protected static HashMap<String, Object> data(Object... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Sends one request through the app's own request classes (with the logged-in user's session when
     * auth) and returns its msgDesc as text; fails on an error code.
     */
    protected String call(String tag, int api, Map<String, Object> data, boolean auth) throws Exception {
        // The reply is a String on success or an Integer code on failure, so null means no answer
        // yet. An array is used because the anonymous class can only capture final variables.
        final Object[] reply = new Object[1];
        new JHttpPostRequest(app(), new JHttpRequestInterface() {
            @Override
            public void onJHttpRequestSuccess(String identifier, Object result) {
                reply[0] = String.valueOf(result);
            }

            @Override
            public void onJHttpRequestFailed(String identifier, int code) {
                reply[0] = code;
            }
        }, tag, HttpRequestHelper.genURL(app(), api), HttpRequestHelper.genParams(app(), data, auth), "")
                .execute(app());
        waitFor(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        // On failure, the message shows the error code.
        assertTrue(tag + " failed: " + reply[0], reply[0] instanceof String);
        return (String) reply[0];
    }

    /** Runs the app's launch sync, which pages the server's catalogue into the public database. */
    protected void syncCatalogue() throws Exception {
        // Progress and failure are ignored, so a failed sync shows up only as a timeout.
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
        // Each call removes one recorded intent. It returns null once none are left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits until a screen of the given class is started; other started screens are passed over. */
    protected Intent nextStarted(final Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Intents passed over are consumed and lost. The loop stops at the first match, so
                // later intents stay queued.
                for (Intent i = nextStarted(); i != null && found[0] == null; i = nextStarted()) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Forgets the screens started so far. */
    protected void drainStarted() {
        // The loop body is empty on purpose: each call removes one intent until the queue is
        // empty.
        while (nextStarted() != null) {
            // started before the part under test
        }
    }

    /** Delivers a finished screen's result to the screen that started it, as the system does. */
    protected static void deliver(Activity starter, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " closes", finished.isFinishing());
        // The finished screen's own intent identifies the request the result answers.
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The rows a list shows, as its adapter draws them. */
    protected static List<View> rows(ListView list) {
        List<View> out = new ArrayList<View>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list. A null convertView makes the adapter build new rows,
        // not the ones on screen.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getView(i, null, list));
        }
        return out;
    }

    /** The row a list shows at a position, as laid out on screen. */
    protected static View row(ListView list, int position) {
        // populateItems lays out the children. getChildAt counts only on-screen rows, so a
        // position that is off screen gives null.
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row of a list. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** A touch of the given action (down, up) on a view, as a finger gives it. */
    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event is at (10, 10) in the view's own coordinates, with the down time equal to the
        // event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** The texts of the labels in a label container. */
    protected static List<String> labels(View root, int id) {
        ViewGroup container = (ViewGroup) root.findViewById(id);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child must be a TextView, or the cast throws.
            out.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** The first row of a tab of the request list, once it shows the given destinations. */
    protected View topRequest(RequestListActivity requests, int list, final String destinations) throws Exception {
        final ListView lv = (ListView) requests.findViewById(list);
        final View[] row = new View[1];
        waitFor("the requests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Row 0 is rebuilt on every poll, so the text reflects the adapter's latest data.
                row[0] = lv.getAdapter().getCount() == 0 ? null : lv.getAdapter().getView(0, null, lv);
                // The comparison uses List.toString, so destinations must be written like "[A,
                // B]".
                return row[0] != null && labels(row[0], R.id.request_listitem_destinations).toString().equals(destinations);
            }
        });
        return row[0];
    }
}
