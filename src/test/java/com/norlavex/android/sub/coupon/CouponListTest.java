/*
 * Logs demo in, opens the coupon list from the Account tab and waits for its rows. The two seeded
 * coupons are then checked in list order: the redeemed one first with the invalid background, then
 * the valid one with the active background. Each background is identified by the resource id its
 * drawable was made from.
 */
package com.norlavex.android.sub.coupon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.sub.AccountTabTestCase;

import org.junit.Test;

/** The user's coupons from the stand-in, a used one shown apart from a valid one. */
public class CouponListTest extends AccountTabTestCase {

    @Test
    public void listsTheUsersCouponsUsedOnesApart() throws Exception {
        login("demo", "demo123");
        CouponListActivity screen = openFromAccountTab(R.id.account_profile_coupon, CouponListActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.coupon_list);
        // The list fills in after the screen opens, so its contents are checked only once it has
        // at least one row.
        waitFor("the coupons", () -> list.getCount() > 0);
        // Seeded for demo: one redeemed on an order, one still valid.
        assertEquals(2, list.getCount());
        View used = row(list, 0);
        assertEquals("新用户立减50元", text(used, R.id.coupon_listitem_name));
        assertEquals(app().getString(R.string.coupon_item_code, "DEMO-USED50"), text(used, R.id.coupon_listitem_code));
        assertEquals(R.mipmap.bg_coupon_invalid, background(used));
        View valid = row(list, 1);
        assertEquals(app().getString(R.string.coupon_item_code, "DEMO-GIFT80"), text(valid, R.id.coupon_listitem_code));
        assertEquals(R.mipmap.bg_coupon_active, background(valid));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.coupon_list_last_update).getVisibility());
    }

    /**
     * Robolectric's shadow records the resource id a drawable was made from, so comparing ids
     * shows which mipmap the row picked without comparing bitmaps.
     */
    private static int background(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.coupon_listitem_bg)).getDrawable()).getCreatedFromResId();
    }
}
