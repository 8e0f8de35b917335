/*
 * Looks up a user by username with a POST request and shows the returned nickname and photo in a
 * result panel. The add button stores that user as a contact in the local database, keyed by the
 * current account, and returns RESULT_OK so the caller can reload its contact list. Each
 * successful search replaces the user that the add button acts on.
 */
package com.norlavex.android.module.message.navi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.library.view.CircleImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Private room search page
 */
public class MessageSearchActivity extends FragmentActivity implements JHttpRequestInterface {
    private ImageButton btnReturn, ivSearchBtn, btnAdd;

    private EditText etSearchInput;

    private RelativeLayout resultPanel;
    private CircleImageView ivPhoto;
    private TextView tvName;

    /** User information obtained from server for adding to its contact */
    private ChannelInfoEntity user = new ChannelInfoEntity();

    private TTAccount account;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_message_search);

        initiateViewComponents();
    }

    /**
     * Initiate view component
     */
    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.message_search_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        etSearchInput = (EditText) findViewById(R.id.message_search_input);
        ivSearchBtn = (ImageButton) findViewById(R.id.message_search_btn);
        ivSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        resultPanel = (RelativeLayout) findViewById(R.id.message_search_result);
        ivPhoto = (CircleImageView) findViewById(R.id.message_search_photo);
        tvName = (TextView) findViewById(R.id.message_search_name);

        btnAdd = (ImageButton) findViewById(R.id.message_search_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding one's own account is refused: the click does nothing and the screen stays
                // open.
                if ( user.id != account.getID() ) {
                    addToContact();
                    // An empty Intent is enough, because RESULT_OK alone tells the caller to
                    // refresh its contacts.
                    Intent response = new Intent();
                    setResult(RESULT_OK, response);
                    finish();
                }
            }
        });
    }

    private void addToContact() {
        // The contact row and the user's details are written under the current account's ID.
        MessageDbHandler db = new MessageDbHandler(account.getID());
        db.insertContact(this, user.id);
        db.insertMessageUser(this, user);
    }

    /**
     * Execute account search task based on the keyword input in the search input.
     * It will open an HTTP post request task to fetch user information from server
     */
    private void  search() {
        String input = etSearchInput.getText().toString();
        // An empty input sends no request.
        if ( input.length() != 0 ) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("username", input);
            String url = HttpRequestHelper.genURL(this, R.string.api_message_pr_search);
            Map<String, String> reqParams = HttpRequestHelper.genParams(this, params, true);
            // The success and failure callbacks recognise this request by the "API_user_search"
            // tag.
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_user_search", url, reqParams, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    @Override
    public void onJHttpRequestSuccess(String tag, Object data) {
        switch ( tag ) {
            case "API_user_search" :
                // add user to the Entity
                JSimpleJSONObject jsonObj = new JSimpleJSONObject(data.toString());
                // A missing id becomes -1 and a missing nickname an empty string, which is stored
                // as the entity's topic.
                user = new ChannelInfoEntity();
                user.id = jsonObj.getInteger("id", -1);
                user.topic = jsonObj.getString("nickname", "");

                JSimpleJSONObject imgObj = jsonObj.getJSONObject("profile_img");
                String cat = imgObj.getString("cat", ""), image_key = imgObj.getString("image_key", "");
                // The image path is "cat/image_key" and is built only when both parts are
                // non-empty; otherwise the photo view is cleared.
                if ( cat.length() > 0 && image_key.length() > 0 ) {
                    user.image = cat + "/" + image_key;
                    String image_url = HttpRequestHelper.genImageThumbURL(this, user.image);
                    ImageLoader.getInstance().displayImage(image_url, ivPhoto);
                } else {
                    ImageLoader.getInstance().displayImage(null, ivPhoto);
                }

                tvName.setText(user.topic);
                // The panel becomes visible only after a successful search has filled in the name
                // and photo.
                resultPanel.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String tag, int errorCode) {
        String msg = HttpRequestHelper.translateErrorCode(this, tag, errorCode);
        // Failures whose translated message is empty show no toast.
        if ( msg.length() > 0 )
            JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
