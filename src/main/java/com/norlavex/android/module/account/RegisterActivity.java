/*
 * Handles the last step of sign-up. It shows the phone number that SMSVerifyActivity stored in
 * TTAccount after a successful code check, takes a username and password, and posts all three to
 * the register endpoint under the tag "API_register". Success shows a toast and closes the screen;
 * a failure shows the translated error text.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class RegisterActivity extends Activity implements JHttpRequestInterface {

    private TTAccount account;
    private ImageButton btnReturn;
    private TextView tvPhone;
    private EditText etUsername, etPassword;

    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_account_register);
        initiateViewComponents();
    }

    private void initiateViewComponents(){
        btnReturn = (ImageButton)findViewById(R.id.account_register_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvPhone = (TextView)findViewById(R.id.account_register_phone);
        // Displays the first element of the stored contact pair, which SMSVerifyActivity writes
        // just before it starts this activity.
        tvPhone.setText(account.getContactInfo().first);
        etUsername = (EditText)findViewById(R.id.account_register_username);
        etPassword = (EditText)findViewById(R.id.account_register_password);

        btnSubmit = (Button)findViewById(R.id.account_register_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegister();
            }
        });
    }

    /**
     * Checks the username first and then the password, so at most one toast appears per tap. Both
     * values are trimmed, so blank input counts as empty. The phone number comes from TTAccount,
     * not from the screen.
     */
    public void submitRegister(){
        String mobile = account.getContactInfo().first;
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (username.length() == 0){
            String message = getString(R.string.account_register_username);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else if (password.length() == 0){
            String message = getString(R.string.account_register_password);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        else{
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("mobile", mobile);
            data.put("username", username);
            data.put("pwd", password);
            String url = HttpRequestHelper.genURL(this, R.string.api_account_register);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, false);

            // The tag "API_register" must match the case label in onJHttpRequestSuccess.
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_register", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier){
            case "API_register":
                // Finishes without calling setResult and without storing the new credentials in
                // TTAccount.
                String message = getString(R.string.msg_api_account_register_0);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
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
        if (message.length() > 0)
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
