package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** What the order tests share: a fresh user with orders of its own, list rows, screen results. */
public abstract class OrderTestCase extends AppTestCase {

    private static final AtomicInteger USERS = new AtomicInteger();

    /** Registers a new user through the server's SMS flow, logs in as that user and returns the id. */
    protected int freshUser() throws Exception {
        // 136: the other tests' fresh numbers start with 137 and 139
        long stamp = (new Random().nextInt(100000) * 1000L + USERS.incrementAndGet()) % 100000000L;
        String mobile = "86-136" + String.format(Locale.US, "%08d", stamp);
        String username = "ord" + stamp;
        post(R.string.api_account_sms_generate, data("mobile", mobile), false);
        post(R.string.api_account_sms_verify, data("mobile", mobile, "code", server.smsCode("register", mobile)), false);
        post(R.string.api_account_register, data("mobile", mobile, "username", username, "pwd", "secret1"), false);
        login(username, "secret1");
        return server.userId(username);
    }

    protected static HashMap<String, Object> data(Object... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Sends one request as the app does and returns its msgDesc; fails on an error code. */
    protected String post(int api, Map<String, Object> data, boolean auth) throws Exception {
        final Object[] answer = new Object[1];
        JHttpRequestInterface listener = new JHttpRequestInterface() {
            @Override
            public void onJHttpRequestSuccess(String tag, Object result) {
                answer[0] = String.valueOf(result);
            }

            @Override
            public void onJHttpRequestFailed(String tag, int code) {
                answer[0] = code;
            }
        };
        new JHttpPostRequest(app(), listener, "T13", HttpRequestHelper.genURL(app(), api),
                HttpRequestHelper.genParams(app(), data, auth), "").execute(app());
        waitFor("the answer to " + app().getResources().getResourceEntryName(api), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertTrue("error " + answer[0], answer[0] instanceof String);
        return (String) answer[0];
    }

    protected OrderInfoActivity openOrder(String code) throws Exception {
        Intent intent = intent(OrderInfoActivity.class).putExtra("order_code", code);
        final OrderInfoActivity info = start(OrderInfoActivity.class, intent);
        waitFor("the order details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(info, R.id.order_info_status).length() > 0;
            }
        });
        return info;
    }

    /** Delivers a finished screen's result to the screen that started it. */
    protected static void deliver(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** The next started screen, checked to be of the given class. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        Intent next = nextStarted();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The rows a list shows, as the adapter builds them. */
    protected static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(adapter.getView(i, null, list));
        }
        return out;
    }

    /** All texts under a view, in order, joined with " | ". */
    protected static String texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return android.text.TextUtils.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
