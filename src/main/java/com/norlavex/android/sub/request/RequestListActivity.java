/*
 * Shows the account's requests on two swipeable pages, one for audio requests and one for form
 * requests, each backed by its own RequestListAdapter. onCreate builds the views and links the tab
 * strip and the pager so each follows the other. It then calls initiateData, which reads this
 * account's cached request JSON through AccountDbHandler. If the cache has no update time, it
 * fetches once from the server, stores the reply with a timestamp and runs initiateData again to
 * render it. The activity is also the PlayerInterface for both adapters: it shows a covering modal
 * while audio starts or plays, and an info modal with form details.
 */
package com.norlavex.android.sub.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.RequestEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.adapter.ListViewPagerAdapter;
import com.norlavex.android.system.library.interfaces.PlayerInterface;
import com.norlavex.android.system.tool.IconTabEntity;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class RequestListActivity extends Activity implements JHttpRequestInterface, PlayerInterface {

    /**
     * Set in onCreate. Its ID keys the AccountDbHandler used both to read the cached request data
     * and to write fresh server replies.
     */
    private TTAccount account;

    //    Components
    private FrameLayout pageAudioRequests, pageFormRequests;
    /**
     * Used only to display an animated loading image from the app assets.
     */
    private WebView modalLoading;
    /**
     * infoModal shows one form request's details and is hidden by a tap or the Back key; modal is
     * shown from the moment audio playback is requested until it completes.
     */
    private LinearLayout infoModal, modal;
    private ImageButton btnRefresh, btnReturn;
    private TextView tvLastUpdate, tvAudioEmptyHint, tvFormEmptyHint;
    private ListView lvAudioRequests, lvFormRequests;
    private RequestListAdapter lvAdapterAudioRequests, lvAdapterFormRequests;
    private CommonTabLayout tabLayout;
    private ViewPager pager;

    /**
     * Limits the automatic fetch on an empty cache to one per activity instance. After that,
     * initiateData parses whatever is cached instead of fetching again, so a cache that stays
     * empty cannot make it call fetchRequests repeatedly.
     */
    private boolean firstFetchFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_request_list);

        // Order matters: initiateData writes to tvLastUpdate and to both adapters, which exist
        // only after these two setup calls.
        initiateViewComponents();
        setUpViewPager();

        initiateData();
    }

    private void initiateViewComponents() {
        tvLastUpdate = (TextView) findViewById(R.id.request_list_last_update);

        btnReturn = (ImageButton) findViewById(R.id.request_list_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.request_list_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRequests();
            }
        });

        infoModal = (LinearLayout) findViewById(R.id.request_info_modal);
        infoModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoModal.setVisibility(View.GONE);
            }
        });

        modal = (LinearLayout) findViewById(R.id.request_modal);
        // An empty listener still makes the modal clickable, so it absorbs taps and the list rows
        // underneath cannot be pressed while playback is pending or running.
        modal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        modalLoading = (WebView) findViewById(R.id.request_modal_loading);
        modalLoading.loadUrl("file:///android_asset/loading.gif");
    }

    private void setUpViewPager() {
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        // The tab order must match the page order added to the pager below, because tab and page
        // positions are passed to each other unchanged. Both tabs use the same icon for the
        // selected and unselected states.
        int[] titles = {R.string.request_list_tab1, R.string.request_list_tab2};
        for (int i = 0; i < titles.length; i++) {
            tabEntities.add(new IconTabEntity(getString(titles[i]), R.mipmap.app_icon, R.mipmap.app_icon));
        }
        tabLayout = (CommonTabLayout) findViewById(R.id.request_list_tabs);
        tabLayout.setTabData(tabEntities);
        // Selecting a tab moves the pager, and onPageSelected below moves the tab back, so swiping
        // and tapping stay in step.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        pageAudioRequests = (FrameLayout) findViewById(R.id.request_list_audio_page);

        lvAudioRequests = (ListView) findViewById(R.id.request_list_audio);
        lvAdapterAudioRequests = new RequestListAdapter(this, this);
        tvAudioEmptyHint = (TextView) findViewById(R.id.request_list_audio_empty_hint);

        lvAudioRequests.setAdapter(lvAdapterAudioRequests);
        lvAudioRequests.setEmptyView(tvAudioEmptyHint);
        lvAudioRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A request with zero responses only shows a toast. Otherwise its id is passed
                // under "request_id", the extra that ResponseListActivity requires or else it
                // finishes at once.
                if (lvAdapterAudioRequests.getItem(i).num_response == 0) {
                    String message = getString(R.string.request_response_empty_hint);
                    JToast.customize(RequestListActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                } else {
                    Intent intent = new Intent(RequestListActivity.this, ResponseListActivity.class);
                    intent.putExtra("request_id", lvAdapterAudioRequests.getItem(i).id);
                    startActivity(intent);
                }
            }
        });

        pageFormRequests = (FrameLayout) findViewById(R.id.request_list_form_page);

        lvFormRequests = (ListView) findViewById(R.id.request_list_form);
        lvAdapterFormRequests = new RequestListAdapter(this, this);
        tvFormEmptyHint = (TextView) findViewById(R.id.request_list_form_empty_hint);

        lvFormRequests.setAdapter(lvAdapterFormRequests);
        lvFormRequests.setEmptyView(tvFormEmptyHint);
        lvFormRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (lvAdapterFormRequests.getItem(i).num_response == 0) {
                    String message = getString(R.string.request_response_empty_hint);
                    JToast.customize(RequestListActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                } else {
                    Intent intent = new Intent(RequestListActivity.this, ResponseListActivity.class);
                    intent.putExtra("request_id", lvAdapterFormRequests.getItem(i).id);
                    startActivity(intent);
                }
            }
        });

        // Page index 0 is audio and index 1 is form, matching the two tab titles.
        Vector<View> pages = new Vector<>();
        pages.add(pageAudioRequests);
        pages.add(pageFormRequests);

        pager = (ViewPager) findViewById(R.id.request_list_pager);
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(this, pages);
        pager.setAdapter(adapter);
        // A limit equal to the page count, here 2, keeps both pages alive while swiping, so
        // neither list view is torn down.
        pager.setOffscreenPageLimit(pages.size());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * data.first is the cached JSON array text and data.second its update time; an empty time is
     * treated as nothing cached yet. Example: on first launch the time is "" and firstFetchFlag is
     * true, so the flag is cleared and fetchRequests runs; after a successful reply the stored
     * time is non-empty and the else branch renders the list.
     */
    private void initiateData() {
        AccountDbHandler db = new AccountDbHandler(account.getID());
        Pair<String, String> data = db.loadPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_REQUEST);

        // If the time is empty but the flag is already cleared, control still reaches the else
        // branch and parses whatever data.first holds. Any parse failure is caught and printed,
        // and both adapters keep their previous rows.
        if (data.second.length() <= 0 && firstFetchFlag) {
            firstFetchFlag = false;
            fetchRequests();
        } else {
            tvLastUpdate.setText(getString(R.string.common_last_update, Tool.parseUpdateDate(this, data.second)));
            tvLastUpdate.setVisibility(View.VISIBLE);

            try {
                List<RequestEntity> audio = new ArrayList<>();
                List<RequestEntity> form = new ArrayList<>();
                JSimpleJSONArray requestArray = new JSimpleJSONArray(data.first);
                for (int i = 0; i < requestArray.getSize(); i++) {
                    RequestEntity request = new RequestEntity();
                    request.decode(requestArray.getJSONObject(i));
                    // Each item goes to the adapter matching its type; items of any other type are
                    // dropped from both lists.
                    if (request.type.equals(RequestEntity.TYPE.SOUND)) {
                        audio.add(request);
                    } else if (request.type.equals(RequestEntity.TYPE.FORM)) {
                        form.add(request);
                    }
                }
                lvAdapterAudioRequests.update(audio);
                lvAdapterFormRequests.update(form);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends an empty payload. The reply comes back through onJHttpRequestSuccess or
     * onJHttpRequestFailed carrying the "API_request_list" identifier, which is how the success
     * handler recognises it.
     */
    private void fetchRequests() {
        HashMap<String, Object> data = new HashMap<>();
        String url = HttpRequestHelper.genURL(this, R.string.api_request_fetch);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_request_list", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    /**
     * Only the audio adapter is reset, because the form list holds only FORM items, whose button
     * shows details and never starts playback.
     */
    @Override
    public void onPlayingCompleted() {
        modal.setVisibility(View.GONE);
        lvAdapterAudioRequests.playingCompleted();
    }

    @Override
    public void onBufferingCompleted() {

    }

    /**
     * Called by an adapter just before it schedules a delayed player start, so the modal covers
     * the list during that wait as well.
     */
    @Override
    public void onPlayingStart() {
        modal.setVisibility(View.VISIBLE);
    }

    /**
     * position indexes lvAdapterFormRequests, since only FORM rows call this method and
     * initiateData places those only in the form list. Each include flag equal to "0" shows the
     * negative text; any other value shows the positive text followed by the matching description.
     * For example, include_hotel "1" with desc_hotel "X" displays positive + "X".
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
        String negative = getString(R.string.request_info_negative), positive = getString(R.string.request_info_positive);

        RequestEntity request = lvAdapterFormRequests.getItem(position);
        tvInfoName.setText(request.detail_customer_name);
        tvInfoNumPPL.setText(request.detail_num_people);
        tvInfoHotel.setText(request.detail_include_hotel.equals("0") ? negative : positive + request.detail_desc_hotel);
        tvInfoCar.setText(request.detail_include_car.equals("0") ? negative : positive + request.detail_desc_car);
        tvInfoGuide.setText(request.detail_include_guide.equals("0") ? negative : positive + request.detail_desc_guide);
        tvInfoTicket.setText(request.detail_include_ticket.equals("0") ? negative : positive + request.detail_desc_ticket);
        tvInfoShop.setText(request.detail_include_shopping.equals("0") ? negative : positive + request.detail_desc_shopping);
        tvInfoMeal.setText(request.detail_include_meal.equals("0") ? negative : positive + request.detail_desc_meal);
        tvInfoRemarks.setText(request.detail_remarks);

        infoModal.setVisibility(View.VISIBLE);
        // Fades the modal in over 400 ms after it is made visible.
        YoYo.with(Techniques.FadeIn).duration(400).playOn(infoModal);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the info modal is showing, Back closes it instead of leaving the activity. Other
        // keys, and Back when the modal is gone, fall through to the default handling.
        if (infoModal.getVisibility() != View.GONE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                infoModal.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The UI is refreshed from the cache, not straight from result: the reply text is stored with
     * the current time, and initiateData reads it back. The time has the form "yyyy-MM-dd
     * HH:mm:ss" and is never empty, so the rerun takes the rendering branch.
     */
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier) {
            case "API_request_list":
                AccountDbHandler db = new AccountDbHandler(account.getID());
                String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                db.insertPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_REQUEST, result.toString(), update_dt);
                initiateData();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message means nothing is shown for this failure.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
