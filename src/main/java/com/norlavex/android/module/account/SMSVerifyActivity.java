/*
 * Runs the SMS code flow in one of three modes chosen by the EXTRA_TARGET intent extra: REGISTER,
 * PASSWORD_RESET and PASSWORD_FORGET. The mode decides which panels are visible and where the
 * phone number comes from: the country spinner plus the number field, or the stored contact pair
 * in PASSWORD_RESET. It also picks the endpoint that sends the code and what the verify button
 * does. requestSMSCode and a 30-second countdown share the sendStatus flag to block repeated
 * sends. Responses arrive in onJHttpRequestSuccess keyed by request tag. A verified registration
 * hands off to RegisterActivity, and a password change finishes after an optional update of the
 * stored password.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SMSVerifyActivity extends Activity implements JHttpRequestInterface {

    /**
     * LoginActivity sends these values as a serializable extra. PASSWORD_RESET is the only mode
     * that reads the phone from TTAccount instead of the form.
     */
    public static enum MODE{REGISTER, PASSWORD_RESET, PASSWORD_FORGET}
    public static final String EXTRA_TARGET = "sms_target";

    private TTAccount account;

    /**
     * Defaults to REGISTER, but onCreate overwrites it from the extra before any view is wired.
     */
    private MODE target = MODE.REGISTER;
    /**
     * Holds either "Ready" or "Cooling". It is set to "Cooling" when a send starts and back to
     * "Ready" when the 30-second countdown ends.
     */
    private String sendStatus = "Ready";

    private ImageButton btnReturn;
    private TextView tvTitle;
    private LinearLayout panelCountry;
    private Spinner spCountry;
    private LinearLayout panelPhone;
    private EditText etPhone, etCode;
    private LinearLayout panelPassword;
    private EditText etPassword;
    private TextView tvSendSMS;
    private Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the activity finishes before setContentView, so none of the view
        // fields are set.
        if (!getIntent().hasExtra(EXTRA_TARGET)){
            finish();
        }
        else{
            // The cast requires the extra to hold a MODE value.
            target = (MODE)getIntent().getSerializableExtra(EXTRA_TARGET);
            account = TTAccount.getInstance(this);

            setContentView(R.layout.activity_account_sms);
            initiateViewComponents();

            // REGISTER hides only the password panel. PASSWORD_RESET hides the country and phone
            // panels because its number comes from TTAccount. PASSWORD_FORGET keeps every panel
            // and only changes the title and button text.
            if (target == MODE.REGISTER){
                panelPassword.setVisibility(View.GONE);
            }
            else if (target == MODE.PASSWORD_RESET){
                panelCountry.setVisibility(View.GONE);
                panelPhone.setVisibility(View.GONE);
                tvTitle.setText(getString(R.string.account_sms_reset));
                btnVerify.setText(getString(R.string.account_sms_submit_password));
            }
            else if (target == MODE.PASSWORD_FORGET){
                tvTitle.setText(getString(R.string.account_sms_forget));
                btnVerify.setText(getString(R.string.account_sms_submit_password));
            }
        }
    }

    private void initiateViewComponents(){
        btnReturn = (ImageButton)findViewById(R.id.account_sms_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvTitle = (TextView)findViewById(R.id.account_sms_title);
                // Views inside panels that onCreate hides are still looked up, so later code can
                // read them in any mode.
                panelCountry = (LinearLayout)findViewById(R.id.account_sms_country_panel);
                    spCountry = (Spinner)findViewById(R.id.account_sms_country);
                panelPhone = (LinearLayout)findViewById(R.id.account_sms_number_panel);
                    etPhone = (EditText)findViewById(R.id.account_sms_number);
                etCode = (EditText)findViewById(R.id.account_sms_code);
                panelPassword = (LinearLayout)findViewById(R.id.account_sms_password_panel);
                    etPassword = (EditText)findViewById(R.id.account_sms_password);

        tvSendSMS = (TextView)findViewById(R.id.account_sms_send);
        tvSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSMSCode();
            }
        });
        btnVerify = (Button)findViewById(R.id.account_sms_verify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only REGISTER goes to verifySMSForRegister; both password modes share
                // verifySMSForPassword.
                if (target == MODE.REGISTER){
                    verifySMSForRegister();
                }
                else{
                    verifySMSForPassword();
                }
            }
        });
    }

    /**
     * The number is built and checked before the cooldown check, so an empty phone returns with a
     * toast without starting the countdown. In PASSWORD_RESET the stored number is used unchecked.
     */
    public void requestSMSCode(){
        String mobile = "";
        if (target == MODE.REGISTER || target == MODE.PASSWORD_FORGET){
            String phone = etPhone.getText().toString().trim();
            // The spinner text is split on a literal plus sign, which needs Pattern.quote because
            // "+" is a regex metacharacter, and the part after it is the country code. For
            // example, the item "Land +44" with phone "5551234" gives the mobile "44-5551234".
            // Every spinner item must contain a "+", otherwise index 1 is out of range.
            String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];

            if (phone.length() == 0) {
                String message = getString(R.string.account_sms_number);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                return;
            }
            else
                mobile = country + "-" + phone;
        }
        else if (target == MODE.PASSWORD_RESET){
            mobile = account.getContactInfo().first;
        }

        if (sendStatus.equals("Cooling")){
            String message = getString(R.string.account_sms_cooling);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else{
            // The flag is set before the request, so the cooldown runs whether or not the send
            // succeeds.
            sendStatus = "Cooling";
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("mobile", mobile);
            String url = "";
            // REGISTER uses the generate endpoint, while both password modes use the password SMS
            // endpoint.
            if (target == MODE.REGISTER)
                url = HttpRequestHelper.genURL(this, R.string.api_account_sms_generate);
            else if (target == MODE.PASSWORD_RESET || target == MODE.PASSWORD_FORGET)
                url = HttpRequestHelper.genURL(this, R.string.api_account_profile_pwd_sms);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, false);

            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_sms_send", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());

            // Ticks once a second for 30 seconds. Integer division shows whole seconds left, so
            // 29600 ms shows 29.
            new CountDownTimer(30 * 1000, 1000){
                @Override
                public void onTick(long millisUntilFinished) {
                    tvSendSMS.setText(getString(R.string.account_sms_wait, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Restores the resend label and clears the flag so the next tap can send
                    // again.
                    tvSendSMS.setText(getString(R.string.account_sms_resend));
                    sendStatus = "Ready";
                }
            }.start();
        }
    }

    /**
     * Checks the phone before the code and builds the number in the same country-dash-number form
     * as requestSMSCode. The tag "API_sms_register" makes onJHttpRequestSuccess store the number
     * and open RegisterActivity.
     */
    private void verifySMSForRegister(){
        String phone = etPhone.getText().toString().trim();
        String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];
        String code = etCode.getText().toString().trim();

        if (phone.length() == 0) {
            String message = getString(R.string.account_sms_number);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (code.length() == 0) {
            String message = getString(R.string.account_sms_code);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("mobile", country + "-" + phone);
            data.put("code", code);
            String url = HttpRequestHelper.genURL(this, R.string.api_account_sms_verify);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, false);

            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_sms_register", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    /**
     * In PASSWORD_RESET the number comes from TTAccount without a check. In PASSWORD_FORGET an
     * empty phone stops here. After that the code is checked before the new password.
     */
    private void verifySMSForPassword(){
        String mobile = "";
        if (target == MODE.PASSWORD_RESET){
            mobile = account.getContactInfo().first;
        }
        else if (target == MODE.PASSWORD_FORGET){
            String phone = etPhone.getText().toString().trim();
            String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];

            if (phone.length() == 0) {
                String message = getString(R.string.account_sms_number);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                return;
            }
            else
                mobile = country + "-" + phone;
        }
        String code = etCode.getText().toString().trim();
        String pwd = etPassword.getText().toString().trim();

        if (code.length() == 0) {
            String message = getString(R.string.account_sms_code);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (pwd.length() == 0) {
            String message = getString(R.string.account_sms_password);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else {
            // The mobile, the code and the new password go out in one request tagged
            // "API_sms_password".
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("mobile", mobile);
            data.put("code", code);
            data.put("pwd", pwd);
            String url = HttpRequestHelper.genURL(this, R.string.api_account_profile_pwd_reset);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, false);

            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_sms_password", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier) {
            case "API_sms_send":
                String message = getString(R.string.account_sms_sent);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                break;
            case "API_sms_register":
                // Rebuilds the number from the form as it is now and stores it as the first
                // element of the contact pair, keeping the email, because RegisterActivity reads
                // the phone from there.
                String phone = etPhone.getText().toString().trim();
                String country = spCountry.getSelectedItem().toString().split(Pattern.quote("+"))[1];
                String email = account.getContactInfo().second;
                account.setContactInfo(new Pair<String, String>(country + "-" + phone, email));
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                // Finishing after the start removes this screen, so going back from registration
                // does not return to it.
                finish();
                break;
            case "API_sms_password":
                // Defaults to the forget message. PASSWORD_RESET also saves the new password under
                // the current username so the stored auth pair matches, and switches to the reset
                // message. PASSWORD_FORGET leaves TTAccount unchanged.
                String msg = getString(R.string.msg_api_account_sms_verify_0_forget);
                if (target == MODE.PASSWORD_RESET){
                    String username = account.getAuthInfo().first;
                    String password = etPassword.getText().toString().trim();
                    account.setAuthInfo(new Pair<String, String>(username, password));
                    msg = getString(R.string.msg_api_account_sms_verify_0_reset);
                }
                JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message suppresses the toast.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length()>0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
