/*
 * Shows the signed-in user's credit level, points and expiry, reading a cached copy from the
 * per-account database first and fetching from the server only when no cache exists or the user
 * taps refresh. A successful fetch stores the raw reply with a timestamp and then rereads it
 * through initiateData, so the credit figures are only ever drawn from the stored copy.
 * processInfo turns that JSON into text, a level-coloured background and a redeem link.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.activity.WebURLActivity;
import com.norlavex.android.system.library.view.CircleImageView;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreditActivity extends Activity implements JHttpRequestInterface
{
    /**
     * Keeps initiateData from fetching more than once: after the first fetch it displays the
     * stored data even if its time is empty, instead of requesting again.
     */
    private boolean firstFetchFlag = true;
    private TTAccount account;
    private TextView tvLastUpdate;
    private TextView tvLevel;
    private TextView tvPoints;
    private TextView tvExpiry;
    private TextView tvName;
    private ImageButton btnReturn;
    private ImageButton btnRefresh;
    private FrameLayout btnRedeem;
    private LinearLayout panelInfo;
    private CircleImageView ivPhoto;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        account = TTAccount.getInstance(this);
        // Only an ID of -1 closes the screen, and it does so before any layout is set, so no view
        // field is used in that case.
        if (account.getID() == -1)
        {
            finish();
            return;
        }
        // Views must be bound before initiateData, which writes into them.
        setContentView(R.layout.activity_account_credit);
        initiateViewComponents();
        initiateData();
    }

    private void initiateViewComponents()
    {
        tvLastUpdate = (TextView) findViewById(R.id.account_credit_last_update);
        btnReturn = (ImageButton) findViewById(R.id.account_credit_return);
        btnReturn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        btnRefresh = (ImageButton) findViewById(R.id.account_credit_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fetchCredit();
            }
        });
        btnRedeem = (FrameLayout) findViewById(R.id.account_credit_redeem);
        panelInfo = (LinearLayout) findViewById(R.id.account_credit_info_panel);
        tvLevel = (TextView) findViewById(R.id.account_credit_info_level);
        tvPoints = (TextView) findViewById(R.id.account_credit_info_points);
        tvExpiry = (TextView) findViewById(R.id.account_credit_info_expiry);
        ivPhoto = (CircleImageView) findViewById(R.id.account_credit_info_pic);
        tvName = (TextView) findViewById(R.id.account_credit_info_name);
        // The name shows the nickname as it is, even if empty; the avatar loads only when a key is
        // stored, and otherwise the layout's own image stays.
        tvName.setText(account.getNickname());
        if (account.getAvatar().length() > 0)
        {
            String url = HttpRequestHelper.genImageThumbURL(this, account.getAvatar());
            ImageLoader.getInstance().displayImage(url, ivPhoto);
        }
    }

    private void initiateData()
    {
        AccountDbHandler db = new AccountDbHandler(account.getID());
        // The pair holds the stored reply first and its save time second; whether the time is
        // empty decides whether a cache exists.
        Pair<String, String> data = db.loadPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_CREDIT);
        if (data.second.length() > 0 || !firstFetchFlag)
        {
            // The last-update text uses the saved time, formatted by Tool.parseUpdateDate.
            tvLastUpdate.setText(getString(R.string.common_last_update, Tool.parseUpdateDate(this, data.second)));
            tvLastUpdate.setVisibility(View.VISIBLE);
            try
            {
                // A reply that fails to parse or process is printed, and the fields keep their
                // earlier values.
                processInfo(new JSimpleJSONObject(data.first));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            // The flag is cleared before the request, so the initiateData call made on success
            // cannot start another fetch.
            firstFetchFlag = false;
            fetchCredit();
        }
    }

    private void fetchCredit()
    {
        HashMap<String, Object> data = new HashMap<>();
        String url = HttpRequestHelper.genURL(this, R.string.api_credit_fetch);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        // The identifier API_check_credit matches the only case in onJHttpRequestSuccess; failures
        // are ignored, and the screen stays as it was.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_check_credit", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void processInfo(JSimpleJSONObject obj)
    {
        // The level is lowercased before matching, so "GN" and "gn" select the same entry; missing
        // fields show as empty strings.
        String level = obj.getString("level", "").toLowerCase();
        String expiry = obj.getString("expiry", "");
        String points = obj.getString("points", "");
        final String redeem_url = obj.getString("redeem_url", "");
        tvPoints.setText(points);
        tvExpiry.setText(getString(R.string.account_credit_expiry, expiry));
        // The listener is replaced on each call, so redeem opens the latest redeem_url and passes
        // the account ID and token along.
        btnRedeem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(CreditActivity.this, WebURLActivity.class);
                intent.putExtra("self_id", account.getID());
                intent.putExtra("token", account.getToken());
                intent.putExtra("web_url", redeem_url);
                intent.putExtra("web_name", getString(R.string.account_credit_redeem));
                startActivity(intent);
            }
        });
        // Levels outside these five codes leave the previous label and background in place.
        switch (level)
        {
            case "nm":
                tvLevel.setText(getString(R.string.account_credit_level_nm));
                panelInfo.setBackgroundResource(R.color.credit_nm);
                break;
            case "br":
                tvLevel.setText(getString(R.string.account_credit_level_br));
                panelInfo.setBackgroundResource(R.color.credit_br);
                break;
            case "sv":
                tvLevel.setText(getString(R.string.account_credit_level_sv));
                panelInfo.setBackgroundResource(R.color.credit_sv);
                break;
            case "gn":
                tvLevel.setText(getString(R.string.account_credit_level_gn));
                panelInfo.setBackgroundResource(R.color.credit_gn);
                break;
            case "pl":
                tvLevel.setText(getString(R.string.account_credit_level_pl));
                panelInfo.setBackgroundResource(R.color.credit_pl);
                break;
        }
        // The points bounce in over 500 ms each time data is shown, cache loads included.
        YoYo.with(Techniques.BounceIn).duration(500).playOn(tvPoints);
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result)
    {
        switch (identifier)
        {
            case "API_check_credit":
                AccountDbHandler db = new AccountDbHandler(account.getID());
                // A fixed pattern and locale keep the stored time format the same whatever the
                // device settings; this string is what parseUpdateDate later receives.
                SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                db.insertPrivateHTTPData(CreditActivity.this, AccountDbHandler.DATA_TYPE_CREDIT, result.toString(), dft.format(new Date()));
                // Rereads the row just written, so the display goes through the cache path.
                initiateData();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code)
    {
    }
}
