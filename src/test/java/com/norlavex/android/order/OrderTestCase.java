/*
 * Helpers shared by the order tests on top of AppTestCase. openOrder starts the details screen for
 * an order code and returns only once the status text is non-empty, which the tests treat as the
 * details having loaded. texts flattens every TextView under a view, depth first, into one string
 * for containment checks.
 */
package com.norlavex.android.order;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.order.info.OrderInfoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the order tests share: an order's details screen, the texts under a view. */
public abstract class OrderTestCase extends AppTestCase {

    protected OrderInfoActivity openOrder(String code) throws Exception {
        // The order is chosen only by the order_code extra.
        Intent intent = intent(OrderInfoActivity.class).putExtra("order_code", code);
        final OrderInfoActivity info = start(OrderInfoActivity.class, intent);
        waitFor("the order details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A refused or failed load leaves the status empty, so this condition is never met
                // for such an order.
                return text(info, R.id.order_info_status).length() > 0;
            }
        });
        return info;
    }

    /** All texts under a view, in order, joined with " | ". */
    protected static String texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        // A view with no text views under it gives an empty string.
        return android.text.TextUtils.join(" | ", out);
    }

    /**
     * Walks children in index order, so texts come out depth first. A TextView, which includes
     * EditText, adds its text and is not descended into, and other leaf views add nothing.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
