/*
 * Lets the user choose insurance options for an order. It needs an order_code extra and takes the
 * option ids picked earlier from the Intent. It fetches the available options into the list.
 * Tapping a row toggles it, and the submit panel shows only while the selection differs from the
 * original ids. Submitting posts the picked ids; on success it shows a toast, returns RESULT_OK
 * and closes, and replies are told apart by their tag string.
 */
package com.norlavex.android.module.order.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderInsuranceEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单保险界面
 */
public class InsuranceActivity extends Activity implements JHttpRequestInterface {


    private ImageButton btnReturn;
    private ImageButton btnRefresh;
    private LinearLayout panelSubmit;
    private Button btnSubmit;
    private ListView lvInsurances;
    private InsuranceListAdapter lvInsuranceAdapter;

    private String orderCode = "";
    /**
     * onCreate replaces this with the picked_insurances extra. That list object is then shared
     * with the adapter.
     */
    private ArrayList<Integer> selectedInsurance = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if(!getIntent().hasExtra("order_code")){
            finish();
            return;
        }

        // 获取变量
        orderCode = getIntent().getStringExtra("order_code");
        // The adapter calls contains on this list, so the extra must be present.
        selectedInsurance = getIntent().getIntegerArrayListExtra("picked_insurances");
        setContentView(R.layout.activity_order_insurance);
        initiateViewComponents();
        // The fetch comes after the views exist because its reply fills the adapter.
        fetchInsurances();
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
                // A refresh fetches again. update then marks every returned option whose id is in
                // the original list.
                fetchInsurances();
            }
        });

        panelSubmit = (LinearLayout) findViewById(R.id.order_insurance_upload_panel);
        btnSubmit = (Button) findViewById(R.id.order_insurance_upload);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPickedInsurance();
            }
        });

        lvInsurances = (ListView) findViewById(R.id.order_insurance_list);
        lvInsuranceAdapter = new InsuranceListAdapter(this, selectedInsurance);
        lvInsurances.setAdapter(lvInsuranceAdapter);
        lvInsurances.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lvInsuranceAdapter.pick(position);
                // After each toggle the panel's visibility is recomputed. With original [3],
                // unpicking 3 leaves a count of 0, not 1, so the panel shows. Picking 3 again
                // hides it.
                panelSubmit.setVisibility(lvInsuranceAdapter.checkPickedChanges(selectedInsurance) ? View.VISIBLE :View.GONE);
            }
        });
    }


    private void fetchInsurances() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("code", orderCode);
        String url_api = HttpRequestHelper.genURL(this, R.string.api_order_insurance_fetch);
        Map<String, String> streams = HttpRequestHelper.genParams(this, params, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_insurance_list", url_api, streams, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void uploadPickedInsurance(){
        List<Integer> picked = lvInsuranceAdapter.getPickedInsurance();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("code", orderCode);
        // Sends the ids in list order, as returned by getPickedInsurance.
        params.put("insurances", picked);
        String url_api = HttpRequestHelper.genURL(this, R.string.api_order_insurance_upload);
        Map<String, String> streams = HttpRequestHelper.genParams(this, params, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_insurance_pick", url_api, streams, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }


    private void processInsuranceList(JSimpleJSONArray jArray){
        List<OrderInsuranceEntity> insurances = new ArrayList<>();
        for(int i = 0; i < jArray.getSize(); i++){
            OrderInsuranceEntity entity = new OrderInsuranceEntity();
            // Each array element becomes one entity.
            entity.decode(jArray.getJSONObject(i));
            insurances.add(entity);
        }
        // Replaces the whole list shown by the adapter.
        lvInsuranceAdapter.update(insurances);
    }


    @Override
    public void onJHttpRequestSuccess(String s, Object result) {
        switch (s) {
            case "API_insurance_list":
                // The reply is parsed as a JSON array of insurance options.
                processInsuranceList(new JSimpleJSONArray(result.toString()));
                break;

            case "API_insurance_pick":
                String msg = getString(R.string.order_insurance_success);
                JToast.customize(InsuranceActivity.this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
                Intent intent = this.getIntent();
                // The caller gets back the same Intent it sent, with RESULT_OK.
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
            JToast.customize(InsuranceActivity.this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
