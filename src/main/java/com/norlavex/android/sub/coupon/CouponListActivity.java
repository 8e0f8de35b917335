/*
 * Shows the coupons saved for the signed-in account and refreshes them from the server.
 * initiateData reads the cached JSON and its update time from the account's database. With no
 * cache it fetches once; otherwise it parses the JSON into coupon entities for the adapter. A
 * successful fetch stores the raw reply with the current time and calls initiateData again, so
 * every display goes through the cache. Failed requests only show a toast, and the refresh button
 * starts a new fetch at any time.
 */
package com.norlavex.android.sub.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.CouponEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen listing the account's coupons. The list is cached in the private database like the order
 * and request lists and fetched from the server on the first visit or on refresh.
 */
public class CouponListActivity extends Activity implements JHttpRequestInterface {

    /**
     * Its id selects the per-account database used for the cache.
     */
    private TTAccount account;

    // Components
    private ImageButton btnReturn, btnRefresh;
    private TextView tvLastUpdate, tvEmptyHint;
    private ListView lvCoupons;
    private CouponListAdapter lvAdapterCoupons;

    // Fetches only once when nothing is cached, so an empty reply does not loop.
    private boolean firstFetchFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before initiateData, which needs the account id.
        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_coupon_list);
        initiateViewComponents();
        // Runs after the views exist, since it writes to the last-update label and the adapter.
        initiateData();
    }

    private void initiateViewComponents() {
        tvLastUpdate = (TextView) findViewById(R.id.coupon_list_last_update);

        btnReturn = (ImageButton) findViewById(R.id.coupon_list_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.coupon_list_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchCoupons();
            }
        });

        lvCoupons = (ListView) findViewById(R.id.coupon_list);
        lvAdapterCoupons = new CouponListAdapter(this);
        tvEmptyHint = (TextView) findViewById(R.id.coupon_list_empty_hint);
        lvCoupons.setAdapter(lvAdapterCoupons);
        // The empty hint appears automatically whenever the adapter has no coupons.
        lvCoupons.setEmptyView(tvEmptyHint);
    }

    /**
     * Shows the cached coupons, or fetches them when nothing is cached yet.
     */
    private void initiateData() {
        AccountDbHandler db = new AccountDbHandler(account.getID());
        // data.first holds the cached JSON array text and data.second its update time; an empty
        // time means nothing is cached yet.
        Pair<String, String> data = db.loadPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_COUPON);

        // On a first visit with no cache the flag is true, so it is cleared and a fetch starts;
        // after that, an empty cache goes to the else branch instead of fetching again.
        if (data.second.length() <= 0 && firstFetchFlag) {
            firstFetchFlag = false;
            fetchCoupons();
        } else {
            // The stored time is formatted by Tool.parseUpdateDate and shown in the last-update
            // label.
            tvLastUpdate.setText(getString(R.string.common_last_update, Tool.parseUpdateDate(this, data.second)));
            tvLastUpdate.setVisibility(View.VISIBLE);

            // If the cached text does not parse, the error is logged and the adapter keeps its
            // previous coupons.
            try {
                List<CouponEntity> coupons = new ArrayList<>();
                JSimpleJSONArray couponArray = new JSimpleJSONArray(data.first);
                for (int i = 0; i < couponArray.getSize(); i++) {
                    CouponEntity coupon = new CouponEntity();
                    coupon.decode(couponArray.getJSONObject(i));
                    coupons.add(coupon);
                }
                lvAdapterCoupons.update(coupons);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves the account's coupons from the server; no fields besides the account's own.
     */
    private void fetchCoupons() {
        HashMap<String, Object> data = new HashMap<>();
        String url = HttpRequestHelper.genURL(this, R.string.api_coupon_fetch);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        // ID_COUPON_LIST is the identifier that onJHttpRequestSuccess and the failure handler
        // receive back for this request.
        JHttpPostRequest request = new JHttpPostRequest(this, this, HttpRequestHelper.ID_COUPON_LIST, url, params,
                getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        // Only the coupon list reply is handled; other identifiers are ignored.
        switch (identifier) {
            case HttpRequestHelper.ID_COUPON_LIST:
                AccountDbHandler db = new AccountDbHandler(account.getID());
                // This timestamp becomes data.second, so the following initiateData call takes the
                // display branch.
                String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                // The reply is stored as its string form and parsed as a JSON array when it is
                // read back.
                db.insertPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_COUPON, result.toString(), update_dt);
                initiateData();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message means no toast is shown for that error.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
