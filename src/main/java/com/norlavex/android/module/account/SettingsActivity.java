/*
 * Runs the account settings screen, whose buttons return to the caller, open the info editor,
 * start the SMS password reset, or log out. When the info editor comes back with RESULT_OK,
 * onActivityResult sets the updated flag and RESULT_OK at once, so the caller hears of the change
 * whether the user leaves by the return button or by the system back key. Logout sends a POST
 * request and clears the local account straight away without waiting for the reply. The success
 * and failure callbacks for "API_logout" both finish the screen with RESULT_OK.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.viewgroup.JNaviButton;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends Activity implements JHttpRequestInterface {
    public static final int UPDATE_INFO_INTENT = 1001;

    /**
     * Becomes true once the info editor returns RESULT_OK, and is never reset while this screen
     * lives; the return button reads it to decide whether to report a result.
     */
    private boolean updated;
    private ImageButton btnReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updated = false;

        setContentView(R.layout.activity_account_settings);
        initiateViewComponents();
    }


    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.account_settings_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no update no result is set, so the caller gets Android's default
                // RESULT_CANCELED.
                if (updated) {
                    Intent intent = SettingsActivity.this.getIntent();
                    SettingsActivity.this.setResult(RESULT_OK, intent);
                }
                SettingsActivity.this.finish();
            }
        });

        JNaviButton operInfo = (JNaviButton) findViewById(R.id.account_settings_info);
        operInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, InfoActivity.class);
                // onActivityResult matches this request code to tell that the info editor has
                // returned.
                SettingsActivity.this.startActivityForResult(intent, UPDATE_INFO_INTENT);
            }
        });

        JNaviButton operResetPwd = (JNaviButton) findViewById(R.id.account_settings_reset);
        operResetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SMSVerifyActivity.class);
                // The "sms_target" extra chooses the password reset mode in the verification
                // screen.
                intent.putExtra("sms_target", SMSVerifyActivity.MODE.PASSWORD_RESET);
                SettingsActivity.this.startActivity(intent);
            }
        });

        JNaviButton operLogout = (JNaviButton) findViewById(R.id.account_settings_logout);
        operLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }


    private void logout() {
        HashMap<String, Object> data = new HashMap<>();

        String url = HttpRequestHelper.genURL(this, R.string.api_account_logout);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);

        JHttpPostRequest request = new JHttpPostRequest(
                this, this,
                "API_logout", url, params, getString(R.string.msg_request));
        // The request runs asynchronously, and its reply arrives in onJHttpRequestSuccess or
        // onJHttpRequestFailed under the identifier "API_logout".
        request.execute(TTApplication.getInstance());

        TTAccount account = TTAccount.getInstance(this);
        // Local account data is cleared right after the request is sent, so the user is logged out
        // on this device whatever the server answers.
        account.cleanToLogout();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results leave the updated flag and the result
        // unchanged.
        if (requestCode == UPDATE_INFO_INTENT && resultCode == RESULT_OK) {
            updated = true;
            setResult(RESULT_OK, getIntent());
        }
    }


    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        // Only the "API_logout" identifier is handled; any other identifier is ignored.
        switch (identifier) {
            case "API_logout": {
                Intent intent = SettingsActivity.this.getIntent();
                SettingsActivity.this.setResult(RESULT_OK, intent);
                SettingsActivity.this.finish();
                break;
            }
        }
    }


    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // Failure is handled the same way as success: local data is already cleared, so the screen
        // still closes and reports RESULT_OK.
        switch (identifier) {
            case "API_logout": {
                Intent intent = SettingsActivity.this.getIntent();
                SettingsActivity.this.setResult(RESULT_OK, intent);
                SettingsActivity.this.finish();
                break;
            }
        }
    }


}
