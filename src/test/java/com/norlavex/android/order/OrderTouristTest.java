/*
 * Checks that travellers saved on the device can be picked for an order and uploaded to it. A
 * fresh user gets one traveller saved locally and an order without travellers. From the details
 * screen, the traveller screen opens empty with its upload button hidden. The pick screen lists
 * the saved traveller, who is picked, saved and delivered back. Uploading finishes the traveller
 * screen with a toast, and once that screen is delivered to the details, they show the traveller's
 * name.
 */
package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.service.data.sql.TouristDbHandler;
import com.norlavex.android.sub.tourist.TouristActivity;
import com.norlavex.android.sub.tourist.TouristPickActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Travellers picked for an order from the account's saved ones and uploaded to it. */
public class OrderTouristTest extends OrderTestCase {

    @Test
    public void pickedTravellersAreUploadedAndListedOnTheOrder() throws Exception {
        int user = freshUser().getID();
        TouristEntity saved = new TouristEntity();
        saved.surname = "李";
        saved.firstname = "雷";
        saved.gender = "M";
        saved.birthday = "1988-08-08";
        saved.idtype = "护照";
        saved.idno = "E12345678";
        saved.contact = "13900000000";
        saved.favored = 1;
        // The traveller is written to the local store under this user's id before any screen
        // opens, so the pick list's first row is this traveller.
        new TouristDbHandler(user).insertTourist(app(), saved);
        String code = server.createOrder(user, 101, 300, 1, "2030-10-01");
        final OrderInfoActivity info = openOrder(code);
        assertEquals(app().getString(R.string.order_info_tourist_empty), text(info, R.id.order_info_tourists));

        info.findViewById(R.id.order_info_tourist_panel).performClick();
        final TouristActivity tourists = start(TouristActivity.class, nextStarted(TouristActivity.class));
        ListView list = (ListView) tourists.findViewById(R.id.tourist_list);
        // The order has no travellers yet, so the traveller list starts empty.
        assertEquals(0, list.getAdapter().getCount());
        // nothing to send yet
        assertEquals(View.GONE, tourists.findViewById(R.id.tourist_order_upload).getVisibility());
        tourists.findViewById(R.id.tourist_pick).performClick();
        TouristPickActivity pick = start(TouristPickActivity.class, nextStarted(TouristPickActivity.class));
        ListView pickList = (ListView) pick.findViewById(R.id.tourist_pick_list);
        View row = rows(pickList).get(0);
        // Row 0 at position 0 is picked, then saved; deliver passes the pick screen back to the
        // traveller screen, whose list is read right away without a wait.
        pickList.performItemClick(row, 0, 0);
        pick.findViewById(R.id.tourist_pick_save).performClick();
        deliver(tourists, pick);
        // The traveller list joins surname and first name with a space, "李 雷", while the order's
        // details later show them joined without one, "李雷".
        assertEquals("李 雷", text(rows(list).get(0), R.id.tourist_listitem_name));

        tourists.findViewById(R.id.tourist_order_upload).performClick();
        waitFor("the travellers sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tourists.isFinishing();
            }
        });
        assertEquals(app().getString(R.string.tourist_upload_success), lastToast());
        deliver(info, tourists);
        waitFor("the order's travellers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The details show the uploaded traveller's name only after the finished traveller
                // screen is delivered to them.
                return text(info, R.id.order_info_tourists).equals("李雷");
            }
        });
    }
}
