/*
 * Collects a username and password, saves them into TTAccount and posts them with the device token
 * to the login endpoint under the tag "API_login". On success the activity finishes with
 * RESULT_OK. On failure HttpRequestHelper turns the error code into a message that is shown as a
 * toast. The register and forgot-password links open SMSVerifyActivity in REGISTER or
 * PASSWORD_FORGET mode, which is where those flows start.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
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

public class LoginActivity extends Activity implements JHttpRequestInterface {

    private TTAccount account;

    private ImageButton btnReturn;
    private TextView tvRegister, tvForget;
    private EditText etUsername, etPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_account_login);
        initiateViewComponents();
    }

    private void initiateViewComponents(){
        btnReturn = (ImageButton)findViewById(R.id.account_login_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvRegister = (TextView)findViewById(R.id.account_login_register);
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MODE value travels as a serializable extra; SMSVerifyActivity finishes
                // immediately if EXTRA_TARGET is missing.
                Intent intent  = new Intent(LoginActivity.this, SMSVerifyActivity.class);
                intent.putExtra(SMSVerifyActivity.EXTRA_TARGET, SMSVerifyActivity.MODE.REGISTER);
                startActivity(intent);
            }
        });
        tvForget = (TextView)findViewById(R.id.account_login_forget);
        tvForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SMSVerifyActivity.class);
                intent.putExtra(SMSVerifyActivity.EXTRA_TARGET, SMSVerifyActivity.MODE.PASSWORD_FORGET);
                startActivity(intent);
            }
        });

        // Both fields are prefilled from the stored auth pair, so the last credentials saved by
        // login reappear on the next visit.
        etUsername = (EditText)findViewById(R.id.account_login_username);
        etPassword = (EditText)findViewById(R.id.account_login_password);
        etUsername.setText(account.getAuthInfo().first);
        etPassword.setText(account.getAuthInfo().second);

        btnLogin = (Button) findViewById(R.id.account_login_submit);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login(){
        // Both values are trimmed before the check, so input of only spaces counts as empty and
        // stops with a toast before anything is stored or sent. Credentials that pass the check
        // are saved to TTAccount before the request goes out, so they stay stored even when the
        // server rejects the login.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        //validation
        if (username.isEmpty() || password.isEmpty()){
            String message = getString(R.string.msg_input_empty);
            JToast.show(this, message, JToast.DFT_SHORT);
            return;
        }

        //Account Info Setting
        account.setAuthInfo(new Pair<String, String>(username, password));

        //Request
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("username", username);
        data.put("pwd", password);
        // "a" is sent as the device type together with the token returned by getTokenXG.
        data.put("device_type", "a");
        data.put("device_token", account.getTokenXG());
        String url = HttpRequestHelper.genURL(this, R.string.api_account_login);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, false);

        // The tag "API_login" must match the case label in onJHttpRequestSuccess.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_login", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier){
            case "API_login":
                // Nothing is read from result; the caller learns of success only through
                // RESULT_OK.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // translateErrorCode maps the tag and code to text. An empty string means no toast is
        // shown.
        String msg = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (msg.length()>0)
            JToast.customize(this, msg, R.mipmap.icon_toast, JToast.JTYPE_1000);
    }
}
