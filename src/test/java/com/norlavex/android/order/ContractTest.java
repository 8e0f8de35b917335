/*
 * Checks that the outbound tour contract, opened from an order's details, is filled with that
 * order's values and that confirming it signs the order. The test creates an order on the test
 * server and sees the details screen report it unsigned. It opens the contract from the details
 * panel, confirms, and waits for the contract screen to finish. It then hands that screen back
 * with deliver and waits for the details to say signed. Reopened, the contract hides its confirm
 * button.
 */
package com.norlavex.android.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norlavex.android.R;
import com.norlavex.android.module.order.info.ContractActivity;
import com.norlavex.android.module.order.info.OrderInfoActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The contract text with the order's values; signing it marks the order signed. */
public class ContractTest extends OrderTestCase {

    @Test
    public void signingTheOutboundContractMarksTheOrderSigned() throws Exception {
        int user = freshUser().getID();
        final String code = server.createOrder(user, 105, 100, 2, "2030-08-01");
        final OrderInfoActivity info = openOrder(code);
        assertEquals(app().getString(R.string.order_info_contract_unsigned), text(info, R.id.order_info_contract));

        info.findViewById(R.id.order_info_contract_panel).performClick();
        final ContractActivity contract = start(ContractActivity.class, nextStarted(ContractActivity.class));
        String content = text(contract, R.id.order_contract_content);
        assertTrue(content, content.contains("Outbound tour contract"));
        assertTrue(content, content.contains("DOC-" + code));
        assertTrue(content, content.contains("环球之旅"));
        // Beyond the order's own values, the shown text must hold no "<<" sequence anywhere.
        assertFalse(content, content.contains("<<"));

        contract.findViewById(R.id.order_contract_confirm).performClick();
        // The confirm click sends the signing; the contract screen finishing itself is the
        // condition polled for, and the success toast is checked only after it.
        waitFor("the signing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contract.isFinishing();
            }
        });
        assertEquals(app().getString(R.string.order_contract_sign_success), lastToast());
        // The details text turns to signed only after the finished contract screen is delivered to
        // the details screen, so the second wait follows this call.
        deliver(info, contract);
        waitFor("the order signed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(info, R.id.order_info_contract).equals(app().getString(R.string.order_info_contract_signed));
            }
        });
        // opened again, the contract offers no signing
        info.findViewById(R.id.order_info_contract_panel).performClick();
        ContractActivity again = start(ContractActivity.class, nextStarted(ContractActivity.class));
        // Visibility is read right after start, so the confirm button is already gone for a signed
        // order when the screen first shows.
        assertEquals(View.GONE, again.findViewById(R.id.order_contract_confirm).getVisibility());
    }
}
