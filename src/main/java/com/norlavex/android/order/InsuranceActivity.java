/*
 * Lists the insurance options for an order, lets the user toggle them and uploads the selection.
 * onCreate takes the order code and the previously picked ids from the intent, gives those ids to
 * InsuranceListAdapter and requests the list; the refresh button repeats that request. Each tap
 * toggles a row, and the submit panel is shown only while the selection differs from the starting
 * ids. Both requests return through onTaskCompleted, which tells them apart by tag: a fetch fills
 * the adapter, and a successful upload returns RESULT_OK and closes.
 */
package com.norlavex.android.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.OrderInsuranceObject;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InsuranceActivity extends Activity implements Network.AsyncNetworkTaskInterface  {

    private String orderCode = "";
    private ImageButton btnReturn, btnRefresh;
    private Button btnSumbit;
    /**
     * onCreate replaces this with the ids the caller passed. That list remains the baseline that
     * current picks are compared against.
     */
    private ArrayList<Integer> selectedInsurance = new ArrayList<>();

    private LinearLayout panelSumbit;
    private ListView lvInsurances;
    private InsuranceListAdapter lvInsuranceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().hasExtra("order_code")) {
            finish();
        } else {
            orderCode = getIntent().getStringExtra("order_code");
            selectedInsurance = getIntent().getIntegerArrayListExtra("picked_insurances");

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_order_insurance);

            initiateViewComponents();
            fetchInsurances();
        }

    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.order_insurance_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.order_insurance_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchInsurances();
            }
        });

        panelSumbit = (LinearLayout) findViewById(R.id.order_insurance_upload_panel);

        btnSumbit = (Button) findViewById(R.id.order_insurance_upload);
        btnSumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPickedInsurance();
            }
        });

        lvInsurances = (ListView) findViewById(R.id.order_insurance_list);
        // The adapter gets this same list object. update marks rows by the ids in it, and the
        // click handler compares against it.
        lvInsuranceAdapter = new InsuranceListAdapter(this, selectedInsurance);
        lvInsurances.setAdapter(lvInsuranceAdapter);
        lvInsurances.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {
                // Picking and then unpicking the same row returns the selection to the baseline,
                // so the panel is hidden again.
                lvInsuranceAdapter.pick(position);
                panelSumbit.setVisibility(lvInsuranceAdapter.checkPickedChanges(selectedInsurance)? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Only the order code is posted. A successful "fetchInsurances" reply replaces the adapter's
     * whole list.
     */
    private void fetchInsurances() {
        String url = getString(R.string.sys_api_root) + getString(R.string.api_order_insurance_fetch);

        JSONObject postData = new JSONObject();
        postData.put("code", orderCode);

        HttpPostRequest async = new HttpPostRequest(this, "fetchInsurances", true, this, url, postData, getString(R.string.msg_request));
        async.execute();
    }

    private void uploadPickedInsurance() {
        // The picked ids are copied in list order. For example, ids 4 and 7 are sent as
        // "insurances":[4,7] next to the order code. If the baseline had ids and all of them were
        // unpicked, an empty array is sent.
        List<Integer> picked = lvInsuranceAdapter.getPickedInsurance();
        JSONArray pickedArray = new JSONArray();
        for(int i=0; i<picked.size(); i++)
            pickedArray.add(picked.get(i));

        String url = getString(R.string.sys_api_root) + getString(R.string.api_order_insurance_upload);

        JSONObject postData = new JSONObject();
        postData.put("code", orderCode);
        postData.put("insurances", pickedArray);

        HttpPostRequest async = new HttpPostRequest(this, "uploadInsurances", true, this, url, postData, getString(R.string.msg_request));
        async.execute();
    }

    /**
     * Each element of the array is cast to JSONObject and decoded into an OrderInsuranceObject.
     * The server's order is kept, and the adapter's rows follow that order.
     */
    private void processInsuranceList(JSONArray result) {
        List<OrderInsuranceObject> insurances = new ArrayList<OrderInsuranceObject>();
        for(int i=0; i<result.size(); i++) {
            JSONObject single = (JSONObject) result.get(i);

            OrderInsuranceObject insurance = new OrderInsuranceObject();
            insurance.decode(single);
            insurances.add(insurance);
        }

        lvInsuranceAdapter.update(insurances);
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        String message;

        // As with the other requests, an error reply only shows its "msg". The list and the
        // selection stay as they were.
        if(json.containsKey("error")) {
            message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            if(identify.equals("fetchInsurances")) {
                if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                    // On success, msgDesc must hold a JSON array. A fetch with a non-zero msgCode
                    // leaves the current list untouched.
                    processInsuranceList((JSONArray) json.get("msgDesc"));
                }
            } else if(identify.equals("uploadInsurances") && json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                message = getString(R.string.order_insurance_success);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);

                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
