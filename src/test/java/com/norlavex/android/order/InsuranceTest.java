/*
 * Checks the insurance picker reached from an order's details. An order created without insurance
 * opens the picker through openInsurance, which waits for its two options. The test checks names,
 * prices, the unticked mark and the coverage link. It then toggles the second option to watch the
 * submit panel follow the difference from the order's choice. It picks that option, uploads, waits
 * for the screen to finish and delivers it back. The details then show the new insurance and
 * price, and a reopened picker ticks only the second row.
 */
package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.module.order.info.InsuranceActivity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.system.activity.WebURLActivity;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

/** The order's insurance options, the picked ones ticked; a changed choice is saved to the order. */
public class InsuranceTest extends OrderTestCase {

    @Test
    public void aChangedChoiceIsSavedAndShownTicked() throws Exception {
        int user = freshUser().getID();
        String code = server.createOrder(user, 105, 300, 2, "2030-09-01");
        final OrderInfoActivity info = openOrder(code);
        assertEquals(app().getString(R.string.order_info_insurance_empty), text(info, R.id.order_info_insurances));

        final InsuranceActivity screen = openInsurance(info);
        ListView list = (ListView) screen.findViewById(R.id.order_insurance_list);
        List<View> rows = rows(list);
        assertEquals("境外旅游医疗险", text(rows.get(0), R.id.order_insurance_listitem_name));
        // The second option is listed at ¥200.00; once it is saved, the order's insurance price
        // reads ¥400.00, twice this figure.
        assertEquals("¥200.00", text(rows.get(1), R.id.order_insurance_listitem_price));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.order_insurance_listitem_picked).getVisibility());
        rows.get(1).findViewById(R.id.order_insurance_listitem_coverage).performClick();
        // The coverage link is only inspected through the intent it starts; the web screen itself
        // is never started here.
        assertTrue(nextStarted(WebURLActivity.class).getStringExtra("web_url").endsWith("4_coverage.html"));

        // the submit panel shows only while the choice differs from the order's
        View submit = screen.findViewById(R.id.order_insurance_upload_panel);
        // Position and id 1 select the second row. The first click makes the choice differ from
        // the order's empty one, so the panel shows. The second click restores the order's choice
        // and hides it. The third picks the option again for the upload.
        list.performItemClick(rows.get(1), 1, 1);
        assertEquals(View.VISIBLE, submit.getVisibility());
        list.performItemClick(rows.get(1), 1, 1);
        assertEquals(View.GONE, submit.getVisibility());
        list.performItemClick(rows.get(1), 1, 1);
        screen.findViewById(R.id.order_insurance_upload).performClick();
        waitFor("the choice saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(app().getString(R.string.order_insurance_success), lastToast());
        deliver(info, screen);
        waitFor("the order's insurance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The details screen lists the saved option by name, so the wait ends once the
                // text starts with the second option's name.
                return text(info, R.id.order_info_insurances).startsWith("境外旅游综合险");
            }
        });
        assertEquals("¥400.00", text(info, R.id.order_info_price_insurance));

        InsuranceActivity again = openInsurance(info);
        List<View> ticked = rows((ListView) again.findViewById(R.id.order_insurance_list));
        // Only the saved second option carries the picked mark; the first stays unticked.
        assertEquals(View.GONE, ticked.get(0).findViewById(R.id.order_insurance_listitem_picked).getVisibility());
        assertEquals(View.VISIBLE, ticked.get(1).findViewById(R.id.order_insurance_listitem_picked).getVisibility());
    }

    /**
     * Clicks the details screen's insurance panel and starts the picker from the intent that click
     * produced. It returns only once the options have loaded, so callers can read rows 0 and 1
     * directly.
     */
    private InsuranceActivity openInsurance(OrderInfoActivity info) throws Exception {
        info.findViewById(R.id.order_info_insurance_panel).performClick();
        InsuranceActivity screen = start(InsuranceActivity.class, nextStarted(InsuranceActivity.class));
        final ListView list = (ListView) screen.findViewById(R.id.order_insurance_list);
        waitFor("the insurance options", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly two options are expected; any other count never meets this condition.
                return list.getAdapter().getCount() == 2;
            }
        });
        return screen;
    }
}
