/*
 * Shows an order's contract text and lets the user agree to it. onCreate reads the order details
 * from the launching intent and closes straight away when "order_code" is missing. Otherwise it
 * builds the views and fills a text template from the app assets with those details. Pressing the
 * sign button posts the order code with checked set to 1. onTaskCompleted shows the server's error
 * message if there is one, or, when a "signContract" reply has msgCode "0", returns RESULT_OK and
 * closes.
 */
package com.norlavex.android.order;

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
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import java.io.InputStream;

import org.json.simple.JSONObject;

public class ContractActivity extends Activity implements Network.AsyncNetworkTaskInterface  {

    private String orderCode = "";
    private String boundType = "";
    private String orderDocumentID = "";
    private String agentName = "";

    /**
     * -1 means the extra was absent. Any contractSigned value above 0 hides the sign button.
     */
    private int contractSigned = -1;
    private int touristNum = -1;

    private ImageButton btnReturn;
    private Button btnSign;

    private String[] touristName;

    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish only schedules the close, so the else branch is what stops view setup and
        // template loading when there is no order code.
        if (!getIntent().hasExtra("order_code")) {
            finish();
        } else {
            orderCode = getIntent().getStringExtra("order_code");
            orderDocumentID = getIntent().getStringExtra("order_documentno");
            boundType = getIntent().getStringExtra("order_bound");
            agentName = getIntent().getStringExtra("order_agent_name");
            contractSigned = getIntent().getIntExtra("order_signed", -1);
            touristNum = getIntent().getIntExtra("order_tourist_num", -1);
            touristName = getIntent().getStringArrayExtra("order_tourist_names");

            // Android requires window features to be requested before setContentView adds content,
            // so this order must stay.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_order_contract);

            // The views must be bound first, because processContractText writes into tvContent.
            initiateViewComponents();
            processContractText();
        }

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
        // The default -1 from a missing extra keeps the button visible, just as 0 does.
        btnSign.setVisibility(contractSigned > 0? View.GONE : View.VISIBLE);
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
            // Any boundType other than "inbound", including "", selects the outbound template.
            String contractFileName = (boundType.equals("inbound")? "contract_inbound" : "contract_outbound");

            InputStream is = getAssets().open(contractFileName + ".txt");
            // The buffer is sized from available() and filled by one read call. The bytes are then
            // decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String str = new String(buffer);

            // Each <<...>> placeholder is replaced with an order value. For example, 3 tourists
            // puts "3" into both the participant count and the price count slots, and names are
            // joined with a full-width comma, giving "A，B".
            str = str.replace("<<invoice_no>>", orderDocumentID);
            str = str.replace("<<participant_name>>", TextUtils.join("，", touristName));
            str = str.replace("<<no_of_total_participants>>", touristNum + "");
            str = str.replace("<<price_no_of_total_participants>>", touristNum + "");
            str = str.replace("<<name_of_agent>>", agentName + "");

            // The template is parsed as HTML, so its tags format the contract as shown.
            tvContent.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void signContract() {
        // The endpoint is the API root string followed by the agree path, both taken from
        // resources.
        String url = getString(R.string.sys_api_root) + getString(R.string.api_order_terms_agree);

        JSONObject postData = new JSONObject();
        postData.put("code", orderCode);
        postData.put("checked", 1);

        // onTaskCompleted only acts on a success reply whose identify equals this "signContract"
        // tag.
        HttpPostRequest async = new HttpPostRequest(this, "signContract", true, this, url, postData, getString(R.string.msg_request));
        async.execute();
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        String message;

        // An "error" key takes precedence, and its "msg" is shown as a long toast. Any other reply
        // without msgCode "0" is ignored, and the screen stays open.
        if(json.containsKey("error")) {
            message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            if(identify.equals("signContract") && json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                message = getString(R.string.order_contract_sign_success);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);

                // The launching intent is handed back as the result data, so the caller receives
                // its own extras along with RESULT_OK.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
