package com.norlavex.android.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.room.RoomActivity;


import java.util.concurrent.Callable;

/** Helpers of the message tests: menus opened for a result, rows found by their text, rooms, channels. */
public abstract class MessageTestCase extends AppTestCase {

    /** Clicks a button of the host that opens a menu for a result; returns the menu's intent. */
    protected Intent clickForResult(Activity host, int buttonId) {
        host.findViewById(buttonId).performClick();
        // Robolectric only records the activity started for a result; the caller starts it from
        // this intent.
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** The first row of the list with a visible text view holding this text, or null. */
    protected static View row(ListView list, int textId, String contains) {
        for (View r : rows(list)) {
            TextView tv = (TextView) r.findViewById(textId);
            // Hidden text views don't count, and the text only has to contain the search string.
            // "丽丽" also matches a longer text holding it.
            if (tv != null && tv.getVisibility() == View.VISIBLE && tv.getText().toString().contains(contains)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Waits until a matching row shows, then looks it up again and returns the first match.
     */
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
        // Rooms read their channel from the "channel_info" extra, so only these four fields are
        // set.
        return start(RoomActivity.class, intent(RoomActivity.class).putExtra("channel_info", channel));
    }

    protected String clipboard() {
        ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Android's ClipboardManager returns a null clip when nothing was copied, so this throws
        // in that case.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The private channel of the logged-in user with another user (the server makes one if none exists). */
    protected int prChannel(int receiver) throws Exception {
        // The API is called as the logged-in user. A reply without "channel" gives -1.
        return new JSimpleJSONObject(call("API_pr_create", R.string.api_message_pr_initiate, data("receiver", receiver), true))
                .getInteger("channel", -1);
    }
}
