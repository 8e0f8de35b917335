package com.norlavex.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * One screen serves three flows chosen by the "sms_target" extra: register, reset while logged in,
 * and forgotten password. It is the callback for all of their requests, told apart by identifier.
 */
public class SMSVerifyActivity extends Activity implements Network.AsyncNetworkTaskInterface{
    //SMS target.
    public enum SMS_TARGET {
        REGISTER, PASSWORD_RESET, PASSWORD_FORGET
    }

    private SMS_TARGET target = SMS_TARGET.REGISTER;//The target of current SMS requesting.
    /**
     * Only "Ready" and "Cooling" are used. Sending is refused while it is "Cooling".
     */
    private String sendStatus = "Ready";
    private ImageButton btnReturn;//Return button.
    private TextView tvTitle;//SMS page title.
    private LinearLayout panelCountry;//Country spinnger panel.
    private Spinner spCountry;
    private LinearLayout panelPhone;//Phone number panel.
    private EditText etPhone;//Phone number.
    private TextView tvSendSMS;//Send the SMS button.
    private EditText etCode;//SMS code.
    private LinearLayout panelPassword;//Password panle.
    private EditText etPassword;//New password.
    private Button btnVerify;//Verify the SMS.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Calling super.
        super.onCreate(savedInstanceState);

        //Read the SMS target passed by the caller.
        if (getIntent().hasExtra("sms_target")) {
            // Without the extra, target stays REGISTER. It must be read before the layout branch
            // below, and the extra must be an SMS_TARGET for the cast.
            target = (SMS_TARGET)getIntent().getSerializableExtra("sms_target");
        }

        //Remove title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove Title bar.
        //Set the main layout file of current activity.
        setContentView(R.layout.activity_account_sms);

        //Initiate the view components.
        initiateViewComponents();

