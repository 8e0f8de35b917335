/*
 * Shows an order's contract and lets the user sign it. Launching requires an order_code extra, and
 * the screen closes at once without it. Other extras supply the fields that fill an inbound or
 * outbound template from assets, which is then shown as HTML. Signing posts the order code with
 * checked set to 1. Success shows a toast, returns RESULT_OK and closes, while a failure shows the
 * translated error if there is one.
 */
package com.norlavex.android.module.order.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 订单合同签订页面
 */

public class ContractActivity extends Activity implements JHttpRequestInterface {

    private String orderCode = "";
    private String boundType = "";
    private String orderDocumentID = "";
    private String agentName = "";
    private String[] touristName;
    /**
     * Stays -1 when the extra is absent. Any value above 0 hides the sign button.
     */
    private int contractSigned = -1;
    private int touristNum = -1;
    private ImageButton btnReturn;
    private Button btnSign;
    private TextView tvContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化系统对象
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra("order_code")) {
            finish();
            return;
        }

        // 获取变量
        orderCode = getIntent().getStringExtra("order_code");
        orderDocumentID = getIntent().getStringExtra("order_documentno");
        boundType = getIntent().getStringExtra("order_bound");
        agentName = getIntent().getStringExtra("order_agent_name");
        contractSigned = getIntent().getIntExtra("order_signed", -1);
        touristNum = getIntent().getIntExtra("order_tourist_num", -1);
        touristName = getIntent().getStringArrayExtra("order_tourist_names");

        // 初始化界面元素
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_contract);
        initiateViewComponents();
        // Runs after the views are found because it writes into tvContent.
        processContractText();
    }


    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.order_contract_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSign = (Button) findViewById(R.id.order_contract_confirm);
        //noinspection ResourceType
        btnSign.setVisibility(contractSigned > 0 ? View.GONE : View.VISIBLE);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signContract();
            }
        });

        tvContent = (TextView) findViewById(R.id.order_contract_content);
    }

    private void processContractText() {
        try {
            // Any bound type other than "inbound" picks the outbound template. equals is called on
            // boundType, so the order_bound extra must be present.
            String file = (boundType.equals("inbound")) ? "contract_inbound" : "contract_outbound";
            InputStream is = getAssets().open(file + ".txt");
            // The buffer is sized by available(). The bytes become a String in the platform's
            // default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String contractText = new String(buffer);

            contractText = contractText.replace("<<invoice_no>>", orderDocumentID);
            // Names are joined with a full-width comma. This needs the order_tourist_names extra.
            contractText = contractText.replace("<<participant_name>>", TextUtils.join("，", touristName));
            // Both participant-count placeholders get the same number, and a missing extra shows
            // as -1.
            contractText = contractText.replace("<<no_of_total_participants>>", "" + touristNum);
            contractText = contractText.replace("<<price_no_of_total_participants>>", "" + touristNum);
            // Concatenating a null agent name gives the text "null".
            contractText = contractText.replace("<<name_of_agent>>", "" + agentName);

            // The filled template is parsed as HTML, so its tags style the text.
            tvContent.setText(Html.fromHtml(contractText), TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            // Any failure while reading or filling is rethrown unchecked and leaves onCreate.
            throw new RuntimeException(e);
        }
    }

    private void signContract() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("code", orderCode);
        params.put("checked", 1);
        String url_api = HttpRequestHelper.genURL(this, R.string.api_order_terms_agree);
        Map<String, String> streams = HttpRequestHelper.genParams(this, params, true);
        // The tag "API_sign_contract" is how onJHttpRequestSuccess recognises this reply.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_sign_contract", url_api, streams, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }


    @Override
    public void onJHttpRequestSuccess(String s, Object result) {
        // Replies with any other tag are ignored.
        switch (s) {
            case "API_sign_contract":
                String msg = getString(R.string.order_contract_sign_success);
                JToast.customize(ContractActivity.this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
                // The caller gets back the same Intent it sent, with RESULT_OK.
                Intent intent = this.getIntent();
                this.setResult(RESULT_OK, intent);
                finish();

                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String s, int i) {
        String msg = HttpRequestHelper.translateErrorCode(this, s, i);
        // An empty translated message means no toast is shown.
        if (msg.length() > 0)
            JToast.customize(ContractActivity.this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
