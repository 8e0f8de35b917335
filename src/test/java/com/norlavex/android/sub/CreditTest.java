package com.norlavex.android.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.norlavex.android.R;
import com.norlavex.android.module.account.CreditActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.system.activity.WebURLActivity;

import org.junit.Test;

import java.util.Calendar;

/** The credit screen from the Account tab, its cache, and the redeem page with the user's id and token. */
public class CreditTest extends AccountTabTestCase {

    /**
     * A fresh account is used because the points, level and expiry asserted below are only
     * expected for a user without orders.
     */
    @Test
    public void creditShowsLevelPointsExpiryCachedAndRedeemCarriesTheUser() throws Exception {
        TTAccount account = freshUser();
        final CreditActivity credit = openFromAccountTab(R.id.account_profile_credit, CreditActivity.class);
        // The layout shows "0" until the answer arrives.
        waitFor("the credit", () -> !text(credit, R.id.account_credit_info_points).equals("0"));
        // A new user without orders: 100 points, the first level, valid to the end of the year after next.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("100", text(credit, R.id.account_credit_info_points));
        assertEquals(app().getString(R.string.account_credit_level_nm), text(credit, R.id.account_credit_info_level));
        // The year is read when the test runs, and the expected expiry is that year plus two,
        // ending on December 31st.
        assertEquals(app().getString(R.string.account_credit_expiry, (year + 2) + "-12-31"),
                text(credit, R.id.account_credit_info_expiry));
        // The last-update line is expected to be visible once the answer has arrived.
        assertEquals(View.VISIBLE, credit.findViewById(R.id.account_credit_last_update).getVisibility());

        credit.findViewById(R.id.account_credit_redeem).performClick();
        Intent redeem = nextStarted();
        assertEquals(WebURLActivity.class.getName(), redeem.getComponent().getClassName());
        WebURLActivity web = start(WebURLActivity.class, redeem);
        String url = shadowOf((WebView) web.findViewById(R.id.system_web)).getLastLoadedUrl();
        // endsWith leaves the host open. The query must carry the account's own id and then its
        // token, in that order.
        assertTrue(url, url.endsWith("redeem.html?userid=" + account.getID() + "&token=" + account.getToken()));
        assertEquals(app().getString(R.string.account_credit_redeem), text(web, R.id.system_web_title));

        // A second visit shows the cached answer at once.
        CreditActivity again = start(CreditActivity.class, intent(CreditActivity.class));
        assertEquals("100", text(again, R.id.account_credit_info_points));
    }
}
