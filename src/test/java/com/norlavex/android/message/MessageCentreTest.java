package com.norlavex.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.navi.MessageMainActivity;
import com.norlavex.android.module.message.navi.MessageMainMenuActivity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.service.data.sql.MessageDbHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Message centre: a group made by one user through the menu is joined by its invite code by
 * another, and the channel list shows the channels with their last message, unread dot and order.
 */
public class MessageCentreTest extends MessageTestCase {

    /** Opens the centre's menu, fills the input of one room action (two taps: reveal, then send). */
    private ChannelInfoEntity roomAction(MessageMainActivity centre, int button, int input, String text) throws Exception {
        // The menu is started for a result by the centre; the test starts it from the recorded
        // intent.
        Intent ask = clickForResult(centre, R.id.message_main_menu);
        MessageMainMenuActivity menu = start(MessageMainMenuActivity.class, ask);
        menu.findViewById(button).performClick();
        ((EditText) menu.findViewById(input)).setText(text);
        // The second tap of the same button submits. The text is set between the taps because the
        // input only shows after the first tap.
        menu.findViewById(button).performClick();
        // With the menu's result delivered, the centre starts the room, and its channel is
        // returned.
        deliver(centre, menu);
        return (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
    }

    @Test
    public void groupMadeByOneUserIsJoinedByCodeAndListed() throws Exception {
        // The nanoTime suffix keeps the topic unique, so rows left on the server by earlier runs
        // don't match.
        String topic = "Hike " + System.nanoTime();
        int lily = server.userId("lily");
        login("lily", "lily123");
        MessageMainActivity lilyCentre = start(MessageMainActivity.class, intent(MessageMainActivity.class));
        ChannelInfoEntity made = roomAction(lilyCentre, R.id.message_main_menu_create_cr,
                R.id.message_main_menu_create_cr_topic, topic);
        assertEquals("cr", made.type);
        assertEquals(topic, made.topic);
        assertFalse(made.code.isEmpty());
        lilyCentre.finish();

        // lily writes in the new group and in her private chat with demo (a second later).
        server.sendAs(lily, made.id, "see you at nine");
        int demo = server.userId("demo");
        login("demo", "demo123");
        // Called after demo's login, so this is demo's private channel with lily; the server makes
        // it if none exists.
        int pr = prChannel(lily);
        // The private message must be newer than the group message, because the list puts it first
        // below.
        Thread.sleep(1100);
        int prMsg = server.sendAs(lily, pr, "bring water");

        // The controller is kept so the same centre can be paused and resumed after the rooms are
        // read.
        ActivityController<MessageMainActivity> controller =
                Robolectric.buildActivity(MessageMainActivity.class, intent(MessageMainActivity.class)).setup();
        MessageMainActivity centre = controller.get();
        ChannelInfoEntity joined = roomAction(centre, R.id.message_main_menu_join_cr,
                R.id.message_main_menu_join_cr_code, made.code);
        assertEquals(made.id, joined.id);
        assertEquals(topic, joined.topic);

        // demo reads both rooms (the room fetches and stores the messages), then comes back.
        RoomActivity group = openRoom(joined.id, "cr", joined.topic, joined.code);
        waitRow((ListView) group.findViewById(R.id.message_channel_room_msg_list), R.id.msgitem_text_content, "see you at nine");
        RoomActivity chat = openRoom(pr, "pr", "丽丽", "");
        waitRow((ListView) chat.findViewById(R.id.message_channel_room_msg_list), R.id.msgitem_text_content, "bring water");
        // Keep-alive then reports a newer message of the private chat.
        new MessageDbHandler(demo).insertNotification(app(), pr, prMsg + 1);
        // Resuming makes the centre rebuild its channel list, now with the stored messages and the
        // notification.
        controller.pause().resume();

        final ListView list = (ListView) centre.findViewById(R.id.message_channel_listview);
        waitRow(list, R.id.message_channel_listitem_sender, topic);
        // the private chat is listed once the centre's channel fetch (2 s after opening) is stored
        waitRow(list, R.id.message_channel_listitem_sender, "丽丽");
        List<View> rows = rows(list);
        // Channels with messages first, newest first: the private chat, then the group.
        assertEquals("丽丽", text(rows.get(0), R.id.message_channel_listitem_sender));
        assertEquals("bring water", text(rows.get(0), R.id.message_channel_listitem_lastmsg));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.message_channel_listitem_unread).getVisibility());
        assertEquals(topic, text(rows.get(1), R.id.message_channel_listitem_sender));
        // In the group row the sender's name and a colon come before the text; the private row
        // shows the bare text.
        assertEquals("丽丽" + app().getString(R.string.common_colon) + "see you at nine",
                text(rows.get(1), R.id.message_channel_listitem_lastmsg));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.message_channel_listitem_unread).getVisibility());
        assertEquals(View.GONE, centre.findViewById(R.id.message_channel_empty).getVisibility());

        // A tap on a channel opens its room.
        list.performItemClick(rows.get(1), 1, 1);
        ChannelInfoEntity opened = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra("channel_info");
        assertEquals(made.id, opened.id);
        assertNotNull(opened.type);
    }

    @Test
    public void menuReturnsNothingForAnEmptyTopic() throws Exception {
        // Started on its own, with no host waiting for a result.
        MessageMainMenuActivity menu = start(MessageMainMenuActivity.class, intent(MessageMainMenuActivity.class));
        assertEquals(View.GONE, menu.findViewById(R.id.message_main_menu_create_cr_container).getVisibility());
        menu.findViewById(R.id.message_main_menu_create_cr).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.message_main_menu_create_cr_container).getVisibility());
        menu.findViewById(R.id.message_main_menu_create_cr).performClick();
        // An empty topic leaves the menu open and sets no "menu_action" extra, so nothing is
        // returned.
        assertFalse(menu.isFinishing());
        assertTrue(!menu.getIntent().hasExtra("menu_action"));
    }
}