        //Initiate the layout according to current target.
        if (target == SMS_TARGET.REGISTER) {
            // Registration sets no password here, so its panel is hidden.
            panelPassword.setVisibility(View.GONE);
        } else if (target == SMS_TARGET.PASSWORD_RESET) {
            // Reset uses the stored mobile of the logged-in user, so the country and phone inputs
            // are hidden.
            panelCountry.setVisibility(View.GONE);
            panelPhone.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.account_sms_reset));
            btnVerify.setText(getString(R.string.account_sms_submit_password));
        } else if (target == SMS_TARGET.PASSWORD_FORGET) {
            // Forget keeps every panel, because the user types both the number and the new
            // password.
            tvTitle.setText(getString(R.string.account_sms_forget));
            btnVerify.setText(getString(R.string.account_sms_submit_password));
        }
    }

    //Initiate the view components.
    private void initiateViewComponents() {
        //Return action.
        btnReturn = (ImageButton)findViewById(R.id.account_sms_return);
        btnReturn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Title
        tvTitle = (TextView)findViewById(R.id.account_sms_title);
        //Country spinnger panel.
        panelCountry = (LinearLayout)findViewById(R.id.account_sms_country_panel);
        //Country spinner
        spCountry = (Spinner)findViewById(R.id.account_sms_country);
        //Phone number panel.
        panelPhone = (LinearLayout)findViewById(R.id.account_sms_number_panel);
        //Input for mobile number.
        etPhone = (EditText)findViewById(R.id.account_sms_number);
        //Input for sms verification code.
        etCode = (EditText)findViewById(R.id.account_sms_code);
        //Password panel.
        panelPassword = (LinearLayout)findViewById(R.id.account_sms_password_panel);
        //Input for new password.
        etPassword = (EditText)findViewById(R.id.account_sms_password);
        //Send code.
        tvSendSMS = (TextView)findViewById(R.id.account_sms_send);
        tvSendSMS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                requestSMSCode();
            }
        });

        //The button for verifying the SMS; process function is based on current target.
        btnVerify = (Button)findViewById(R.id.account_sms_verify);
        btnVerify.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Both password targets share one handler, which picks the mobile source by
                // target.
                if (target == SMS_TARGET.REGISTER) {
                    verifySMSForRegister();
                } else {
                    verifySMSForPassword();
                }
            }
        });
    }

    //Request the SMS of current type.
    public void requestSMSCode() {
        //Mobile number requesting SMS verification code.
        String mobile = "";

        //Based on SMS code type, fetch the mobile number.
        if ((target == SMS_TARGET.REGISTER) || (target == SMS_TARGET.PASSWORD_FORGET)) {//SMS code for register or forgotten password.
            //Get user input phone number.
            String phone = etPhone.getText().toString().trim();
            //Get the selected country pattern.
            String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];

            // Validation comes before the cooldown check, so an empty number only shows a toast
            // and starts no cooldown.
            if (phone.length() == 0) {//User input nothing for the phone number.
                //Prompt a toast warning.
                String message = getString(R.string.account_sms_number);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                return;
            } else {//User input valid phone number.
                // The spinner text must contain "+"; the part after the first "+" is the prefix.
                // For example, "Name +44" with phone "7700" gives "44-7700".
                mobile = country + "-" + phone;
            }
        } else if (target == SMS_TARGET.PASSWORD_RESET) {//SMS code for resetting password.
            //Get the phone number of current logged in user.
            SharedPreferences pref = getSharedPreferences("tt_account", 0);
            // With no stored mobile this is the empty string, and it is sent unchanged.
            mobile = pref.getString("tt_account_mobile", "");
        }

        //API URL for public API.
        String url = "";
        if (target == SMS_TARGET.REGISTER) {//SMS code for register.
            //Generated the url of requesting SMS verification code for register.
            url = getString(R.string.sys_api_root) + getString(R.string.api_account_sms_generate);
        } else if ((target == SMS_TARGET.PASSWORD_RESET) || (target == SMS_TARGET.PASSWORD_FORGET)) {//SMS code for resetting or forgetting password.
            // Reset and forget share one SMS endpoint; only register uses its own.
            url = getString(R.string.sys_api_root) + getString(R.string.api_account_profile_pwd_sms);
        }

        // A tap during the 30 second cooldown only shows a toast; no request is sent.
        if (sendStatus.equals("Cooling")) {//It is cooling down for the sending SMS process.
            //Toast prompting the user that this button is not clickable now.
            String message = getString(R.string.account_sms_cooling);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {//Cooling is not in process.
            //Set cooling status to the send status.
            sendStatus = "Cooling";

            //Prepare the API JSON data.
            JSONObject postData = new JSONObject();
            //Add the mobile into the POST data.
            postData.put("mobile", mobile);

            //Build and execute the Async task to request SMS code.
            HttpPostRequest request = new HttpPostRequest(this, "sendSMS", false, this, url, postData, getString(R.string.msg_request));
            // The cooldown starts as soon as the request goes out, whatever the reply. Only
            // onFinish ends it.
            request.execute();

            //Start a 30 seconds event for setting the send text clickable again.
            new CountDownTimer(30000, 1000) {
                // Ticks come every 1000 ms. Integer division shows whole seconds, so 29999 ms
                // shows 29.
                public void onTick(long millisUntilFinished) {
                    //Show the remaining seconds of waiting.
                    tvSendSMS.setText((millisUntilFinished / 1000) + getString(R.string.account_sms_wait));
                }

                public void onFinish() {
                    //Reset the send status to ready.
                    tvSendSMS.setText(getString(R.string.account_sms_resend));
                    // Back to "Ready" 30000 ms after the tap, so the next tap sends again.
                    sendStatus = "Ready";
                }
            }.start();

        }
    }

    //Verify the SMS code for register.
    private void verifySMSForRegister() {
        //Phone number input.
        String phone = etPhone.getText().toString().trim();
        //Country number.
        String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];
        //SMS code input.
        String code = etCode.getText().toString().trim();

        // The country split above runs first, so a spinner item without "+" throws even when the
        // phone is empty. After that, only the first missing field is reported.
        if (phone.length() == 0) {
            //Prompt a toast warning.
            String message = getString(R.string.account_sms_number);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else if (code.length() == 0) {
            //Prompt a toast warning.
            String message = getString(R.string.account_sms_code);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            //Request URL.
            String url = getString(R.string.sys_api_root) + getString(R.string.api_account_sms_verify);

            //Prepare the API JSON data.
            JSONObject postData = new JSONObject();
            //Add the mobile into the POST data.
            postData.put("mobile", country + "-" + phone);
            //Add the SMS code into the POST data.
            postData.put("code", code);

            //Build and execute the Async task.
            HttpPostRequest request = new HttpPostRequest(this, "verifySMSForRegister", false, this, url, postData, getString(R.string.msg_request));
            request.execute();
        }
    }

    /**
     * Verifies the code and sets the new password in one request for both password targets. For
     * reset the stored mobile is used and no phone input is checked.
     */
    private void verifySMSForPassword() {
        //Mobile number requesting SMS verification code.
        String mobile = "";

        //Based on SMS code type, fetch the mobile number.
        if (target == SMS_TARGET.PASSWORD_RESET) {//SMS code for resetting password.
            //Get the phone number of current logged in user.
            SharedPreferences pref = getSharedPreferences("tt_account", 0);
            mobile = pref.getString("tt_account_mobile", "");
        } else if (target == SMS_TARGET.PASSWORD_FORGET) {//SMS code for forgotten password.
            //Get user input phone number.
            String phone = etPhone.getText().toString().trim();
            //Get the selected country pattern.
            String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];

            if (phone.length() == 0) {//User input nothing for the phone number.
                //Prompt a toast warning.
                String message = getString(R.string.account_sms_number);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                return;
            } else {//User input valid phone number.
                mobile = country + "-" + phone;
            }
        }

        //SMS code input.
        String code = etCode.getText().toString().trim();
        //User input for the new password.
        String pwd = etPassword.getText().toString().trim();

        // The code is checked before the password. The password is trimmed, so leading and
        // trailing spaces are not part of it.
        if (code.length() == 0) {
            //Prompt a toast warning.
            String message = getString(R.string.account_sms_code);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else if (pwd.length() == 0) {
            //Prompt a toast warning.
            String message = getString(R.string.account_sms_password);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {

            //API URL.
            String url = getString(R.string.sys_api_root) + getString(R.string.api_account_profile_pwd_reset);
            //Prepare the API JSON data.
            JSONObject postData = new JSONObject();
            //Add the mobile into the POST data.
            postData.put("mobile", mobile);
            //Add the SMS code into the POST data.
            postData.put("code", code);
            //Add the password into the POST data.
            postData.put("pwd", pwd);

            //Build and execute the Async task.
            HttpPostRequest request = new HttpPostRequest(this, "verifySMSForPassword", false, this, url, postData, getString(R.string.msg_request));
            // The reply is handled under "verifySMSForPassword".
            request.execute();
        }
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        // msgCode is compared as text, so numeric and string values both match. Codes not listed
        // in a branch show nothing.
        if (json.containsKey("error")) {//Network error.
            //Prompt the error message to the user.
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else if (identify.equals("sendSMS")) {//The SMS sending request finished.
            //Check the returned json object.
            if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                //Prompt the SMS sended message to the user.
                String message = getString(R.string.account_sms_sended);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            } else if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("32")) {
                //Prompt the error message to the user.
                String message = getString(R.string.msg_api_account_sms_send_32);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            } else if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("50")) {
                //Prompt the error message to the user.
                String message = getString(R.string.msg_api_account_sms_send_50);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        } else if (identify.equals("verifySMSForRegister")) {//SMS code verification for register.
            //Check the returned json object.
            if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                //Get the mobile number.
                String phone = etPhone.getText().toString().trim();
                // The mobile is rebuilt from the fields as they are now, in the same
                // "country-phone" form that was sent. It matches only if the inputs did not change
                // during the request.
                String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];

                //Store the mobile into the preferences.
                SharedPreferences sharedPreferences = getSharedPreferences("tt_account", 0);//Defined mode private.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("tt_account_mobile", country + "-" + phone);
                // commit writes synchronously before RegisterActivity starts, so the value is in
                // place when it opens.
                editor.commit();
                //Enter to the register activity.
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from registration skips it.
                finish();
            } else if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("30")) {
                //Prompt a toast warning.
                String message = getString(R.string.msg_api_account_sms_verify_30);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        } else if (identify.equals("verifySMSForPassword")) {//SMS code verification for password reset or forget.
            //Check the returned json object.
            if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                //Prompt the success message to the user.
                String message = getString(R.string.msg_api_account_sms_verify_0_forget);
                // Only reset updates the stored password; forget keeps the default message and
                // stores nothing.
                if (target == SMS_TARGET.PASSWORD_RESET) {
                    message = getString(R.string.msg_api_account_sms_verify_0_reset);
                    //Get the SharedPreferences;
                    SharedPreferences pref = getSharedPreferences("tt_account", 0);
                    //Change the local password.
                    SharedPreferences.Editor editor = pref.edit();
                    // Trimmed as in verifySMSForPassword, so it equals the submitted value while
                    // the field is unchanged.
                    String password = etPassword.getText().toString().trim();
                    editor.putString("tt_account_password", password);
                    editor.commit();
                }
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                finish();
            } else if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("30")) {
                //Prompt a toast warning.
                String message = getString(R.string.msg_api_account_sms_verify_30);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        }
    }
}
