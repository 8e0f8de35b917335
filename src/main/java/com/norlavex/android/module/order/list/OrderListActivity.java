/*
 * Shows a user's orders on two swipeable pages, sorting each decoded order into an active or a
 * done list by its status code; orders with status 700 go to the done list. onCreate reads an
 * optional channel ID, builds the header, tab bar and pager, then loads data. In channel mode it
 * always asks the server. Otherwise it first shows orders cached in the account database, and asks
 * the server only when the cache has no timestamp. Server replies arrive in onJHttpRequestSuccess:
 * channel replies are flattened and shown at once, while other replies are saved with a timestamp
 * and shown again through initiateData. Tapping a row opens OrderInfoActivity with that order's
 * code.
 */
package com.norlavex.android.module.order.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderBasicEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.adapter.ListViewPagerAdapter;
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

/**
 * <p>
 * An activity for listing orders.
 * Orders will be divided into two categories, a) active; b) done.
 * </p>
 * @see android.support.v4.app.FragmentActivity
 */
public class OrderListActivity extends FragmentActivity implements JHttpRequestInterface{

    /**
     * ID of the channel from which the order list launched.
     * - If from 'my order' then -1.
     * - Otherwise, use actual channel ID.
     */
    private int channelID = -1;
    //first time check update flag
    private boolean firstFetchFlag = true;

    //account for loading/saving shared preferences
    private TTAccount account;

    /**
     * Header components
     */
    private TextView tvLastUpdate;
    /**
     * Closes the activity when clicked; wired in initiateViewComponents.
     */
    private ImageButton btnReturn;
    /**
     * Starts a new server request through fetchOrders when clicked, in either mode.
     */
    private ImageButton btnRefresh;

    /**
     * Tab components
     */
    private CommonTabLayout tabLayout;
    /**
     * Kept in step with tabLayout both ways: a tab selection moves the pager, and a page swipe
     * selects the tab.
     */
    private ViewPager pager;

    /**
     * Main pages components
     */
    //components for active orders page
    private FrameLayout pageActiveOrders;
    /**
     * Each page has its own adapter, so updating one list never touches the other.
     */
    private OrderListAdapter lvAdapterActiveOrders;
    private ListView lvActiveOrders;
    private TextView tvActiveEmptyHint;

    //components for done orders page
    private FrameLayout pageDoneOrders;
    private OrderListAdapter lvAdapterDoneOrders;
    private ListView lvDoneOrders;
    private TextView tvDoneEmptyHint;

