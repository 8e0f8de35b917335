/*
 * Checks the order details screen against the demo account's seeded orders, reading them only. One
 * test opens the order with status 700. It checks status texts, document code, tour, agent,
 * contract, travellers, insurance, coupon and prices, then the intents its panels start, and
 * finally the inbound contract they lead to. Another test covers an order with a traveller, whose
 * status button leads to rating and whose contract names that traveller. It also covers a paid
 * order with insurance, whose status button is disabled and whose insurance panel passes the
 * picked options. A third test shows that another user's order is refused with an error toast and
 * an empty screen.
 */
package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderDetailsEntity;
import com.norlavex.android.module.order.info.ContractActivity;
import com.norlavex.android.module.order.info.InsuranceActivity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.module.order.rating.RatingActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.sub.tourist.TouristActivity;

import org.junit.Test;

import java.util.Arrays;

/** An order's details from the server (demo's seeded orders, read only) and the screens they open. */
public class OrderInfoTest extends OrderTestCase {

    @Test
    public void aRatedOrderShowsItsTourCouponAndPricesAndOpensItsScreens() throws Exception {
        int demo = login("demo", "demo123").getID();
        // orderCode looks up the code of a seeded order of the given user, here the one keyed by
        // 102.
        String code = server.orderCode(demo, 102);
        OrderInfoActivity info = openOrder(code);

        // The expected status, hint and button texts come from OrderDetailsEntity's own helpers
        // for 700, so these lines follow whatever that mapping yields.
        assertEquals(OrderDetailsEntity.getStatus(app(), 700), text(info, R.id.order_info_status));
        assertEquals(OrderDetailsEntity.getStatusHint(app(), 700), text(info, R.id.order_info_status_hint));
        assertEquals(OrderDetailsEntity.getStatusBtn(app(), 700), text(info, R.id.order_info_status_btn));
        assertEquals(app().getString(R.string.order_list_doc_code, "DOC-" + code), text(info, R.id.order_info_doc_code));
        assertEquals("成都美食四日游", text(info, R.id.order_info_tour_name));
        assertEquals("阳光旅行社", text(info, R.id.order_info_tour_agent));
        assertEquals(app().getString(R.string.order_info_contract_signed), text(info, R.id.order_info_contract));
        assertEquals(app().getString(R.string.order_info_tourist_empty), text(info, R.id.order_info_tourists));
        assertEquals(app().getString(R.string.order_info_insurance_empty), text(info, R.id.order_info_insurances));
        // texts gathers every text under the coupon container, so the coupon's name only has to
        // appear somewhere within it.
        assertTrue(texts(info.findViewById(R.id.order_info_coupon_container)).contains("新用户立减50元"));
        assertEquals(View.GONE, info.findViewById(R.id.order_info_coupon_empty_hint).getVisibility());
        assertEquals("¥3960.00", text(info, R.id.order_info_price_order));
        assertEquals("¥50.00", text(info, R.id.order_info_price_coupon));
        // The total is the order price minus the coupon: 3960.00 - 50.00 = 3910.00.
        assertEquals("¥3910.00", text(info, R.id.order_info_price_total));

        info.findViewById(R.id.order_info_status_btn).performClick();
        // These clicks are checked only by the intents they start; of these screens, only the
        // contract is actually started.
        assertEquals(code, nextStarted(TourRatingListActivity.class).getStringExtra("order_code"));
        info.findViewById(R.id.order_info_tour_panel).performClick();
        // The default of -1 makes a missing snapshot_id fail the positive check.
        assertTrue(nextStarted(TourDetailsActivity.class).getIntExtra("snapshot_id", -1) > 0);
        info.findViewById(R.id.order_info_contract_panel).performClick();
        Intent contract = nextStarted(ContractActivity.class);
        assertEquals("inbound", contract.getStringExtra("order_bound"));
        assertEquals("阳光旅行社", contract.getStringExtra("order_agent_name"));
        // The signed flag travels as an int extra, with 1 for this signed order; -1 would mean the
        // extra is absent.
        assertEquals(1, contract.getIntExtra("order_signed", -1));
        // the inbound contract of a signed order: filled in, no sign button
        ContractActivity screen = start(ContractActivity.class, contract);
        assertTrue(text(screen, R.id.order_contract_content).contains("DOC-" + code));
        assertEquals(View.GONE, screen.findViewById(R.id.order_contract_confirm).getVisibility());
    }

    @Test
    public void travellersInsuranceAndTheRatingStepOpenTheirScreens() throws Exception {
        int demo = login("demo", "demo123").getID();
        // For this order the same status button starts RatingActivity instead of the rating list
        // seen for the 700 order.
        String toRate = server.orderCode(demo, 103);
        OrderInfoActivity info = openOrder(toRate);
        assertEquals("王小明", text(info, R.id.order_info_tourists));
        info.findViewById(R.id.order_info_status_btn).performClick();
        assertEquals(toRate, nextStarted(RatingActivity.class).getStringExtra("order_code"));
        info.findViewById(R.id.order_info_tourist_panel).performClick();
        assertEquals(toRate, nextStarted(TouristActivity.class).getStringExtra("order_code"));
        info.findViewById(R.id.order_info_contract_panel).performClick();
        String contract = text(start(ContractActivity.class, nextStarted(ContractActivity.class)), R.id.order_contract_content);
        // The contract text spells out the traveller count and names, here one traveller.
        assertTrue(contract, contract.contains("covers 1 traveller(s): 王小明"));

        String paid = server.orderCode(demo, 105);
        info = openOrder(paid);
        // Status 300 is the paid state checked through the same helper as above.
        assertEquals(OrderDetailsEntity.getStatus(app(), 300), text(info, R.id.order_info_status));
        assertTrue(text(info, R.id.order_info_insurances).startsWith("境外旅游医疗险"));
        // paying is not rebuilt: the paid button leads nowhere
        assertFalse(info.findViewById(R.id.order_info_status_btn).isEnabled());
        info.findViewById(R.id.order_info_insurance_panel).performClick();
        Intent insurance = nextStarted(InsuranceActivity.class);
        assertEquals(paid, insurance.getStringExtra("order_code"));
        // The order's current insurance choice is passed as an integer list, here holding only 3.
        assertEquals(Arrays.asList(3), insurance.getIntegerArrayListExtra("picked_insurances"));
    }

    @Test
    public void anotherUsersOrderIsRefused() throws Exception {
        // Demo's id is read from the server without logging in as demo; lily then requests demo's
        // order keyed by 101.
        int demo = server.userId("demo");
        login("lily", "lily123");
        OrderInfoActivity info = start(OrderInfoActivity.class,
                intent(OrderInfoActivity.class).putExtra("order_code", server.orderCode(demo, 101)));
        waitFor("the refusal", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getString(R.string.error_api_order_details_11).equals(lastToast());
            }
        });
        // After the refusal the status text stays empty.
        assertEquals("", text(info, R.id.order_info_status));
    }
}
