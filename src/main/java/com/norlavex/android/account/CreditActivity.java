/*
 * Shows the user's credit level, points and expiry, with a redeem button that opens a web page.
 * Credit data is cached per user through AccountDbHandler. onCreate reads the user id from
 * "tt_account", and initiateData renders the cached record; if none exists on the first try,
 * fetchCredit posts a request instead. onTaskCompleted stores a successful reply with a timestamp
 * and calls initiateData again, so the screen always renders from the cache. The refresh button
 * forces a new fetch.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.system.activity.WebURLActivity;
import com.norlavex.android.system.database.AccountDbHandler;
import com.norlavex.android.system.library.view.CircleImageView;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CreditActivity extends Activity implements
        Network.AsyncNetworkTaskInterface {

    private TextView tvLastUpdate;

    private ImageButton btnReturn;
    private ImageButton btnRefresh;
    private FrameLayout btnRedeem;

    private LinearLayout panelInfo ;
    private TextView tvLevel;
    private TextView tvPoints;
    private TextView tvExpiry;
    private CircleImageView ivPhoto;
    private TextView tvName;

    /**
     * Stays -1 when no id is stored. It keys the local credit cache, so each user id has its own
     * cached record.
     */
    private int selfID = -1;
    /**
     * Makes the empty-cache fetch happen once per activity instance. The initiateData call made
     * after a reply is stored then takes the else branch rather than fetching again.
     */
    private boolean firstFetchFlag = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initiate SelfID
        String tempID = getSharedPreferences(
                "tt_account", Context.MODE_PRIVATE).getString(
                "tt_account_userid", "-1");
        // An empty stored id becomes "-1" so parseInt gets a number. A non-numeric string would
        // still throw NumberFormatException.
        if (tempID.length() <= 0)
            tempID = "-1";
        selfID = Integer.parseInt(tempID);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_account_credit);

        // Views are looked up before initiateData, because it may render cached data into them at
        // once.
        initiateViewComponents();
        initiateData();

    }

    private void initiateViewComponents() {

        tvLastUpdate = (TextView) findViewById(R.id.account_credit_last_update);

        btnReturn = (ImageButton) findViewById(R.id.account_credit_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.account_credit_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fetchCredit();
            }
        });

        btnRedeem = (FrameLayout) findViewById(R.id.account_credit_redeem);

        panelInfo= (LinearLayout) findViewById(R.id.account_credit_info_panel);
        tvLevel = (TextView) findViewById(R.id.account_credit_info_level);
        tvPoints = (TextView) findViewById(R.id.account_credit_info_points);
        tvExpiry = (TextView) findViewById(R.id.account_credit_info_expiry);
        ivPhoto = (CircleImageView) findViewById(R.id.account_credit_info_pic);
        tvName =  (TextView) findViewById(R.id.account_credit_info_name);

        // The name and picture come from preferences, not from the credit reply. With no stored
        // image, the layout's default picture stays.
        SharedPreferences sp = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
        String name = sp.getString("tt_account_nickname", "");
        String pic = sp.getString("tt_account_image","");
        tvName.setText(name);
        if (pic != null && pic.length() > 0) {
            String url = getString(R.string.sys_api_root)
                    + getString(R.string.api_system_image_load)
                    + pic
                    + getString(R.string.api_system_image_thumb);
            ImageLoader.getInstance().displayImage(url, ivPhoto);
        }

    }

    // Initiate Data
    private void initiateData() {
        AccountDbHandler dbHandler = new AccountDbHandler(selfID);
        // first holds the cached JSON text and second holds its update time string; an empty time
        // means nothing has been cached yet.
        Pair<String, String> data = dbHandler.loadHTTPData(this,
                AccountDbHandler.DATA_TYPE_CREDIT);

        if (data.second.length() <= 0 && firstFetchFlag) {
            firstFetchFlag = false;
            // If no data in DB, fetch from network
            fetchCredit();
        } else {
            // The last-update label appears only on this branch, so it stays hidden while the
            // first fetch is pending.
            tvLastUpdate.setText(getString(R.string.app_last_update)
                    + Tool.parseUpdateDate(this, data.second));
            tvLastUpdate.setVisibility(View.VISIBLE);
            // Any exception here, whether from parsing or from a missing key inside processInfo,
            // is printed and leaves the views as they were.
            try {
                JSONParser parser = new JSONParser();
                JSONObject info = (JSONObject) parser.parse(data.first);
                processInfo(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fetchCredit() {
        String url = getString(R.string.sys_api_root)
                + getString(R.string.api_credit_fetch);

        HttpPostRequest request = new HttpPostRequest(this, "fetchCredit", true,
                        this, url, new JSONObject(), getString(R.string.msg_request));
        request.execute();
    }

    private void processInfo(JSONObject result) {

        // The level is lowercased, so "GN" and "gn" hit the same branch. An unknown code leaves
        // the level label and panel color unchanged.
        final String level = result.get("level").toString().toLowerCase();
        final String expiry = result.get("expiry").toString();
        final String redeem_url = result.get("redeem_url").toString();
        final String points = result.get("points").toString();

        tvPoints.setText(points);
        tvExpiry.setText(getString(R.string.account_credit_expiry)+expiry);
        // Redeem gets its listener only once credit data is shown, so it does nothing before then.
        // The id and token are read again from preferences at click time.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences sp = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
                String selfID = sp.getString("tt_account_userid", "");
                String token = sp.getString("tt_account_token", "");

                Intent intent = new Intent(CreditActivity.this, WebURLActivity.class);
                intent.putExtra("self_id", selfID);
                intent.putExtra("token", token);
                intent.putExtra("web_url", redeem_url);
                intent.putExtra("web_name",getString(R.string.account_credit_redeem));
                startActivity(intent);
            }
        });

        if (level.equals("nm")) {
            tvLevel.setText(getString(R.string.account_credit_level_nm));
            panelInfo.setBackgroundColor(getResources().getColor(R.color.credit_nm));
        } else if (level.equals("br")) {
            tvLevel.setText(getString(R.string.account_credit_level_br));
            panelInfo.setBackgroundColor(getResources().getColor(R.color.credit_br));
        } else if (level.equals("sv")) {
            tvLevel.setText(getString(R.string.account_credit_level_sv));
            panelInfo.setBackgroundColor(getResources().getColor(R.color.credit_sv));
        } else if (level.equals("gn")) {
            tvLevel.setText(getString(R.string.account_credit_level_gn));
            panelInfo.setBackgroundColor(getResources().getColor(R.color.credit_gn));
        } else if (level.equals("pl")) {
            tvLevel.setText(getString(R.string.account_credit_level_pl));
            panelInfo.setBackgroundColor(getResources().getColor(R.color.credit_pl));
        }

        // The points text bounces in for half a second each time data is shown.
        YoYo.with(Techniques.BounceIn).duration(500).playOn(tvPoints);

    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {

        // A reply with "error" is a network failure; its message is shown for longer than on the
        // account tab.
        if (json.containsKey("error")) { // Network Error
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(),
                    message, Toast.LENGTH_LONG);
        } else if (identify.equals("fetchCredit")) {
            if (json.containsKey("msgCode")) {
                // Only msgCode "0" is cached. Other codes are ignored silently and leave the
                // screen as it was.
                if (json.get("msgCode").toString().equals("0")) {
                    String data = json.get("msgDesc").toString();

                    AccountDbHandler dbHandler = new AccountDbHandler(selfID);
                    // The timestamp uses local time in "yyyy-MM-dd HH:mm:ss" form and is later
                    // read back through Tool.parseUpdateDate.
                    String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date());
                    dbHandler.insertHTTPData(
                            this,
                            AccountDbHandler.DATA_TYPE_CREDIT,
                            data,
                            update_dt);
                    // Reloading from the cache means the shown data and the last-update label come
                    // from the same stored record. Because firstFetchFlag is already false, this
                    // call cannot start another fetch.
                    initiateData();
                }
            }
        }

    }
}