    /**
     * Implementation of {@link android.support.v4.app.FragmentActivity#onCreate(Bundle)}
     * @param savedInstanceState previously saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getIntExtra falls back to -1 if the extra holds no int, so channelID stays at its "my
        // orders" value.
        super.onCreate(savedInstanceState);

        //retrieve intent info
        if(getIntent().hasExtra("order_channel")){
            this.channelID = getIntent().getIntExtra("order_channel", -1);
        }
        account = TTAccount.getInstance(this);

        // Order matters here: the layout must be set before any findViewById, and setUpViewPager
        // must create both adapters before initiateData, because processOrders and the success
        // handler call update on them.
        setContentView(R.layout.activity_order_list);
        initiateViewComponents();
        setUpViewPager();
        initiateData();
    }

    private void initiateViewComponents(){
        //setup title components
        //last update info
        this.tvLastUpdate = (TextView) findViewById(R.id.order_list_last_update);
        //return button
        this.btnReturn = (ImageButton) findViewById(R.id.order_list_return);
        this.btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes this activity; no data is saved on the way out.
                finish();
            }
        });
        this.btnRefresh = (ImageButton) findViewById(R.id.order_list_refresh);
        this.btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh ignores firstFetchFlag, so it works even after the first
                // automatic fetch.
                fetchOrders();
            }
        });
    }

    /**
     * <p>Setup viewpage for displaying active/done orders.</p>
     */
    private void setUpViewPager(){
        //common tab
        ArrayList<CustomTabEntity> tabs = new ArrayList<CustomTabEntity>();
        // Two string IDs give two tabs, in the same order as the two pages added to the pager, so
        // tab index i matches page i.
        int[] tabResIds = {R.string.order_list_tab1, R.string.order_list_tab2};
        for(int i=0; i<tabResIds.length; i++){
            tabs.add(new IconTabEntity(getString(tabResIds[i]), R.mipmap.app_icon, R.mipmap.app_icon));
        }
        tabLayout = (CommonTabLayout)findViewById(R.id.order_list_tabs);
        tabLayout.setTabData(tabs);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The tab position is used directly as the page index; this relies on the matching
                // order noted above.
                pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });


        // active orders tab
        this.pageActiveOrders = (FrameLayout)findViewById(R.id.order_list_active_page);
        this.lvActiveOrders = (ListView)findViewById(R.id.order_list_active);
        // Starts with an empty list; the empty hint set below is shown until update supplies
        // orders.
        this.lvAdapterActiveOrders = new OrderListAdapter(this);
        this.tvActiveEmptyHint = (TextView)findViewById(R.id.order_list_active_empty_hint);
        lvActiveOrders.setAdapter(lvAdapterActiveOrders);
        lvActiveOrders.setEmptyView(tvActiveEmptyHint);
        lvActiveOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrderListActivity.this, OrderInfoActivity.class);
                // The position is used directly as the adapter index, which holds because the list
                // has no header views.
                intent.putExtra("order_code", lvAdapterActiveOrders.getItem(position).code);
                startActivity(intent);
            }
        });

        // done orders tab
        this.pageDoneOrders = (FrameLayout)findViewById(R.id.order_list_done_page);
        this.lvDoneOrders = (ListView)findViewById(R.id.order_list_done);
        this.lvAdapterDoneOrders = new OrderListAdapter(this);
        this.tvDoneEmptyHint = (TextView) findViewById(R.id.order_list_done_empty_hint);
        lvDoneOrders.setAdapter(lvAdapterDoneOrders);
        lvDoneOrders.setEmptyView(tvDoneEmptyHint);
        lvDoneOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OrderListActivity.this, OrderInfoActivity.class);
                intent.putExtra("order_code", lvAdapterDoneOrders.getItem(position).code);
                startActivity(intent);
            }
        });

        //pager for 2 tabs
        Vector<View> pages = new Vector<>();
        pages.add(pageActiveOrders);
        pages.add(pageDoneOrders);
        this.pager = (ViewPager)findViewById(R.id.order_list_pager);
        ListViewPagerAdapter pagerAdapter = new ListViewPagerAdapter(this, pages);
        this.pager.setAdapter(pagerAdapter);
        // A limit of 2 covers the one other page, so neither page is destroyed and rebuilt when
        // swiping.
        this.pager.setOffscreenPageLimit(pages.size());
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab indicator in step after a swipe, which the tab listener alone
                // would not do.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * <p>Initial orders list with data, the data depends on source, local or remote.</p>
     * - Local: retrieve cached order data from database, {@link #fetchOrders()} has not dispatched yet;
     * - Remote: retrieve newest order data from server, {@link #fetchOrders()} has already dispatched.
     */
    private void initiateData(){
        // Any value of 0 or more counts as a real channel, and the channel is never cached.
        if(channelID>-1){
            fetchOrders();
        } else {
            // The cache is per account: the handler is keyed by the current account ID, and the
            // row is read by order data type.
            AccountDbHandler dbHandler = new AccountDbHandler(account.getID());
            Pair<String, String> order_data = dbHandler.loadPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_ORDER);
            // The second value is the saved update time and the first is the raw JSON. A blank
            // time on the first call triggers one automatic fetch. After that the flag is false,
            // so a blank time falls through to the display branch.
            if (order_data.second.length()<=0 && firstFetchFlag){
                firstFetchFlag = false;
                fetchOrders();
            } else {
                // Shows the cached timestamp as formatted by Tool.parseUpdateDate before the
                // cached orders are parsed.
                tvLastUpdate.setText(getString(R.string.common_last_update, Tool.parseUpdateDate(this, order_data.second)));
                tvLastUpdate.setVisibility(View.VISIBLE);

                // If the cached JSON cannot be parsed, the error is only printed, and both lists
                // keep their previous contents.
                try {
                    JSimpleJSONArray orderArray = new JSimpleJSONArray(order_data.first);
                    processOrders(orderArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Retrieve order info from the server
     */
    private void fetchOrders(){
        HashMap<String, Object> args = new HashMap<>();
        // Only channel requests carry a "channel" argument, and a different API URL is chosen for
        // them.
        if(channelID != -1){
            args.put("channel", channelID);
        }
        String url = HttpRequestHelper.genURL(this, (channelID != -1)?
                R.string.api_order_fetch_channel : R.string.api_order_fetch);
        Map<String, String> params = HttpRequestHelper.genParams(this, args, true);
        // The identifier "API_order_list" must match the case label in onJHttpRequestSuccess, or
        // the reply will be ignored.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_order_list", url, params,
                getString(R.string.msg_request));

        request.execute(TTApplication.getInstance());
    }

    /**
     * Process order data.
     * Divide the data into two categories to display on the corresponding page
     * @param orderArray orders to divide
     */
    public void processOrders(JSimpleJSONArray orderArray){
        List<OrderBasicEntity> active_orders = new ArrayList<>();
        List<OrderBasicEntity> done_orders = new ArrayList<>();

        // Source order is kept within each list. For example, statuses 700, 120 and 700 put two
        // orders in done and one in active.
        for(int j=0; j<orderArray.getSize(); j++){
            OrderBasicEntity order = new OrderBasicEntity();
            order.decode(orderArray.getJSONObject(j));
            if (order.status==700){
                done_orders.add(order);
            } else {
                active_orders.add(order);
            }
        }

        // Each update replaces the adapter's whole list; there is no merging with earlier results.
        this.lvAdapterActiveOrders.update(active_orders);
        this.lvAdapterDoneOrders.update(done_orders);
    }

    /*----------------------------------------------------------------------------------------------
     *          Implementation of {@link JHttpRequestInterface}
     *----------------------------------------------------------------------------------------------
     */
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_order_list":
                //if from single channel, process it
                if(channelID>-1){
                    List<OrderBasicEntity> active_orders = new ArrayList<>();
                    List<OrderBasicEntity> done_orders = new ArrayList<>();

                    // Channel replies are nested: an array of objects, each holding an "orders"
                    // array. For example, entries with 3 and 1 orders give 4 orders in total,
                    // split by status as in processOrders.
                    JSimpleJSONArray agentArray = new JSimpleJSONArray(result.toString());
                    for(int i=0; i<agentArray.getSize(); i++){
                        JSimpleJSONArray orderArray = agentArray.getJSONObject(i).getJSONArray("orders");
                        for(int j=0; j<orderArray.getSize(); j++){
                            OrderBasicEntity order = new OrderBasicEntity();
                            order.decode(orderArray.getJSONObject(j));
                            if (order.status==700){
                                done_orders.add(order);
                            } else {
                                active_orders.add(order);
                            }
                        }
                    }

                    this.lvAdapterActiveOrders.update(active_orders);
                    this.lvAdapterDoneOrders.update(done_orders);
                } else {
                    //if from 'my orders', process it and update last update time
                    AccountDbHandler dbHandler = new AccountDbHandler(this.account.getID());
                    // The current time, in the pattern yyyy-MM-dd HH:mm:ss, is stored with the
                    // reply and read back as the last-update time.
                    String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                    dbHandler.insertPrivateHTTPData(this, AccountDbHandler.DATA_TYPE_ORDER, result.toString(), update_dt);
                    // The reply is shown by re-reading the cache rather than parsed here. When
                    // this reply came from the automatic fetch, firstFetchFlag is already false,
                    // so a blank time cannot start a second automatic fetch.
                    initiateData();
                }
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translation means the failure should not be shown; otherwise a short toast
        // shows the message.
        String err = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if(err.length()>0){
            JToast.customize(this, err, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
