/*
 * Lists every response to one request, identified by the "request_id" intent extra, fetching them
 * once when the screen is created. The server reply groups responses by agent. onTaskCompleted
 * flattens those groups into one list, copying the agent's id and name onto each response, and
 * hands it to RequestResponseListAdapter.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.RequestResponseBasicObject;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RequestResponseListActivity extends Activity implements Network.AsyncNetworkTaskInterface {
    private int requestID = -1;
    private ImageButton btnReturn;
    private ListView lvRequestResponses;
    private RequestResponseListAdapter lvAdapterRequestResponses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the activity finishes before inflating any layout; the return stops
        // the rest of onCreate from running against missing views.
        if (!getIntent().hasExtra("request_id")) { finish(); return; }
        // The -1 default applies only if the extra is present but is not an int.
        requestID = getIntent().getIntExtra("request_id", -1);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_request_response);

        initiateViewComponents();
        // The fetch starts after the views exist because its reply fills the adapter created in
        // initiateViewComponents.
        fetchAgents();
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.account_request_response_return);
        btnReturn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });

        lvRequestResponses = (ListView) findViewById(R.id.account_request_response_list);
        lvAdapterRequestResponses = new RequestResponseListAdapter(this);
        lvRequestResponses.setAdapter(lvAdapterRequestResponses);
    }

    private void fetchAgents() {
        String requestUrl = getString(R.string.sys_api_root) + getString(R.string.api_request_response);
        JSONObject params = new JSONObject();
        // The body is {"request": requestID}, sent under command ID "fetchRequestResponses", which
        // onTaskCompleted matches.
        params.put("request", requestID);
        HttpPostRequest fetchAgents = new HttpPostRequest(this, "fetchRequestResponses", true,
                this, requestUrl, params, getString(R.string.msg_request));
        fetchAgents.execute();
    }

    @Override
    public void onTaskCompleted(String commandID, JSONObject responseJson) {
        String messageText;
        int messageLen;

        if (responseJson.containsKey("error")) {
            messageText = responseJson.get("msg").toString();
            messageLen = Toast.LENGTH_LONG;
            MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
        } else {
            if (commandID.equals("fetchRequestResponses")) {
                if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("0")) {
                    List<RequestResponseBasicObject> responses = new ArrayList<>();
                    JSONArray results = (JSONArray) responseJson.get("msgDesc");
                    for (int i = 0; i < results.size(); i++) {
                        JSONObject record = (JSONObject) results.get(i);
                        JSONObject agent = (JSONObject) record.get("agent");
                        JSONArray responseArray = (JSONArray) record.get("responses");
                        // Each response becomes one row, so two agents with 3 and 1 responses give
                        // 4 rows, ordered by agent and then by response.
                        for (int j = 0; j < responseArray.size(); j++) {
                            JSONObject obj = (JSONObject) responseArray.get(j);
                            RequestResponseBasicObject response = new RequestResponseBasicObject();
                            response.id = Integer.parseInt(obj.get("id").toString());
                            response.agentID = Integer.parseInt(agent.get("id").toString());
                            response.agentName = agent.get("name_zh_CN").toString();
                            response.responseTxt =  obj.get("response_txt").toString();
                            // Snapshot fields are filled only when the response has a snapshot,
                            // read from snapshot.id and snapshot.product.base; otherwise they keep
                            // the object's defaults.
                            if (obj.containsKey("snapshot")) {
                                JSONObject ss = (JSONObject) obj.get("snapshot");
                                JSONObject base = (JSONObject) ((JSONObject) ss.get("product")).get("base");
                                response.snapshotID = Integer.parseInt(ss.get("id").toString());
                                response.snapshotName = base.get("name_zh_CN").toString();
                                response.snapshotDesc = base.get("description").toString();
                            }
                            responses.add(response);
                        }
                    }

                    // The adapter's whole list is replaced by the new result.
                    lvAdapterRequestResponses.update(responses);
                }
            }
        }
    }
}
