/*
 * Checks the order list screen in both its uses. For the signed-in user, a fresh account with one
 * active and one done order reaches the list from the Account tab. Each order appears in its own
 * list, the second tab switches the pager, and a row opens that order's details. Reopened, the
 * list shows the cached rows and a last-update line until refresh picks up a newer order. Opened
 * from a chat room with an order_channel extra, the list shows only that channel's orders and no
 * last-update line.
 */
package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v4.view.ViewPager;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.entity.order.OrderDetailsEntity;
import com.norlavex.android.module.main.MainActivity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.module.order.list.OrderListActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The order list, my orders (cached, refreshed) or a chat channel's orders, in two tabs. */
public class OrderListTest extends OrderTestCase {

    @Test
    public void myOrdersAreCachedRefreshedAndSplitIntoActiveAndDone() throws Exception {
        int user = freshUser().getID();
        // The third argument shows up as the row's status: the 100 order lands in the active list
        // and the 700 one in the done list, as the checks below confirm.
        String active = server.createOrder(user, 101, 100, 2, "2030-05-01");
        server.createOrder(user, 102, 700, 2, "2029-05-01");

        // from the Account tab's orders row
        MainActivity main = start(MainActivity.class, null);
        ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(3).performClick();
        settle(200);
        main.findViewById(R.id.account_profile_orders).performClick();
        OrderListActivity list = start(OrderListActivity.class, nextStarted(OrderListActivity.class));
        final ListView activeList = (ListView) list.findViewById(R.id.order_list_active);
        ListView doneList = (ListView) list.findViewById(R.id.order_list_done);
        waitFor("my orders", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activeList.getAdapter().getCount() > 0;
            }
        });
        View row = rows(activeList).get(0);
        assertEquals("杭州西湖三日游", text(row, R.id.order_listitem_name));
        assertEquals(OrderDetailsEntity.getStatus(app(), 100), text(row, R.id.order_listitem_status));
        assertEquals(app().getString(R.string.order_list_doc_code, "DOC-" + active), text(row, R.id.order_listitem_doc_code));
        // Only one row is active, so the 700 order is kept out of this list.
        assertEquals(1, activeList.getAdapter().getCount());
        assertEquals("成都美食四日游", text(rows(doneList).get(0), R.id.order_listitem_name));
        assertEquals(OrderDetailsEntity.getStatus(app(), 700), text(rows(doneList).get(0), R.id.order_listitem_status));

        // the second tab shows the done page; a row opens the order's details
        ((ViewGroup) list.findViewById(R.id.order_list_tabs)).getChildAt(1).performClick();
        // Pager page 1 is the done list.
        assertEquals(1, ((ViewPager) list.findViewById(R.id.order_list_pager)).getCurrentItem());
        // The click goes straight to the active list's item listener, even though the done page is
        // showing, and it opens that row's order by code.
        activeList.performItemClick(row, 0, 0);
        assertEquals(active, nextStarted(OrderInfoActivity.class).getStringExtra("order_code"));

        // a new order shows only after a refresh: the list comes from the cache
        server.createOrder(user, 103, 600, 1, "2030-07-01");
        // Started again without a refresh, the new screen still shows one active row and a visible
        // last-update line, so its rows were not fetched anew.
        OrderListActivity again = start(OrderListActivity.class, intent(OrderListActivity.class));
        final ListView cached = (ListView) again.findViewById(R.id.order_list_active);
        assertEquals(1, cached.getAdapter().getCount());
        assertEquals(View.VISIBLE, again.findViewById(R.id.order_list_last_update).getVisibility());
        again.findViewById(R.id.order_list_refresh).performClick();
        waitFor("the refreshed list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the refresh, the 600 order joins the 100 one in the active list, making
                // two rows.
                return cached.getAdapter().getCount() == 2;
            }
        });
    }

    @Test
    public void aChatChannelListsOnlyItsOwnOrders() throws Exception {
        login("demo", "demo123");
        // the channel of demo's order with agent 阳光旅行社 (the seeded orders for tours 101 and 102)
        JSimpleJSONArray orders = new JSimpleJSONArray(call("API_order_fetch", R.string.api_order_fetch, data(), true));
        int channel = -1;
        // The loop keeps the channel of the last order named 杭州西湖三日游; channel stays -1 if none
        // matches, and getString's "" default keeps a missing name from matching.
        for (int i = 0; i < orders.getSize(); i++) {
            JSimpleJSONObject o = orders.getJSONObject(i);
            if (o.getJSONObject("info").getString("order_name", "").equals("杭州西湖三日游")) {
                channel = o.getInteger("channel", -1);
            }
        }
        // from the chat room's orders button
        ChannelInfoEntity room = new ChannelInfoEntity();
        room.id = channel;
        room.type = "cr";
        start(RoomActivity.class, intent(RoomActivity.class).putExtra("channel_info", room))
                .findViewById(R.id.message_channel_room_check_order).performClick();
        Intent next = nextStarted(OrderListActivity.class);
        // The room passes its channel on as the order_channel extra, which the list uses to
        // filter.
        assertEquals(channel, next.getIntExtra("order_channel", -1));
        OrderListActivity list = start(OrderListActivity.class, next);
        final ListView activeList = (ListView) list.findViewById(R.id.order_list_active);
        ListView doneList = (ListView) list.findViewById(R.id.order_list_done);
        waitFor("the channel's orders", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activeList.getAdapter().getCount() > 0;
            }
        });
        // Each list holds exactly one name, so demo's other seeded orders, such as those for 103
        // and 105, are left out of the channel's list.
        assertEquals("[杭州西湖三日游]", names(activeList).toString());
        assertEquals("[成都美食四日游]", names(doneList).toString());
        // Unlike the user's own list, the channel list shows no last-update line.
        assertFalse(list.findViewById(R.id.order_list_last_update).getVisibility() == View.VISIBLE);
    }

    /**
     * Collects each row's name text, in list order, for a compact comparison.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (View row : rows(list)) {
            out.add(text(row, R.id.order_listitem_name));
        }
        return out;
    }
}
