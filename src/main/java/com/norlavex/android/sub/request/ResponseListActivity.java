/*
 * Lists the responses to one request, whose id arrives as the "request_id" intent extra. Without
 * that extra the activity finishes before any layout is set. Otherwise it builds the list and
 * posts the id to the response API. The reply is an array of agent records, each holding an agent
 * object and its responses; these are flattened into one list of ResponseEntity items, each tagged
 * with its agent's id and name.
 */
package com.norlavex.android.sub.request;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.ResponseEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseListActivity extends Activity implements JHttpRequestInterface {

    /**
     * Stays -1 unless the intent carries "request_id". getIntExtra also falls back to -1 if the
     * extra holds no int.
     */
    private int requestID = -1;

    //    Components
    private ListView lvRequestResponses;
    private ResponseListAdapter lvAdapterResponses;
    private ImageButton btnReturn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing here skips setContentView, so no view lookup or network call happens.
        if (!getIntent().hasExtra("request_id")) {
            finish();
        } else {
            requestID = getIntent().getIntExtra("request_id", -1);
            setContentView(R.layout.activity_account_request_response);
            initiateViewComponents();

            fetchResponses();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.account_request_response_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lvRequestResponses = (ListView) findViewById(R.id.account_request_response_list);
        lvAdapterResponses = new ResponseListAdapter(this);
        lvRequestResponses.setAdapter(lvAdapterResponses);
    }

    private void fetchResponses() {
        HashMap<String, Object> data = new HashMap<>();
        // The request id is the only payload field, sent under the "request" key.
        data.put("request", requestID);
        String url = HttpRequestHelper.genURL(this, R.string.api_request_response);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_response_list", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier) {
            case "API_response_list":
                List<ResponseEntity> responses = new ArrayList<>();
                // Example: a reply with two agent records holding 2 and 1 responses yields 3 rows,
                // and the first two carry the first agent's id and name. A missing agent id or
                // name falls back to -1 or "".
                JSimpleJSONArray agentArray = new JSimpleJSONArray(result.toString());
                for (int i = 0; i < agentArray.getSize(); i++) {
                    JSimpleJSONObject record = agentArray.getJSONObject(i);
                    JSimpleJSONObject agent = record.getJSONObject("agent");
                    JSimpleJSONArray responseArray = record.getJSONArray("responses");
                    for (int j = 0; j < responseArray.getSize(); j++) {
                        ResponseEntity response = new ResponseEntity();
                        response.decode(responseArray.getJSONObject(j));
                        response.agentID = agent.getInteger("id", -1);
                        response.agentName = agent.getString("name_zh_CN", "");
                        responses.add(response);
                    }
                }
                // Each successful reply replaces the whole list.
                lvAdapterResponses.update(responses);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // As in RequestListActivity, an empty translated message shows nothing.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

}
