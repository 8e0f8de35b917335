package com.norlavex.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONObject;

/**
 * Returns RESULT_OK to its caller after either an info update or a logout; both cases use the same
 * result code.
 */
public class SettingsActivity extends Activity implements Network.AsyncNetworkTaskInterface {
    //Request code for updating the account information.
    public static final int UPDATE_INFO_INTENT = 1001;

    private boolean updated = false;//Whether the user updated his/her information.

    private ImageButton btnReturn;//Return button.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Calling super.
        super.onCreate(savedInstanceState);

        //Remove title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove Title bar.
        //Set the main layout file of current activity.
        setContentView(R.layout.activity_account_settings);

        //Initiate the view components.
        initiateViewComponents();
    }

    //Initiate the view components.
    private void initiateViewComponents() {
        //Return button.
        btnReturn = (ImageButton)findViewById(R.id.account_settings_return);
        btnReturn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (updated) {//Account information updated, return to the previous activity with the result Intent.
                    Intent intent = getIntent();
                    // The launching intent is sent back as the result data.
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        //Info operation panel.
        FrameLayout operInfo = (FrameLayout)findViewById(R.id.account_settings_info);
        operInfo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Enter to the account info panel.
                Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
                // This request code is matched in onActivityResult.
                startActivityForResult(intent, UPDATE_INFO_INTENT);
            }
        });

        //Password reset operation panel.
        FrameLayout operResetPwd = (FrameLayout)findViewById(R.id.account_settings_reset);
        operResetPwd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Enter to the SMS verification panel.
                Intent intent = new Intent(SettingsActivity.this, SMSVerifyActivity.class);
                //Pass the target SMS type.
                intent.putExtra("sms_target", SMSVerifyActivity.SMS_TARGET.PASSWORD_RESET);
                // Started without a result, so a password reset does not mark settings as updated.
                startActivity(intent);
            }
        });

        //Logout operation panel.
        FrameLayout operLogout = (FrameLayout)findViewById(R.id.account_settings_logout);
        operLogout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Generate the request URL.
                String url = getString(R.string.sys_api_root) + getString(R.string.api_account_logout);

                //Execute the logout process.
                HttpPostRequest request = new HttpPostRequest(SettingsActivity.this, "logout", true, SettingsActivity.this, url, new JSONObject(), getString(R.string.msg_request));
                // The body is an empty JSON object; the reply comes back under "logout".
                request.execute();
            }
        });
    }

    //Handler for the intent result.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPDATE_INFO_INTENT) {
            if (resultCode == RESULT_OK) {
                updated = true;
                // Set at once, not only on the return button, so leaving with the system back key
                // also reports the update.
                setResult(RESULT_OK, getIntent());
            }
        }
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        if (json.containsKey("error")) {//Network error.
            //Prompt the error message to the user.
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else if (identify.equals("logout")) {
            //Check the returned json object.
            if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                //Get the Shared Preference.
                SharedPreferences pref = getSharedPreferences("tt_account", 0);//Defined mode private.
                SharedPreferences.Editor editor = pref.edit();
                //Clear the information of current account.
                editor.putString("tt_account_userid", "-1");
                editor.putString("tt_account_username", "");
                editor.putString("tt_account_password", "");
                editor.putString("tt_account_nickname", "");
                editor.putString("tt_account_gender", "");
                editor.putString("tt_account_email", "");
                editor.putString("tt_account_mobile", "");
                editor.putString("tt_account_image", "");
                editor.putString("tt_account_token", "");
                // Fields are overwritten with empty values instead of being removed, and the login
                // flag is set to false.
                editor.putBoolean("tt_account_login", false);
                // Local data is cleared only when the server returns "0"; any other reply leaves
                // the account in place.
                editor.commit();
                //Exit the setting panel to the home page.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
