/*
 * Collects a username and password for the mobile number already saved in the "tt_account"
 * preferences, sends them as a registration POST, and reports the server's answer as a toast. The
 * two text fields are only checked for being non-empty before the request is built. The reply
 * comes back through onTaskCompleted under the command ID "submitRegister", and only a msgCode of
 * "0" closes the screen.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONObject;

public class RegisterActivity extends Activity implements Network.AsyncNetworkTaskInterface {
    private ImageButton btnReturn;
    private TextView tvPhone;
    private EditText etUsername;
    private EditText etPassword;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_register);
        initiateViewComponents();
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.account_register_return);
        btnReturn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });

        // The mobile number is read from preferences rather than typed here; with no stored value
        // the label is empty and the request later sends an empty "mobile".
        SharedPreferences sp = getSharedPreferences("tt_account", MODE_PRIVATE);
        String mobile = sp.getString("tt_account_mobile", "");
        tvPhone = (TextView) findViewById(R.id.account_register_phone);
        tvPhone.setText(mobile);

        etUsername = (EditText)findViewById(R.id.account_register_username);
        etPassword = (EditText)findViewById(R.id.account_register_password);
        btnSubmit = (Button)findViewById(R.id.account_register_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                submitRegister();
            }
        });
    }

    /**
     * Checks the username first and then the password, so when both are empty only the username
     * prompt appears; the first failed check shows its toast and returns without sending anything.
     */
    public void submitRegister() {
        // Re-reads the stored mobile at submit time instead of taking the label text, so the value
        // sent always matches preferences.
        SharedPreferences sp = getSharedPreferences("tt_account", MODE_PRIVATE);
        String mobile = sp.getString("tt_account_mobile", "");
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        String messageText;
        int messageLen;

        if(username.length() == 0){
            messageText = getString(R.string.account_register_username);
            messageLen = Toast.LENGTH_SHORT;
            MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
            return;
        }

        if(password.length() == 0){
            messageText = getString(R.string.account_register_password);
            messageLen = Toast.LENGTH_SHORT;
            MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
            return;
        }

        // The endpoint is the API root string resource followed by the registration path resource;
        // the JSON body carries the keys "mobile", "username" and "pwd".
        String requestUrl = getString(R.string.sys_api_root) + getString(R.string.api_account_register);
        JSONObject params = new JSONObject();
        params.put("mobile", mobile);
        params.put("username", username);
        params.put("pwd", password);
        // onTaskCompleted only acts on a reply whose command ID equals this same string, so the
        // two must stay identical.
        HttpPostRequest registerRequest = new HttpPostRequest(this, "submitRegister", false, this,
                requestUrl, params, getString(R.string.msg_request));
        registerRequest.execute();
    }

    @Override
    public void onTaskCompleted(String commandID, JSONObject responseJson) {
        String messageText;
        int messageLen;

        if (responseJson.containsKey("error")) {
            messageText = responseJson.get("msg").toString();
            messageLen = Toast.LENGTH_SHORT;
            MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
        } else {
            if (commandID.equals("submitRegister")) {
                if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("0")) {
                    messageText = getString(R.string.msg_api_account_register_0);
                    messageLen = Toast.LENGTH_SHORT;
                    MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
                    // Only the "0" branch finishes the activity, returning to the previous screen
                    // after its toast.
                    finish();
                } else if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("8")) {
                    messageText = getString(R.string.msg_api_account_register_8);
                    messageLen = Toast.LENGTH_SHORT;
                    MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
                } else if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("9")) {
                    messageText = getString(R.string.msg_api_account_register_9);
                    messageLen = Toast.LENGTH_SHORT;
                    MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
                } else if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("20")) {
                    messageText = getString(R.string.msg_api_account_register_20);
                    messageLen = Toast.LENGTH_SHORT;
                    MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
                } else if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("31")) {
                    messageText = getString(R.string.msg_api_account_register_31);
                    messageLen = Toast.LENGTH_SHORT;
                    MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
                }
            }
        }
    }
}
