/*
 * Shows the stored account's nickname, email and gender for editing and posts the edited values to
 * the account-update endpoint. onCreate loads the shared TTAccount and wires the views. The save
 * button calls update, which sends a request tagged "API_update_info". Only when
 * onJHttpRequestSuccess receives that tag are the values written back into TTAccount and the
 * activity closed with RESULT_OK. The gender field is state shared by the two icons' click
 * handlers and update.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.HashMap;
import java.util.Map;

public class InfoActivity extends Activity implements JHttpRequestInterface {

    private TTAccount account;

    private ImageButton btnReturn;
    private ImageButton btnSave;
    private EditText etNickname;
    private EditText etEmail;

    //gender
    private String gender = "";
    /**
     * The selected gender is "M", "F" or empty for none. Each icon's handler rewrites it and
     * repaints both icons.
     */
    private ImageView ivGenderM, ivGenderF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_account_info);
        initiateViewComponents();
    }

    private void initiateViewComponents(){
        btnReturn = (ImageButton)findViewById(R.id.account_info_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSave = (ImageButton)findViewById(R.id.account_info_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        //Nickname
        etNickname = (EditText) findViewById(R.id.account_info_nickname);
        // Falls back to the first element of the stored auth pair, the login name, so an account
        // without a nickname shows its login name instead.
        etNickname.setText(account.getNickname().length() > 0 ? account.getNickname() : account.getAuthInfo().first);
        //Email
        etEmail = (EditText)findViewById(R.id.account_info_email);
        // The contact pair holds the phone first and the email second; only the email is edited on
        // this screen.
        etEmail.setText(account.getContactInfo().second);
        //Gender
        gender = account.getGender();
        ivGenderM = (ImageView)findViewById(R.id.account_info_gender_m);
        // Example: a stored gender of "F" paints the male icon with its unselected image here and
        // the female icon as selected below.
        ivGenderM.setImageResource(gender.equals("M")?R.mipmap.icon_gender_m:R.mipmap.icon_gender_m_u);
        ivGenderM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected icon clears the choice and tapping the other one sets it,
                // so "F" followed by a tap on M gives "M". Both icons are repainted because
                // choosing one must deselect the other. ivGenderF is assigned after this listener
                // is created, which works because the listener only runs on a click after
                // initiateViewComponents has finished.
                gender = gender.equals("M")?"":"M";
                ivGenderM.setImageResource(gender.equals("M")?R.mipmap.icon_gender_m:R.mipmap.icon_gender_m_u);
                ivGenderF.setImageResource(gender.equals("F")?R.mipmap.icon_gender_f:R.mipmap.icon_gender_f_u);
            }
        });
        ivGenderF = (ImageView)findViewById(R.id.account_info_gender_f);
        ivGenderF.setImageResource(gender.equals("F")?R.mipmap.icon_gender_f:R.mipmap.icon_gender_f_u);
        ivGenderF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = gender.equals("F")?"":"F";
                ivGenderM.setImageResource(gender.equals("M")?R.mipmap.icon_gender_m:R.mipmap.icon_gender_m_u);
                ivGenderF.setImageResource(gender.equals("F")?R.mipmap.icon_gender_f:R.mipmap.icon_gender_f_u);
            }
        });
    }

    /**
     * Sends the trimmed nickname and email with the current gender. Nothing is validated, so empty
     * fields go out as empty strings. genParams gets true here, where the login, register and SMS
     * requests pass false.
     */
    private void update(){
        String nickname = etNickname.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("nickname", nickname);
        data.put("gender", gender);
        data.put("email", email);
        String url = HttpRequestHelper.genURL(this, R.string.api_account_update);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);

        // The identifier must match the case label in onJHttpRequestSuccess, or the default branch
        // ignores the response.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_update_info", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier){
            case "API_update_info":
                // Reads the fields again at callback time instead of reusing the values sent.
                // TTAccount is written only after the server has accepted the request.
                String nickname = etNickname.getText().toString().trim();
                String email = etEmail.getText().toString().trim();
                Pair<String, String> contact = account.getContactInfo();
                account.setNickname(nickname);
                // Keeps the stored phone and replaces only the email.
                account.setContactInfo(new Pair<String, String>(contact.first, email));
                account.setGender(gender);
                String message = getString(R.string.msg_api_account_info_0);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);

                // RESULT_OK with an empty intent lets a caller that used startActivityForResult
                // know the profile was saved.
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

    }
}
