package com.norlavex.android.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.android.AppTestCase;
import com.norlavex.android.R;
import com.norlavex.android.module.account.RegisterActivity;
import com.norlavex.android.module.account.SMSVerifyActivity;
import com.norlavex.android.module.main.MainActivity;



/** Screens of the Account tab: opened by tapping their menu entry, and a fresh user when server state matters. */
public abstract class AccountTabTestCase extends AppTestCase {

    /** Taps a menu entry of the Account tab and starts the screen it asks for. */
    protected <T extends Activity> T openFromAccountTab(int menuId, Class<T> type) throws Exception {
        MainActivity main = start(MainActivity.class, null);
        settle(200);
        while (nextStarted() != null) {
            // drop what the main screen started itself
        }
        main.findViewById(menuId).performClick();
        Intent next = nextStarted();
        assertNotNull("the tab started nothing", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The row a list shows at a position (the list laid out first). */
    protected static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a row of a list. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Registers a new user through the app's SMS and register screens, then logs in; returns the username. */
    protected String registerAndLogin() throws Exception {
        final String phone = "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
        final String username = "sub" + phone.substring(3);
        final SMSVerifyActivity sms = start(SMSVerifyActivity.class,
                intent(SMSVerifyActivity.class).putExtra("sms_target", SMSVerifyActivity.MODE.REGISTER));
        ((TextView) sms.findViewById(R.id.account_sms_number)).setText(phone);
        sms.findViewById(R.id.account_sms_send).performClick();
        waitFor("the SMS code", () -> server.smsCode("register", "86-" + phone) != null);
        ((TextView) sms.findViewById(R.id.account_sms_code)).setText(server.smsCode("register", "86-" + phone));
        sms.findViewById(R.id.account_sms_verify).performClick();
        waitFor("the mobile verified", sms::isFinishing);
        final RegisterActivity register = start(RegisterActivity.class, nextStarted());
        ((TextView) register.findViewById(R.id.account_register_username)).setText(username);
        ((TextView) register.findViewById(R.id.account_register_password)).setText("pw123456");
        register.findViewById(R.id.account_register_submit).performClick();
        waitFor("the account registered", register::isFinishing);
        login(username, "pw123456");
        return username;
    }
}
