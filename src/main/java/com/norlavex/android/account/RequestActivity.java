/*
 * Shows the current user's request list from a per-user local cache and refreshes that cache from
 * the server on demand or when it has never been filled. Server replies are written to the cache
 * first, and initiateData then rebuilds the list from it, so the screen always renders cached
 * data. Rows come from RequestListAdapter, which calls back through PlayerInterface. These
 * callbacks show a click-blocking loading overlay while a sound starts, hide it when playback
 * ends, and open a detail panel for form-type rows. Rows that have responses open
 * RequestResponseListActivity.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norlavex.android.R;
import com.norlavex.android.system.database.AccountDbHandler;
import com.norlavex.android.system.network.AuthImageDownloader;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.network.PlayerInterface;
import com.norlavex.android.system.object.RequestBasicObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RequestActivity extends Activity implements Network.AsyncNetworkTaskInterface, PlayerInterface {
    /**
     * Account user ID used to key the local cache; stays -1 when preferences hold none.
     */
    private int selfID = -1;
    private ImageButton btnReturn;
    private ImageButton btnRefresh;
    private TextView tvLastUpdate;
    private LinearLayout infoModal;
    private LinearLayout modal;
    private WebView modalLoading;
    private TextView tvEmptyHint;
    private ListView lvRequests;
    private RequestListAdapter lvAdapterRequests;

    private List<RequestBasicObject> requests = new ArrayList<>();
    /**
     * Allows exactly one automatic fetch per activity instance when the cache is empty, since a
     * successful fetch calls initiateData again.
     */
    private boolean firstFetchFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences spAccount = getSharedPreferences("tt_account", MODE_PRIVATE);
        String tempID = spAccount.getString("tt_account_userid", "-1");
        // An empty stored ID is mapped to "-1" so parseInt receives a number; the getString
        // default already covers a missing key.
        if (tempID.length() <= 0) { tempID = "-1"; }
        selfID = Integer.parseInt(tempID);

        // The no-title feature has to be requested before setContentView, which Android otherwise
        // rejects.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_request);

        // initiateData writes into the adapter and labels created by initiateViewComponents, so
        // that call must come first.
        initiateGlobalSetting();
        initiateViewComponents();
        initiateData();
    }

    private void initiateGlobalSetting() {
        // ImageLoader is a process-wide singleton, so it is configured only the first time any
        // screen reaches here; later screens reuse that configuration.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // The memory cache limit is 2 * 1000 * 1000 = 2,000,000 bytes. The disk cache is 200 *
            // 1024 * 1024 = 209,715,200 bytes, capped at 1000 files. Loader threads run one below
            // normal priority (5 - 1 = 4).
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .imageDownloader(new AuthImageDownloader(this, 1000, 1000))
                    .threadPoolSize(5)
                    .threadPriority(Thread.NORM_PRIORITY - 1)
                    .defaultDisplayImageOptions(defaultOptions)
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
                    .diskCacheSize(200 * 1024 * 1024)
                    .diskCacheFileCount(1000)
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }

    private void initiateViewComponents() {
        tvLastUpdate = (TextView) findViewById(R.id.account_request_last_update);
        btnReturn = (ImageButton) findViewById(R.id.account_request_return);
        btnReturn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
        btnRefresh = (ImageButton) findViewById(R.id.account_request_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                fetchRequests();
            }
        });

        // Tapping anywhere on the detail panel dismisses it; the back key does the same in
        // onKeyDown.
        infoModal = (LinearLayout) findViewById(R.id.request_info_modal);
        infoModal.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                infoModal.setVisibility(View.GONE);
            }
        });

        modal = (LinearLayout) findViewById(R.id.request_modal);
        // swallow clicks while the loading overlay is shown
        modal.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

            }
        });

        modalLoading = (WebView) findViewById(R.id.request_modal_loading);
        // The loading overlay's animation is an asset GIF shown in a WebView.
        modalLoading.loadUrl("file:///android_asset/loading.gif");

        lvRequests = (ListView) findViewById(R.id.account_request_list);
        lvAdapterRequests = new RequestListAdapter(this, this);
        lvRequests.setAdapter(lvAdapterRequests);
        // A row with no responses only toasts a hint. Otherwise its request id is passed as the
        // "request_id" extra, which RequestResponseListActivity requires or it finishes at once.
        lvRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (lvAdapterRequests.getItem(position).num_response == 0) {
                    String infoMsg = getString(R.string.account_request_response_empty);
                    MyToast.showToastMessage(getApplicationContext(), infoMsg, Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(RequestActivity.this, RequestResponseListActivity.class);
                    intent.putExtra("request_id", lvAdapterRequests.getItem(position).id);
                    startActivity(intent);
                }
            }
        });

        tvEmptyHint = (TextView) findViewById(R.id.account_request_empty);
    }

    /**
     * Loads the cached pair for requests: first holds the JSON array text and second the update
     * timestamp. An empty timestamp on the first call triggers a fetch instead of rendering. On
     * every other call, including the one after a successful fetch, the array is parsed and both
     * the list and the last-update label are refreshed.
     */
    private void initiateData() {
        AccountDbHandler db = new AccountDbHandler(selfID);
        Pair<String, String> data = db.loadHTTPData(this, AccountDbHandler.DATA_TYPE_REQUEST);
        if (data.second.length() <= 0 && firstFetchFlag) {
            firstFetchFlag = false; // prevent repeated fetch when no data is available
            fetchRequests();
        } else {
            tvLastUpdate.setText(getString(R.string.app_last_update) + Tool.parseUpdateDate(this, data.second));
            tvLastUpdate.setVisibility(View.VISIBLE);

            try {
                JSONParser parser = new JSONParser();
                JSONArray requestArray = (JSONArray) parser.parse(data.first);
                // The list is cleared and refilled in place; after update the adapter holds this
                // same list object, so both see the new rows.
                requests.clear();

                JSONObject record;
                for (int i = 0; i < requestArray.size(); i++) {
                    record = (JSONObject) requestArray.get(i);
                    RequestBasicObject request = new RequestBasicObject();
                    request.decode(record);
                    requests.add(request);
                }
                lvAdapterRequests.update(requests);
                // The empty hint appears only when the parsed array has no entries. If parsing the
                // text throws, the list, hint and adapter stay as they were and the trace is
                // printed.
                tvEmptyHint.setVisibility((requests.size() > 0) ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts an empty JSON body under command ID "fetchRequests"; onTaskCompleted must match this
     * ID to store the reply.
     */
    private void fetchRequests() {
        String requestUrl = getString(R.string.sys_api_root) + getString(R.string.api_request_fetch);
        HttpPostRequest fetchRequests = new HttpPostRequest(this, "fetchRequests", true, this, requestUrl,
                new JSONObject(), getString(R.string.msg_request));
        fetchRequests.execute();
    }

    /**
     * Ends the playback state: hides the overlay shown in onPlayingStart and clears the adapter's
     * playing row so its icon reverts to play.
     */
    @Override
    public void onPlayingCompleted() {
        modal.setVisibility(View.GONE);
        lvAdapterRequests.playingCompleted();
    }

    @Override
    public void onBufferingCompleted() {}

    /**
     * Shows the click-swallowing overlay as soon as a sound row is tapped, before the player
     * exists.
     */
    @Override
    public void onPlayingStart() { modal.setVisibility(View.VISIBLE); }

    /**
     * Fills the detail panel from the adapter's row at position and fades it in over 400 ms. Each
     * include flag equal to "0" shows the negative text. Any other value shows the positive text
     * with the matching description appended, e.g. a hotel flag of "1" and description "D" yield
     * the positive text + "D".
     */
    @Override
    public void onDisplayInfo(int position) {
        TextView tvInfoName = (TextView) findViewById(R.id.account_request_info_name);
        TextView tvInfoNumPPL = (TextView) findViewById(R.id.account_request_info_num_people);
        TextView tvInfoHotel = (TextView) findViewById(R.id.account_request_info_hotel);
        TextView tvInfoCar = (TextView) findViewById(R.id.account_request_info_car);
        TextView tvInfoGuide = (TextView) findViewById(R.id.account_request_info_guide);
        TextView tvInfoTicket = (TextView) findViewById(R.id.account_request_info_ticket);
        TextView tvInfoShop = (TextView) findViewById(R.id.account_request_info_shopping);
        TextView tvInfoMeal = (TextView) findViewById(R.id.account_request_info_meal);
        TextView tvInfoRemarks = (TextView) findViewById(R.id.account_request_info_remarks);

        String strNo = getString(R.string.account_request_info_negative);
        String strYes = getString(R.string.account_request_info_positive);
        RequestBasicObject request = lvAdapterRequests.getItem(position);
        tvInfoName.setText(request.detail_customer_name);
        tvInfoNumPPL.setText(request.detail_num_people);
        tvInfoHotel.setText((request.detail_include_hotel.equals("0")) ? strNo : strYes + request.detail_desc_hotel);
        tvInfoCar.setText((request.detail_include_car.equals("0")) ? strNo : strYes + request.detail_desc_car);
        tvInfoGuide.setText((request.detail_include_guide.equals("0")) ? strNo : strYes + request.detail_desc_guide);
        tvInfoTicket.setText((request.detail_include_ticket.equals("0")) ? strNo : strYes + request.detail_desc_ticket);
        tvInfoShop.setText((request.detail_include_shopping.equals("0")) ? strNo : strYes + request.detail_desc_shopping);
        tvInfoMeal.setText((request.detail_include_meal.equals("0")) ? strNo : strYes + request.detail_desc_meal);
        tvInfoRemarks.setText(request.detail_remarks);

        infoModal.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn)
                .duration(400)
                .playOn(infoModal);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (infoModal.getVisibility() != View.GONE && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            infoModal.setVisibility(View.GONE);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * On msgCode "0" the msgDesc text is stored with the current local time in yyyy-MM-dd HH:mm:ss
     * form, and initiateData then re-renders from that cache. An "error" reply shows its message
     * in a long toast and nothing is stored.
     */
    @Override
    public void onTaskCompleted(String commandID, JSONObject responseJson) {
        String messageText;
        int messageLen;

        if (responseJson.containsKey("error")) {
            messageText = responseJson.get("msg").toString();
            messageLen = Toast.LENGTH_LONG;
            MyToast.showToastMessage(getApplicationContext(), messageText, messageLen);
        } else {
            if (commandID.equals("fetchRequests")) {
                if (responseJson.containsKey("msgCode") &&
                        responseJson.get("msgCode").toString().equals("0")) {
                    String data = responseJson.get("msgDesc").toString();
                    AccountDbHandler db = new AccountDbHandler(selfID);
                    String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    db.insertHTTPData(this, AccountDbHandler.DATA_TYPE_REQUEST, data, update_dt);
                    initiateData();
                }
            }
        }
    }
}
