/*
 * Hosts two order lists in a swipeable pager with matching tab buttons: page 0 for orders whose
 * status is not 400 and page 1 for those with status 400. In channel mode, set by an order_channel
 * intent extra, orders come straight from the server on each load. Otherwise they are read from an
 * account-scoped local cache and fetched only when that cache is empty or the user taps refresh. A
 * fetch result is either split into the two lists directly or written to the cache and re-read
 * through initiateData. fillDataToViews then pushes both lists to the fragments, which also ask
 * for that push once their views are ready.
 */
package com.norlavex.android.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.database.AccountDbHandler;
import com.norlavex.android.system.library.interfaces.FragmentInterface;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.OrderBasicObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OrderMainActivity extends FragmentActivity implements Network.AsyncNetworkTaskInterface, FragmentInterface {

    /**
     * User id from shared preferences, used to pick this account's local cache; -1 when it is
     * absent or empty.
     */
    private int selfID = -1;
    private int channelID = -1;

    /**
     * Both lists reach the list adapters by reference, so they are cleared and refilled in place
     * and then pushed again to redraw.
     */
    private List<OrderBasicObject> orderCompeletd = new ArrayList<OrderBasicObject>();
    private List<OrderBasicObject> orderProcessing = new ArrayList<OrderBasicObject>();

    private TextView tvLastUpdate;

    private ImageButton btnReturn;
    private ImageButton btnRefresh;

    /**
     * TAB_INDEX_COUNT is a compile-time constant, so it can size these arrays even though it is
     * declared further down.
     */
    private ImageView[] ivTabs = new ImageView[TAB_INDEX_COUNT];
    private FrameLayout[] layoutTabs = new FrameLayout[TAB_INDEX_COUNT];

    private static final int TAB_INDEX_COUNT = 2;
    public static final int TAB_INDEX_DONE = 1;
    public static final int TAB_INDEX_ING = 0;
    private int curTabIndex = 0;

    private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Defaults for a fresh start. setUpViewPager replaces them with any fragments that the
     * fragment manager restored.
     */
    private OrderListFragment mFragment1 = new OrderListFragment();
    private OrderListFragment mFragment2 = new OrderListFragment();

    /**
     * Limits the automatic fetch on an empty cache to the first time initiateData sees it. Later
     * empty reads go on to parse whatever the cache returned.
     */
    private boolean firstFetchFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tempID = getSharedPreferences("tt_account", MODE_PRIVATE).getString("tt_account_userid", "-1");
        // An empty stored id becomes -1 so that parseInt gets a number. A non-numeric value would
        // still throw here.
        tempID = tempID.length() > 0 ? tempID : "-1";
        selfID = Integer.parseInt(tempID);
        if (getIntent().hasExtra("order_channel")) {
            channelID = getIntent().getIntExtra("order_channel", -1);
        }
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_main);

        // The views and the pager must exist before initiateData, which may write to tvLastUpdate
        // and to the fragments right away.
        initiateViewComponents();
        setUpViewPager();

        initiateData();

    }

    private void initiateViewComponents() {
        tvLastUpdate = (TextView) findViewById(R.id.order_main_last_update);

        btnReturn = (ImageButton)findViewById(R.id.order_main_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderMainActivity.this.finish();
            }
        });
        btnRefresh = (ImageButton)findViewById(R.id.order_main_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchOrders();
            }
        });

        layoutTabs[0] = (FrameLayout)findViewById(R.id.order_main_tab1);
        layoutTabs[1] = (FrameLayout)findViewById(R.id.order_main_tab2);
        ivTabs[0] = (ImageView)findViewById(R.id.order_main_tab1_iv);
        ivTabs[1] = (ImageView)findViewById(R.id.order_main_tab2_iv);
        for (int i = 0; i < ivTabs.length; i++) {
            final int tabIndex = i;
            // Tapping a tab only moves the pager. The icon change happens in onPageSelected
            // through selectTab.
            layoutTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(tabIndex);
                }
            });
        }
    }

    private void setUpViewPager() {
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>. After
        // a recreation the manager reuses those fragments and does not call getItem, so the fields
        // must point at them, or updates would go to fragments that are not on screen.
        Fragment restored1 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.order_pager + ":0");
        Fragment restored2 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.order_pager + ":1");
        if (restored1 instanceof OrderListFragment) {
            mFragment1 = (OrderListFragment) restored1;
        }
        if (restored2 instanceof OrderListFragment) {
            mFragment2 = (OrderListFragment) restored2;
        }
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.order_pager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state){
                switch(state){
                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
    }

    private void initiateData() {
        // Channel mode skips the cache and always fetches.
        if (channelID > -1) {
            fetchOrders();
        }
        else {
            AccountDbHandler db = new AccountDbHandler(selfID);
            Pair<String, String> data = db.loadHTTPData(this, AccountDbHandler.DATA_TYPE_ORDER);

            // The second value of the cached pair serves as the last-update time. If it is empty
            // on the first call, a fetch runs instead. Its reply comes back through
            // onTaskCompleted, which caches it and calls this method again, and the cached data is
            // then parsed here.
            if (data.second.length() <= 0 && firstFetchFlag) {
                firstFetchFlag = false;
                fetchOrders();
            } else {
                tvLastUpdate.setText(getString(R.string.app_last_update) + Tool.parseUpdateDate(this, data.second));
                tvLastUpdate.setVisibility(View.VISIBLE);

                try {
                    JSONParser parser = new JSONParser();
                    // The first value holds the cached JSON array. Any failure is only printed: a
                    // parse error leaves the lists untouched, while an error inside the loop
                    // leaves them partly filled and not pushed.
                    JSONArray orderArray = (JSONArray) parser.parse(data.first);

                    orderProcessing.clear();
                    orderCompeletd.clear();

                    for (int i = 0; i < orderArray.size(); i++) {
                        JSONObject record = (JSONObject) orderArray.get(i);
                        OrderBasicObject order = new OrderBasicObject();

                        order.decode(record);

                        // Status 400 goes to the completed list and every other code to the
                        // in-progress list.
                        if (order.status == 400) {
                            orderCompeletd.add(order);
                        } else {
                            orderProcessing.add(order);
                        }
                    }

                    fillDataToViews();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fragments whose views are not built yet ignore this call. They get the lists again through
     * onViewLoadingCompleted.
     */
    private void fillDataToViews() {
        // Page 0 shows orders in progress and page 1 shows completed ones.
        mFragment1.update(orderProcessing);
        mFragment2.update(orderCompeletd);
    }

    @Override
    public void onViewLoadingCompleted(int src) {
        // Each fragment calls this when its view is built. It pushes both lists again, so the
        // fragment already on screen is refreshed too.
        fillDataToViews();
    }

    //////////////////////////////////////////// VIEW PAGER /////////////////////////////////////////////////
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the field instances rather than new fragments, so the data pushed to the
            // fields reaches the visible pages. Any position other than 0 or 1 throws.
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = mFragment1;
                    break;
                case 1:
                    fragment = mFragment2;
                    break;
                default:
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_INDEX_COUNT;
        }
    }

    //////////////////////////////////////////// TAB CONTROL /////////////////////////////////////////////////
    public void selectTab(int position) {
        // 先處理上一個被選擇的
        int img = 0;
        // curTabIndex still holds the previous tab at this point. For example, when leaving tab 0,
        // the icon icon_order_tab1_unselect is looked up in mipmap by name.
        switch (curTabIndex) {
            case 0:
                img = getResources().getIdentifier("icon_order_tab" + (curTabIndex + 1) + "_unselect", "mipmap", getPackageName());
                ivTabs[curTabIndex].setImageResource(img);
                break;
            case 1:
                img = getResources().getIdentifier("icon_order_tab" + (curTabIndex + 1) + "_unselect", "mipmap", getPackageName());
                ivTabs[curTabIndex].setImageResource(img);
                break;
        }

        // 再處理新被選擇的物件
        curTabIndex = position;
        // The icon is looked up by name at run time. Moving to page 1 sets
        // icon_order_tab2_selected on the second tab and makes 1 the current index.
        img = getResources().getIdentifier("icon_order_tab" + (curTabIndex + 1) + "_selected", "mipmap", getPackageName());
        ivTabs[curTabIndex].setImageResource(img);
    }

    //////////////////////////////////////////// NETWORK ///////////////////////////////////////////////////
    private void fetchOrders() {
        // Channel mode uses its own endpoint and sends the channel in the body. Otherwise the body
        // is empty.
        String url = getString(R.string.sys_api_root) + getString((channelID != -1 ? R.string.api_order_fetch_channel : R.string.api_order_fetch));
        JSONObject postData = new JSONObject();
        if (channelID != -1) {
            postData.put("channel", channelID);
        }

        // The identifier fetchOrders is handed back to onTaskCompleted, which acts only on replies
        // that carry it.
        HttpPostRequest request = new HttpPostRequest(this, "fetchOrders", true, this, url, postData, getString(R.string.msg_request));
        request.execute();
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        // A reply with an error key only shows its msg text as a long toast. The lists and the
        // cache stay as they were.
        if (json.containsKey("error")) {
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
        } else {
            // Only a fetchOrders reply whose msgCode is 0 is applied. Any other reply is ignored
            // without notice.
            if (identify.equals("fetchOrders")
                    && json.containsKey("msgCode")
                    && json.get("msgCode").toString().equals("0")) {
                if (channelID > -1) {
                    // A channel reply holds an array of groups, each with its own orders array.
                    // All groups are flattened into the two lists, and nothing is cached.
                    JSONArray agentArray = (JSONArray) json.get("msgDesc");

                    orderProcessing.clear();
                    orderCompeletd.clear();

                    for (int i = 0; i < agentArray.size(); i++) {
                        JSONObject am_order_data = (JSONObject) agentArray.get(i);
                        JSONArray orderArray = (JSONArray) am_order_data.get("orders");

                        for (int j = 0; j < orderArray.size(); j++) {
                            JSONObject record = (JSONObject) orderArray.get(j);
                            OrderBasicObject order = new OrderBasicObject();

                            order.decode(record);

                            if (order.status == 400) {
                                orderCompeletd.add(order);
                            } else {
                                orderProcessing.add(order);
                            }
                        }
                    }

                    fillDataToViews();
                }
                else {
                    // The raw msgDesc text is cached together with the current local time, and
                    // initiateData then re-reads and parses it. Outside channel mode, orders reach
                    // the screen only through the cache.
                    String data = json.get("msgDesc").toString();

                    AccountDbHandler db = new AccountDbHandler(selfID);
                    String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    db.insertHTTPData(this, AccountDbHandler.DATA_TYPE_ORDER, data, update_dt);

                    initiateData();
                }
            }
        }
    }

}
