/*
 * Covers two routes to a notification and the screen its tap opens. In the first, demo reads a new
 * group until demo's local message store holds lily's first message; lily then sends a second, and
 * the keep-alive service is started until a notification shows one unread message that opens the
 * message list. In the second, push texts of each kind go through the receiver one after another,
 * and each notification's text and tap intent are checked. The helper reads the notification at id
 * 0, so each push is checked right after it is delivered, before the next one.
 */
package com.norlavex.android.service.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.message.navi.MessageMainActivity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.MessagingTestCase;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.sub.request.RequestListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The keep-alive service tells of messages that arrived since the user last read a channel,
 * and each kind of push text message gives a notification whose tap opens its screen.
 */
public class KeepAlivePushTest extends MessagingTestCase {

    @Test
    public void keepAliveReportsNewMessagesOfTheUsersChannels() throws Exception {
        ChannelInfoEntity group = groupOfLilyAndDemo("keep-alive " + System.nanoTime());
        final int lily = server.userId("lily");
        final int first = server.sendAs(lily, group.id, "first");
        // demo reads the group: the room fetches lily's first message
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class,
                intent(RoomActivity.class).putExtra("channel_info", group)).setup();
        // The store is opened for demo's user id, the same store the room fills while demo reads
        // the group.
        final MessageDbHandler db = new MessageDbHandler(server.userId("demo"));
        final int channel = group.id;
        // The store's last message id equals the first message only after the room's fetch, so
        // demo has read up to it before the room closes.
        waitFor("the room's fetch", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getLastMessageID(app(), channel) == first;
            }
        });
        // The room is closed before the second message is sent, so that message stays unread and
        // the count below is 1.
        room.pause().stop().destroy();

        int second = server.sendAs(lily, group.id, "second");
        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        // The finally block destroys the service even when the wait fails, so it does not keep
        // running into later tests.
        try {
            waitFor("the keep-alive notification", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shown() != null;
                }
            });
        } finally {
            service.destroy();
        }
        Notification n = shown();
        assertEquals("New messages", title(n));
        assertEquals("Unread messages: 1", text(n));
        assertEquals(MessageMainActivity.class.getName(), tap(n).getComponent().getClassName());
        // The id recorded for the notification is the second message, the newest one in the
        // channel.
        assertEquals(second, db.checkMsgInNotification(app(), group.id));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the last broadcast is checked; it must be the service's incoming-message action.
        assertEquals(KeepAliveService.INCOME_MESSAGE, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void eachPushKindOpensItsScreen() throws Exception {
        int demo = server.userId("demo");
        // The order code is fetched from the server for demo and tour 101, so the order push names
        // an order demo has.
        String order = server.orderCode(demo, 101);

        push("tt_tour", "{\"tour_id\":101,\"tour_title\":\"西湖三日游\",\"tour_desc\":\"限时特价\"}");
        Intent tour = tap(shown());
        assertEquals("Norlavex: 西湖三日游", title(shown()));
        assertEquals(TourDetailsActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals(101, tour.getIntExtra("tour_id", -1));

        push("tt_snapshot", "{\"snapshot_id\":7,\"snapshot_title\":\"报价\",\"snapshot_desc\":\"新报价\"}");
        Intent snapshot = tap(shown());
        // A snapshot push also opens TourDetailsActivity, but with "snapshot_id" 7 instead of a
        // tour id.
        assertEquals("新报价", text(shown()));
        assertEquals(TourDetailsActivity.class.getName(), snapshot.getComponent().getClassName());
        assertEquals(7, snapshot.getIntExtra("snapshot_id", -1));

        push("tt_order", "{\"order_code\":\"" + order + "\",\"update_msg\":\"订单已确认\"}");
        Intent orderInfo = tap(shown());
        assertEquals("Order update", title(shown()));
        assertEquals(OrderInfoActivity.class.getName(), orderInfo.getComponent().getClassName());
        assertEquals(order, orderInfo.getStringExtra("order_code"));

        // An empty JSON object is enough for the response notification, and its tap opens the
        // request list.
        push("tt_response", "{}");
        assertEquals("New response", title(shown()));
        assertEquals(RequestListActivity.class.getName(), tap(shown()).getComponent().getClassName());

        // a chat message is stored for its user, announced in the app and notified
        ChannelInfoEntity group = groupOfLilyAndDemo("push " + System.nanoTime());
        int msg = server.sendAs(server.userId("lily"), group.id, "到了吗？");
        pushMessage(demo, group.id, msg, "到了吗？");
        assertEquals("Unread messages: 1", text(shown()));
        assertEquals(MessageMainActivity.class.getName(), tap(shown()).getComponent().getClassName());
        assertEquals("到了吗？", new MessageDbHandler(demo).loadMessageRecordByID(app(), msg).content);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent income = sent.get(sent.size() - 1);
        assertEquals(KeepAliveService.INCOME_MESSAGE, income.getAction());
        assertEquals(msg, income.getIntExtra("msg", -1));
        // After five pushes only one notification is left, so each push replaced the one before
        // it.
        assertEquals(1, shadowOf(notifications()).size());
    }
}
