package com.norlavex.android.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.message.room.RoomMenuActivity;
import com.norlavex.android.module.message.room.RoomSettingActivity;
import com.norlavex.android.service.MessagingTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Room settings: the chat room's menu opens the settings of its own channel; muting it
 * there silences that channel's pushed messages, and unmuting brings the notification back.
 */
public class RoomMuteTest extends MessagingTestCase {

    @Test
    public void mutedChannelRaisesNoNotification() throws Exception {
        // The nanoTime topic gives each run a new group, so no earlier mute state carries over.
        ChannelInfoEntity group = groupOfLilyAndDemo("mute " + System.nanoTime());
        int demo = server.userId("demo");
        int lily = server.userId("lily");

        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class,
                intent(RoomActivity.class).putExtra("channel_info", group)).setup();
        room.get().findViewById(R.id.message_channel_room_menu).performClick();
        RoomMenuActivity menu = start(RoomMenuActivity.class, nextStarted());
        menu.findViewById(R.id.message_channel_room_menu_setting).performClick();
        // The menu's choice reaches the room only through its result; then the room starts the
        // settings.
        deliver(room.get(), menu);
        Intent settings = nextStarted();
        assertEquals(RoomSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings belong to the room's own channel.
        assertEquals(group.id, settings.getIntExtra("channel_id", -1));

        RoomSettingActivity setting = start(RoomSettingActivity.class, settings);
        setting.findViewById(R.id.channel_room_setting_mute).performClick();
        assertEquals("Notifications muted", lastToast());
        setting.finish();
        // Both screens are closed, so the push below meets no open room.
        room.pause().stop().destroy();

        // lily writes; the server pushes the message to demo: stored, but no notification
        int first = server.sendAs(lily, group.id, "muted?");
        pushMessage(demo, group.id, first, "muted?");
        assertNull(shown());

        // unmuted again (a new settings screen reads the stored state), the next one notifies
        setting = start(RoomSettingActivity.class, settings);
        setting.findViewById(R.id.channel_room_setting_mute).performClick();
        assertEquals("Notifications on", lastToast());
        int second = server.sendAs(lily, group.id, "and now?");
        pushMessage(demo, group.id, second, "and now?");
        // One unread message is counted.
        assertEquals("Unread messages: 1", text(shown()));
    }
}
