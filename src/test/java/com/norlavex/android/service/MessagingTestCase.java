package com.norlavex.android.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.service.notification.TTPushReceiver;
import com.tencent.android.tpush.XGPushBaseReceiver;

/**
 * Helpers for the message service tests: a group of lily and demo made through the app's own
 * requests (fresh for each test, so no seeded channel changes), push text messages as the XG
 * stand-in delivers them, and the notification on screen with the intent its tap starts.
 */
public abstract class MessagingTestCase extends AppTestCase {

    /** lily opens a new group and demo joins it by its code; demo stays logged in. */
    protected ChannelInfoEntity groupOfLilyAndDemo(String topic) throws Exception {
        // lily makes the group, so demo joins as a second member.
        login("lily", "lily123");
        JSimpleJSONObject made = new JSimpleJSONObject(call("API_cr_create", R.string.api_message_cr_create,
                data("topic", topic), true));
        login("demo", "demo123");
        JSimpleJSONObject joined = new JSimpleJSONObject(call("API_cr_join", R.string.api_message_cr_join,
                data("code", made.getString("code", "")), true));
        ChannelInfoEntity group = new ChannelInfoEntity();
        group.type = "cr";
        // -1 if the join reply names no channel.
        group.id = joined.getInteger("channel", -1);
        group.code = joined.getString("code", "");
        group.topic = joined.getString("topic", "");
        return group;
    }

    /** A push text message, delivered as the XG stand-in's broadcast to the app's receiver. */
    protected void push(String title, String content) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        intent.putExtra(XGPushBaseReceiver.EXTRA_TITLE, title);
        intent.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content);
        // The receiver is called directly, so the notification is posted before push returns.
        new TTPushReceiver().onReceive(app(), intent);
    }

    /** The tt_msg push the server sends to a user for a message of lily's. */
    protected void pushMessage(int user, int channel, int msgId, String content) {
        // The sender id comes from the server, so it matches the lily the server knows.
        int lily = server.userId("lily");
        // content goes into the JSON unescaped, so it must hold no quotes or backslashes.
        push("tt_msg", "{\"user\":" + user + ",\"msg_id\":" + msgId + ",\"channel\":" + channel
                + ",\"content\":\"" + content + "\",\"sent_dt\":\"2026-01-05 10:00:00\","
                + "\"sender\":{\"id\":" + lily + ",\"nickname\":\"丽丽\",\"profile_img\":\"\"}}");
    }

    protected NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification on screen (every kind is posted under id 0). */
    protected Notification shown() {
        // A later notification replaces an earlier one; null when none is shown.
        return shadowOf(notifications()).getNotification(0);
    }

    /** The intent a tap on the notification on screen starts. */
    protected Intent tap(Notification n) {
        // Fails with a clear message rather than a null pointer.
        assertNotNull("no notification", n);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    protected static String title(Notification n) {
        // String.valueOf turns a missing title into "null", so asserts fail by value, not by
        // exception.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
