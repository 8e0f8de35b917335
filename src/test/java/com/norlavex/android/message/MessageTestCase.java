package com.norlavex.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.AppTestCase;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers of the message tests: menus answered back to their caller, list rows, app requests. */
public abstract class MessageTestCase extends AppTestCase {

    /**
     * Logs in and waits until the app holds the session the server just gave (the account object
     * outlives a test, so its id alone does not tell that this login has finished).
     */
    protected void signIn(final String username, String password) throws Exception {
        final int id = server.userId(username);
        final String before = server.token(id);
        final com.norlavex.android.service.data.sp.TTAccount account = login(username, password);
        waitFor("the session of " + username, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String now = server.token(id);
                return account.getID() == id && now != null && !now.equals(before) && now.equals(account.getToken());
            }
        });
    }

    /** Clicks a button of the host that opens a menu for a result; returns the menu's intent. */
    protected Intent clickForResult(Activity host, int buttonId) {
        host.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        return asked.intent;
    }

    /** Hands the menu's result back to the host, as the system does when the menu closes. */
    protected void answer(Activity host, Intent request, Activity menu) {
        assertTrue("the menu closes", menu.isFinishing());
        shadowOf(host).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /** Waits until a screen of the given class is started; other started screens are passed over. */
    protected Intent waitStarted(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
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

    /** The rows the list shows, as its adapter draws them. */
    protected static List<View> rows(ListView list) {
        List<View> out = new ArrayList<View>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getView(i, null, list));
        }
        return out;
    }

    /** The first row of the list with a visible text view holding this text, or null. */
    protected static View row(ListView list, int textId, String contains) {
        for (View r : rows(list)) {
            TextView tv = (TextView) r.findViewById(textId);
            if (tv != null && tv.getVisibility() == View.VISIBLE && tv.getText().toString().contains(contains)) {
                return r;
            }
        }
        return null;
    }

    protected View waitRow(final ListView list, final int textId, final String contains) throws Exception {
        waitFor("a row with " + contains, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, textId, contains) != null;
            }
        });
        return row(list, textId, contains);
    }

    protected RoomActivity openRoom(int id, String type, String topic, String code) {
        ChannelInfoEntity channel = new ChannelInfoEntity();
        channel.id = id;
        channel.type = type;
        channel.topic = topic;
        channel.code = code;
        return start(RoomActivity.class, intent(RoomActivity.class).putExtra("channel_info", channel));
    }

    protected String clipboard() {
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Makes a request with the logged-in user's session through the app's own request code. */
    protected JSimpleJSONObject call(String tag, int urlRes, HashMap<String, Object> data) throws Exception {
        final Object[] reply = new Object[1];
        JHttpPostRequest request = new JHttpPostRequest(app(), new JHttpRequestInterface() {
            @Override
            public void onJHttpRequestSuccess(String identifier, Object result) {
                reply[0] = result;
            }

            @Override
            public void onJHttpRequestFailed(String identifier, int code) {
                reply[0] = code;
            }
        }, tag, HttpRequestHelper.genURL(app(), urlRes), HttpRequestHelper.genParams(app(), data, true), "");
        request.execute(TTApplication.getInstance());
        waitFor(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        assertTrue(tag + " failed: " + reply[0], !(reply[0] instanceof Integer));
        return new JSimpleJSONObject(reply[0].toString());
    }

    /** The private channel of the logged-in user with another user (the server makes one if none exists). */
    protected int prChannel(int receiver) throws Exception {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("receiver", receiver);
        return call("API_pr_create", com.norlavex.android.R.string.api_message_pr_initiate, data).getInteger("channel", -1);
    }
}
