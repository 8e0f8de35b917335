/*
 * Shows a two-page screen of channels and contacts with a tab strip that is kept in step with the
 * pager, and turns menu choices into a search screen, a create-room request or a join-room
 * request. A successful create or join response is saved as a chatting-room channel in the local
 * database and then opened in RoomActivity. A Runnable on the activity's Handler fetches channels
 * 2 s after onCreate and then every 60 s until onDestroy removes it. Each fetch result is written
 * by a database task, whose completion reloads both fragments, while a broadcast receiver
 * registered between onResume and onPause reloads the channel list on incoming messages.
 */
package com.norlavex.android.module.message.navi;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.data.sql.MessageDbRequestTask;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.service.notification.MessageReceiver;
import com.norlavex.android.system.library.adapters.ViewPagerAdapter;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.MessageInterface;
import com.norlavex.android.system.tool.IconTabEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main page of message activation
 */
public class MessageMainActivity extends FragmentActivity
        implements JHttpRequestInterface, MessageInterface, DBRequestInterface {
    private static final String TAG = MessageMainActivity.class.getSimpleName();
    /**
     * Used as the offscreen page limit; with only two pages, a limit of 2 keeps both fragments
     * attached while the other page is shown.
     */
    private static final int TAB_INDEX_COUNT = 2;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int CONTACT_CALL_MENU = 1001;
    public static final int CONTACT_ADD_NEW = 1002;
    public static final int CONTACT_ENTER_PR = 1003;

    private ImageButton btnMenu, btnReturn;
    private CommonTabLayout tabLayout;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private ChannelFragment fragChannel;
    private ContactFragment fragContact;

    private MessageReceiver messageReceiver;
    /**
     * Created during construction, so it is bound to the main thread's Looper and
     * FetchChannelsTask runs there.
     */
    private Handler handler = new Handler();
    private TTAccount account;

    /**
     * Posted in onCreate and re-posted by itself; onDestroy must call disable() or it keeps
     * posting after the activity is gone.
     */
    private FetchChannelsTask fetchChannelTask;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The account ID keys the MessageDbHandler used when a chatting room is saved.
        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_message_main);

        initiateViewComponents();
        setUpViewPager();

        fetchChannelTask = new FetchChannelsTask();
        // First fetch after 2000 ms; each run then schedules the next one.
        handler.postDelayed(fetchChannelTask, 2000);
    }

    /**
     * Initiating view component
     */
    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.message_main_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnMenu = (ImageButton) findViewById(R.id.message_main_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainMenu = new Intent(MessageMainActivity.this, MessageMainMenuActivity.class);
                // The chosen menu action comes back through onActivityResult with request code
                // CONTACT_CALL_MENU.
                startActivityForResult(mainMenu, CONTACT_CALL_MENU);
            }
        });
    }

    /**
     * Initiating view pager
     */
    private void setUpViewPager() {
        // Indexes 0 and 1 match the order the fragments are added to the adapter and the order of
        // the tab titles below.
        fragChannel = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.message_main_pager, 0, new ChannelFragment());
        fragContact = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.message_main_pager, 1, new ContactFragment());

        // view pager
        viewPager = (ViewPager) findViewById(R.id.message_main_pager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragChannel, null);
        viewPagerAdapter.addFragment(fragContact, null);
        viewPager.setAdapter(viewPagerAdapter);
        // Both pages stay attached, so the refresh() calls from onResume, onActivityResult and the
        // database callback reach fragments that have their views.
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageSelected(int i) {
                // Swiping the pager moves the tab indicator; the tab listener below does the
                // reverse, keeping the two in step.
                tabLayout.setCurrentTab(i);
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        // setting tabs
        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
        int[] titleId = new int[]{R.string.message_main_tab1, R.string.message_main_tab2};
        // Builds one tab per title, so the tab count equals the two pages: channels first,
        // contacts second.
        for ( int i = 0; i < titleId.length; i++ ) {
            tabEntities.add(new IconTabEntity(getString(titleId[i]), R.mipmap.app_icon, R.mipmap.app_icon ));
        }
        tabLayout = (CommonTabLayout) findViewById(R.id.message_main_tabs);
        tabLayout.setTabData(tabEntities);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int i) {
                viewPager.setCurrentItem(i);
            }

            @Override
            public void onTabReselect(int i) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made and registered on every resume and unregistered in onPause, so
        // each registration has exactly one matching unregister.
        messageReceiver = new MessageReceiver();
        messageReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talkie.android.broadcast.action.INCOME_MESSAGE");
        registerReceiver(messageReceiver, intentFilter);

        if ( fragChannel != null ) {
            // Reloads the channel list whenever the screen returns to the foreground.
            fragChannel.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver created by the latest onResume; incoming-message broadcasts are
        // ignored while the activity is paused.
        unregisterReceiver(messageReceiver);
    }

    @Override
    /**
     * onDestroy
     */
    protected void onDestroy() {
        // Removes any pending post of the fetch task so the periodic fetch stops with the
        // activity.
        fetchChannelTask.disable();
        super.onDestroy();
    }

    /**
     * Response from message main menu
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == CONTACT_CALL_MENU && resultCode == RESULT_OK ) {
            if (data != null ) {
                // A missing extra yields -1, which falls to the default branch and does nothing.
                int menuAction = data.getIntExtra("menu_action", -1);
                switch ( menuAction ) {
                    case MessageMainMenuActivity.MENU_SEARCH:
                        // search personal room
                        Intent join_pr = new Intent(MessageMainActivity.this, MessageSearchActivity.class);
                        // A successful search-and-add returns as CONTACT_ADD_NEW, handled below by
                        // reloading the contact list.
                        startActivityForResult(join_pr, CONTACT_ADD_NEW);
                        break;
                    case MessageMainMenuActivity.MENU_CREATE_CR:
                        // create chatting room
                        String topic = data.getStringExtra("create_cr_topic");
                        // The request's success arrives in onJHttpRequestSuccess under the tag
                        // "API_cr_create".
                        createCR(topic);
                        break;
                    case MessageMainMenuActivity.MENU_JOIN_CR:
                        // join chatting room
                        String code = data.getStringExtra("join_cr_code");
                        joinCR(code);
                        break;
                    default:
                        break;
                }
            }
        }

        // Only RESULT_OK triggers the reloads; a cancelled screen leaves the lists as they were.
        if ( requestCode == CONTACT_ADD_NEW && resultCode == RESULT_OK ) {
            // add a personal room
            fragContact.refresh();
        }

        if ( requestCode == CONTACT_ENTER_PR && resultCode == RESULT_OK ) {
            // return from personal/chatting room
            fragChannel.refresh();
        }
    }

    // - MessageInterface ---------------------------------------------------------------------------------------

    @Override
    /**
     * Refresh channel list if new message had been received
     */
    public void onReceiveMessage(int channel) {
        // The channel argument is ignored; the whole channel list is reloaded.
        if ( fragChannel != null ) {
            fragChannel.refresh();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The hardware menu key opens the same menu as the menu button, and the event is consumed
        // by returning true.
        if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            btnMenu.performClick();
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Create a chatting room
     */
    private void createCR(String topic) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("topic", topic);
        String apiURL = HttpRequestHelper.genURL(this, R.string.api_message_cr_create );
        Map<String, String> reqParams = HttpRequestHelper.genParams(this, params, true);
        // The tag string given here is what onJHttpRequestSuccess and translateErrorCode switch
        // on.
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_cr_create", apiURL, reqParams, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    /**
     * Join to a chatting room
     */
    private void joinCR(String code) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        String apiURL = HttpRequestHelper.genURL(this, R.string.api_message_cr_join);
        Map<String, String> reqParams = HttpRequestHelper.genParams(this, params, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_cr_join", apiURL, reqParams, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    /**
     * The entity travels to RoomActivity as the "channel_info" extra.
     */
    private void enterCR(ChannelInfoEntity channel) {
        Intent cr = new Intent(this, RoomActivity.class);
        cr.putExtra("channel_info", channel);
        startActivity(cr);
    }

    // --- DBRequestInterface ------------------------------------------------------------------------------------------

    @Override
    public void onDBRequestTaskCompleted(int stage, List<?> data) {
        // LOAD_CHANNEL_RESULT is the stage given to the database task started after a channel
        // fetch; both lists are reloaded once the fetched data is stored.
        if ( stage == MessageDbRequestTask.LOAD_CHANNEL_RESULT ) {
            // update channel list
            fragChannel.refresh();
            fragContact.refresh();
        }
    }

    // --- JHttpRequestInterface ---------------------------------------------------------------------------------------

    @Override
    public void onJHttpRequestSuccess(String tag, Object data) {
        // Routes responses by the tag each request was created with; unknown tags are ignored.
        switch ( tag ) {
            case "API_fetch_channel":
                // store the fetched channels in the local database
                MessageDbRequestTask dbTask = new MessageDbRequestTask(this, this, MessageDbRequestTask.LOAD_CHANNEL_RESULT, "");
                dbTask.setJSONData(new JSimpleJSONObject(data.toString()));
                dbTask.execute();
                break;
            // Falls through on purpose: create and join responses carry the same channel, code and
            // topic fields and are handled identically.
            case "API_cr_create" :
                // room create
            case "API_cr_join" :
                // save the chatting room locally
                JSimpleJSONObject json = new JSimpleJSONObject(data.toString());
                ChannelInfoEntity channel = new ChannelInfoEntity();
                channel.type = "cr";
                // Missing fields fall back to -1 for the channel and an empty string for code and
                // topic.
                channel.id = json.getInteger("channel", -1);
                channel.code = json.getString("code", "");
                channel.topic = json.getString("topic", "");
                // The handler is keyed by the current account's ID, so the room is stored under
                // that account.
                MessageDbHandler db = new MessageDbHandler(account.getID());
                db.insertCRChannel(this, channel.id, channel.topic, channel.code);

                // enter chatting room
                enterCR(channel);
                break;
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String tag, int errorCode) {
        String msg = HttpRequestHelper.translateErrorCode(this, tag, errorCode);
        // An empty translation means nothing is shown for that failure.
        if ( msg.length() > 0 )
            JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }

    /**
     * Runs on the activity's Handler: run() starts a fetch and schedules itself again, and
     * disable() cancels the pending run.
     */
    private class FetchChannelsTask implements Runnable {
        /**
         * Measured in seconds; 60 becomes a 60000 ms delay in run().
         */
        private int period = 60;
        @Override
        public void run() {
            fetch();
            // The next run is scheduled right after the request starts, not when it answers, so
            // fetches occur every 60 s regardless of response time.
            handler.postDelayed(this, period * 1000);
        }

        public void disable() {
            handler.removeCallbacks(this);
        }

        private void fetch() {
            Log.d(TAG,"------------- Channel Fetching --------");
            // No extra parameters; only those added by genParams are sent.
            HashMap<String, Object> params = new HashMap<>();
            String apiURL = HttpRequestHelper.genURL(MessageMainActivity.this, R.string.api_message_channel);
            Map<String, String> reqParams = HttpRequestHelper.genParams(MessageMainActivity.this, params, true);
            JHttpPostRequest request = new JHttpPostRequest(MessageMainActivity.this, MessageMainActivity.this, "API_fetch_channel", apiURL, reqParams, "");
            request.execute(TTApplication.getInstance());
        }
    }
}
