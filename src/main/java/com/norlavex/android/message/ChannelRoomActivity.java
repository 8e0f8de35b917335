/*
 * Runs a chat screen for one message channel, whose id, type, topic and invite code come from the
 * launching intent. Stored messages are shown from the local database in pages, a
 * self-rescheduling task on the main-thread handler polls the server every 30 seconds, and
 * broadcast message ids are loaded while the screen is resumed. Sending text, uploading a picture,
 * fetching and creating a room all go through HttpPostRequest, with this activity as the callback.
 * onTaskCompleted routes each reply by its identify string ("fetchMsg", "sendMsg", "sendPic",
 * "createCRinPR"). A picture travels from the picker result to a PNG in sendPicFile, then to
 * sendPic, and comes back as a "[tt_image:...:]" text that sendMessage posts as an ordinary
 * message.
 */
package com.norlavex.android.message;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.order.OrderMainActivity;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.MessageInterface;
import com.norlavex.android.system.network.MessageReceiver;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.MessageRecordObject;
import com.norlavex.android.system.object.MessageSenderObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.SocialShare;
import com.norlavex.android.system.tool.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Acts as the completion listener for every HttpPostRequest it starts and as the listener for
 * MessageReceiver. Its fields db, lvAdapterMessage, channelID and selfID are shared by the UI
 * callbacks and the network callbacks, which all run through this activity.
 */
public class ChannelRoomActivity extends FragmentActivity
        implements Network.AsyncNetworkTaskInterface, MessageInterface {

    private ImageButton btnReturn;
    private ImageButton btnMenu;
    private ImageButton ivPickEmojiBtn;
    private TextView tvReceiver;
    private EditText etIputMsg;
    private Button btnSendMsg;

    private ImageButton btnOrderCheck;

    private ListView lvMessage;
    private ChannelRoomMsgListAdapter lvAdapterMessage;
    /**
     * Number of records asked from the database per page, both for the first page and for each
     * older page loaded when the list is scrolled to its top.
     */
    public static final int MESSAGE_BATCHLOAD_SIZE = 20;

    private MessageDbHandler db;
    private int channelID;
    private String channelType;
    private String channelTopic;
    private String channelCode;
    /**
     * Parsed from stored preferences, so it is -1 when the stored id is missing or empty.
     */
    private int selfID;
    private String selfNickname;
    private String selfPhoto;

    /**
     * A new instance is created and registered in each onResume and unregistered in onPause, so
     * broadcasts only arrive between those two calls.
     */
    private MessageReceiver messageReceiver;

    private FetchMsgTask fetchMsgTask;
    /**
     * Stays true until the first poll has been issued; fetch uses it to choose the request's last
     * constructor argument.
     */
    private boolean firstFetchFlag = true;
    /**
     * Created with no Looper argument while the activity is being built on the main thread, so
     * FetchMsgTask runs and reschedules itself on the main thread.
     */
    private Handler handler = new Handler();

    private FrameLayout btnCRInviteCodeCopy;
    private TextView tvCRInviteCode;
    private LinearLayout layoutCRInvitePanel;
    private ImageButton btnCRInviteClose;

    private LinearLayout btnShareWechat;
    private LinearLayout btnShareMomentos;
    private LinearLayout layoutSharePanel;
    private LinearLayout btnShareSina;
    private LinearLayout btnShareQQ;

    /**
     * Written by the picker-result path just before sendPic reads it; it is not cleared after an
     * upload.
     */
    private File sendPicFile;

    /**
     * These request codes route onActivityResult: 1001 for the menu screen, 1011 for the picture
     * chooser and 1012 for a snapshot result.
     */
    public static final int CHANNEL_CALL_MENU = 1001;
    public static final int CHANNEL_PICK_PIC = 1011;
    public static final int CHANNEL_VIEW_SNAPSHOT = 1012;

    private GridView layoutEmoji;
    /**
     * Parsed from the emoji asset; the grid's click handler uses the clicked position as an index
     * into this list.
     */
    private List<ChannelRoomMsgEmoji> emojis;

    /**
     * Order matters here: the intent is checked first, then the account data and db are set up,
     * because initiateMsgInputBar reads the first page from db. Polling starts only after the
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message_channel_room);

        // Without a channel id the screen closes before any view or db setup; onDestroy still runs
        // and copes because fetchMsgTask stays null.
        if(!getIntent().hasExtra("channel_id")){
            finish();
            return;
        }

        // Initiate parameter
        channelID = getIntent().getIntExtra("channel_id", -1);
        // These extras are filled by whatever opens the room; the createCRinPR success path below
        // shows the full set it passes.
        channelType = getIntent().getStringExtra("channel_type");
        channelTopic = getIntent().getStringExtra("channel_topic");
        channelCode = getIntent().getStringExtra("channel_code");

        // Get account data from local data
        SharedPreferences sp = getSharedPreferences("tt_account", 0);
        String tempID = sp.getString("tt_account_userid", "-1");
        // Integer.parseInt throws NumberFormatException on an empty string, so an empty stored id
        // is replaced by "-1" first.
        if (tempID.length() <= 0) tempID = "-1";
        selfID = Integer.parseInt(tempID);
        selfNickname = sp.getString("tt_account_nickname", "");
        selfPhoto = sp.getString("tt_account_image", "");

        // Write down active room id to cancel notification
        SharedPreferences.Editor editor = sp.edit();
        // onDestroy clears this key only if it still holds this channel's id, so a later room that
        // overwrote it keeps its own value.
        editor.putInt("tt_account_channel_active", channelID);
        editor.commit();

        // Initiate db
        db = new MessageDbHandler(selfID);
        // The db handler is scoped by the account id, and this channel's pending notifications are
        // cleared as soon as the room opens.
        db.clearNotification(this, channelID);

        // Initiate view component
        initiateViewComponets();

        // Fetch message
        fetchMsgTask = new FetchMsgTask();
        // Posted rather than called directly, so the first fetch runs after onCreate returns;
        // run() then reschedules itself every period seconds.
        handler.post(fetchMsgTask);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///----- Initiate functions

    // View component
    private void initiateViewComponets() {
        // Wires the header controls, then the invite panel, the message list and input bar, and
        // the emoji grid. The input-bar listeners refer to layoutEmoji, which is set later in
        // initEmojiGridView; they only use it on user events, after all of this has finished.
        tvReceiver = (TextView) findViewById(R.id.message_channel_room_receiver);

        // Show the channel topic if there is one
        if(channelTopic.length() > 0){
            // With an empty topic, the receiver label keeps whatever text the layout gives it.
            tvReceiver.setText(channelTopic);
        }

        btnReturn = (ImageButton) findViewById(R.id.message_channel_room_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result as the back key: RESULT_OK with an empty intent, then finish.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnMenu = (ImageButton) findViewById(R.id.message_channel_room_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelRoomActivity.this, ChannelRoomMenuActivity.class);
                intent.putExtra("channel_type", channelType);
                // The menu's choice comes back through onActivityResult under CHANNEL_CALL_MENU;
                // the channel type is passed along with the request.
                startActivityForResult(intent, CHANNEL_CALL_MENU);
            }
        });

        // Check Order button
        btnOrderCheck = (ImageButton) findViewById(R.id.message_channel_room_check_order);
        btnOrderCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelRoomActivity.this, OrderMainActivity.class);
                // Opens the order screen for this channel, the same way the MENU_CHECK_DEAL menu
                // action does.
                intent.putExtra("order_channel", channelID);
                startActivity(intent);
            }
        });

        initiateInvitePanel();
        initiateMsgInputBar();
        initEmojiGridView();
    }

    // Initiate Message Input Bar
    private void initiateMsgInputBar() {
        // Message List
        lvMessage = (ListView) findViewById(R.id.message_channel_room_msg_list);
        // The adapter starts with the first page from offset 0 and gets selfID along with it.
        lvAdapterMessage = new ChannelRoomMsgListAdapter(this, loadMessagesFromDB(0), selfID);
        lvMessage.setAdapter(lvAdapterMessage);
        // Scrolls to the last row of the first page.
        lvMessage.setSelection(lvAdapterMessage.getCount() - 1);
        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tapping a message dismisses both the soft keyboard and the emoji grid.
                Tool.closeSoftKeyboard(ChannelRoomActivity.this, view);
                if (layoutEmoji.getVisibility() == View.VISIBLE) {
                    layoutEmoji.setVisibility(View.GONE);
                }
            }
        });

        lvMessage.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The adapter's async work is switched on only while the list is idle and off
                // during scrolling; notifyDataSetChanged makes the visible rows bind again with it
                // enabled.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Switch on Async Task
                    lvAdapterMessage.enableAsyncTask();
                    lvAdapterMessage.notifyDataSetChanged();

                    // Reaching the top row loads the next page. The adapter's current count is
                    // used as the db offset; for example, 20 rows shown gives offset 20 and asks
                    // for up to 20 more. Sent and fetched records are written to db before they
                    // are shown, and received ones are read from it, which keeps the count in step
                    // with the rows stored.
                    if(absListView.getFirstVisiblePosition() == 0){
                        int prevCount = lvAdapterMessage.getCount();
                        List<MessageRecordObject> newLoaded = loadMessagesFromDB(prevCount);
                        // An empty page means nothing older is stored, so the list and the
                        // position are left unchanged.
                        if(newLoaded.size() > 0){
                            // Update message adapter
                            lvAdapterMessage.insert(newLoaded);

                            // Move position to the end of last loading
                            lvMessage.setSelection(newLoaded.size());
                        }
                    }

                } else {
                    // Switch off Async Task
                    lvAdapterMessage.disableAsyncTask();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Edit Text
        etIputMsg = (EditText) findViewById(R.id.message_channel_room_input);
        // Clicking an already focused field raises no focus change, so the grid is also hidden
        // here as well as in the focus listener below.
        etIputMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layoutEmoji.getVisibility() == View.VISIBLE)
                    layoutEmoji.setVisibility(View.GONE);
            }
        });
        etIputMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && layoutEmoji.getVisibility() == View.VISIBLE)
                    layoutEmoji.setVisibility(View.GONE);
            }
        });

        // Send text button
        btnSendMsg = (Button) findViewById(R.id.message_channel_room_send);
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, including emoji code text under image spans; the
                // field is cleared only when the server reply reports success.
                sendMessage(etIputMsg.getText().toString());
            }
        });

        ivPickEmojiBtn = (ImageButton) findViewById(R.id.message_channel_room_pick_emoji);
        ivPickEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the grid hides the keyboard first; closing the grid does not bring the
                // keyboard back.
                if (layoutEmoji.getVisibility() != View.VISIBLE) {
                    Tool.closeSoftKeyboard(ChannelRoomActivity.this, getCurrentFocus());
                }
                layoutEmoji.setVisibility(layoutEmoji.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    // Initiate CR invite panel
    private void initiateInvitePanel() {
        // Shows the channel invite code with copy and share actions. Visibility of the outer panel
        // is changed by the close button here and by the MENU_CREATE_CR menu result for "cr"
        // rooms.
        layoutCRInvitePanel = (LinearLayout) findViewById(R.id.message_channel_room_cr_invite_panel);
        tvCRInviteCode = (TextView) findViewById(R.id.message_channel_room_cr_invite_code);
        tvCRInviteCode.setText(channelCode);

        btnCRInviteCodeCopy = (FrameLayout) findViewById(R.id.message_channel_room_cr_invite_code_copy);
        btnCRInviteCodeCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies channelCode itself rather than the label text, then confirms with a short
                // toast.
                Tool.setClipboard(ChannelRoomActivity.this, channelCode);
                String message = getString(R.string.message_channel_room_cr_invite_copy);
                MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });

        layoutSharePanel = (LinearLayout) findViewById(R.id.share_panel);
        // The share row is made visible whenever the invite panel is set up, whatever the channel
        // type.
        layoutSharePanel.setVisibility(View.VISIBLE);

        btnShareWechat = (LinearLayout) findViewById(R.id.share_panel_wechat);
        btnShareWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share button passes the same invite code and differs only in the
                // SocialShare target constant.
                SocialShare.shareInviteCode(ChannelRoomActivity.this, channelCode,
                        SocialShare.SHARE_WECHAT);
            }
        });

        btnShareMomentos = (LinearLayout) findViewById(R.id.share_panel_momento);
        btnShareMomentos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialShare.shareInviteCode(ChannelRoomActivity.this, channelCode,
                        SocialShare.SHARE_CIRCLE);
            }
        });

        btnShareSina = (LinearLayout) findViewById(R.id.share_panel_sina);
        btnShareSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialShare.shareInviteCode(ChannelRoomActivity.this, channelCode,
                        SocialShare.SHARE_SINA);
            }
        });

        btnShareQQ = (LinearLayout) findViewById(R.id.share_panel_qq);
        btnShareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialShare.shareInviteCode(ChannelRoomActivity.this, channelCode,
                        SocialShare.SHARE_QQ);
            }
        });

        btnCRInviteClose = (ImageButton) findViewById(R.id.message_channel_room_cr_invite_close);
        btnCRInviteClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCRInvitePanel.setVisibility(View.GONE);
            }
        });
    }

    // Initiate emoji panel
    private void initEmojiGridView(){
        // Any exception is printed and swallowed, such as a missing asset, a parse error or an
        // emoji name with no matching mipmap field. If addEmojis throws, the grid is left without
        // an adapter.
        layoutEmoji = (GridView) findViewById(R.id.message_channel_room_emoji_container);
        layoutEmoji.setOnItemClickListener(gridViewEmojiItemClickListener);
        try{
            InputStream inputStream = getResources().getAssets().open("emoji.xml");
            emojis = ChannelRoomMsgParser.parseEmojiList(inputStream);
            addEmojis(this,emojis,layoutEmoji);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener gridViewEmojiItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The clicked position is used as an index into emojis. The text is inserted at the
            // start of the current selection.
            ChannelRoomMsgEmoji emoji = emojis.get(position);
            int cursor = etIputMsg.getSelectionStart();
            try{
                // The emoji's name must match an R.mipmap field exactly; reflection turns that
                // name into the drawable's resource id.
                Field f = R.mipmap.class.getDeclaredField(emoji.getName());
                // The field is static, so the object argument of getInt is not used to read it.
                int resourceId = f.getInt(R.mipmap.class);
                Drawable emojiDrawable = getResources().getDrawable(resourceId);
                // The image is sized to 6/5 of the field's line height; for example, a 40 px line
                // gives a 48 by 48 px image.
                emojiDrawable.setBounds(0, 0, etIputMsg.getLineHeight() * 6 / 5,
                        etIputMsg.getLineHeight() * 6 / 5);
                String str = emoji.getCode();
                SpannableString ss = new SpannableString(str);
                ImageSpan span = new ImageSpan(emojiDrawable, ImageSpan.ALIGN_BOTTOM);
                // The image span covers the emoji's code text, so the field shows the picture
                // while getText().toString() still yields the code characters that sendMessage
                // posts.
                ss.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                etIputMsg.getText().insert(cursor, ss);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds one SimpleAdapter row per non-null emoji, holding its mipmap resource id under
     * "ItemImage" and bound to message_emoji_iv. A name with no matching field throws
     * NoSuchFieldException to the caller, so no adapter is set at all.
     */
    public void addEmojis(Context context, List<ChannelRoomMsgEmoji> emojiList, GridView grid) throws Exception {
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        for(int i=0;i<emojiList.size();i++){
            ChannelRoomMsgEmoji emoji = emojiList.get(i);
            if(emoji!=null) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                //get id by name using reflect
                Field f = R.mipmap.class.getDeclaredField(emoji.getName());
                map.put("ItemImage", f.getInt(R.mipmap.class));
                lstImageItem.add(map);
            }
        }
        SimpleAdapter saImageItems = new SimpleAdapter(context,
                lstImageItem, // data source
                R.layout.griditem_message_emoji,//display style
                new String[] { "ItemImage" } ,
                new int[] {R.id.message_emoji_iv});
        // A transparent selector removes the highlight drawn behind a pressed cell.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));//mask the background when click
        grid.setAdapter(saImageItems);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new receiver is built on each resume because onPause unregisters the previous one.
        messageReceiver = new MessageReceiver();
        messageReceiver.setListener(this);

        // Set intent filter for message
        IntentFilter mFilter = new IntentFilter();
        // Only broadcasts with this action string reach onReceiveMessage.
        mFilter.addAction("com.talkie.android.broadcast.action.INCOME_MESSAGE");
        registerReceiver(messageReceiver, mFilter);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Close Receiver
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // The key is reset to -1 only if it still names this channel; another room's id written
        // later is left alone.
        SharedPreferences sp = getSharedPreferences("tt_account", 0);
        int active_channel = sp.getInt("tt_account_channel_active", -1);
        if (active_channel == channelID) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("tt_account_channel_active", -1);
            editor.commit();
        }

        // Stop Fetching
        if (fetchMsgTask != null) {
            // Removing the pending callback stops further polls, but any request already started
            // still finishes. Polling keeps running while the activity is paused, up to this
            // point.
            fetchMsgTask.disable();
        }

        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////----- Message Receiving
    @Override
    public void onReceiveMessage(int msg_id) {
        // The broadcast supplies only a message id, so the full record is read from db before it
        // is added to the adapter.
        if (lvAdapterMessage != null) {
            MessageRecordObject record = db.loadMessageRecordByID(this, msg_id);
            lvAdapterMessage.insert(record);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///-----------Back Button Event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back returns RESULT_OK and closes the room; held-key repeats
        // fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key opens the same menu screen as the header button.
            btnMenu.performClick();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///-----------Message Load Event

    // Load message from DB
    private List<MessageRecordObject> loadMessagesFromDB(int offset){
        // Offset and page size are passed straight to the db; an empty list means no more stored
        // records.
        return db.loadMessageRecords(this, channelID, offset, MESSAGE_BATCHLOAD_SIZE);
    }

    // Fetch message from server
    private class FetchMsgTask implements Runnable{
        // Seconds between fetches of messages
        private int period = 30;

        /**
         * The next run is scheduled as soon as a request is started, not when its reply arrives;
         * 30 seconds becomes 30000 ms.
         */
        @Override
        public void run(){
            fetch();
            handler.postDelayed(this, period*1000);
        }

        public void disable(){
            // Only pending posts of this Runnable are removed, which is why onDestroy calls it to
            // end the poll loop.
            handler.removeCallbacks(this);
        }

        /**
         * Asks the server for this channel's messages starting at the highest locally stored id.
         * Ids that are already stored are skipped in the "fetchMsg" branch of onTaskCompleted
         * through checkMessageRecord.
         */
        private void fetch() {
            System.out.println("------------- Message Fetching --------");

            // Get local maximum message id
            int lastid = db.getLastMessageID(ChannelRoomActivity.this, channelID);

            // Initiate api url and request data
            String url = getString(R.string.sys_api_root) +
                    getString(R.string.api_message_get);

            JSONObject postData = new JSONObject();
            postData.put("channel", channelID);
            postData.put("first", lastid);
            postData.put("last", -1);

            // The identify string "fetchMsg" selects the parsing branch in onTaskCompleted; only
            // the first request passes the request message text.
            HttpPostRequest request = new HttpPostRequest(ChannelRoomActivity.this,
                    "fetchMsg", true, ChannelRoomActivity.this, url, postData,
                    firstFetchFlag?getString(R.string.msg_request):"");
            request.execute();
            // Cleared after the first request, so every later poll passes an empty string as the
            // last argument.
            firstFetchFlag = false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///-----------Message Sender Event
    // Send message function
    private void sendMessage(String msg_in){
        // Empty text is ignored. This path carries typed text, snapshot texts and the image
        // markers built after an upload; the reply is handled under "sendMsg".
        if(msg_in.length() != 0) {
            // Initiate api url and request data
            String url = getString(R.string.sys_api_root) +
                    getString(R.string.api_message_channel_send);

            JSONObject postData = new JSONObject();
            postData.put("channel", channelID);
            postData.put("msg", msg_in);

            HttpPostRequest request = new HttpPostRequest(this, "sendMsg", true, this,
                    url, postData, getString(R.string.msg_request));
            request.execute();
        }
    }

    // Create CR in PR event function
    private void createCR(String topic){
        // Show the message when not topic written
        if(topic.length() == 0){
            // A long toast tells the user a topic is needed, and no request is sent.
            String message = getString(R.string.message_channel_room_pr_invite_topic);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
        }
        else{
            // Initiate api url and request data
            String url = getString(R.string.sys_api_root) +
                    getString(R.string.api_message_cr_create);

            // The new room's topic is sent together with this channel's id under "pm"; the reply
            // is handled under "createCRinPR".
            JSONObject postData = new JSONObject();
            postData.put("topic", topic);
            postData.put("pm", channelID);

            HttpPostRequest request = new HttpPostRequest(this, "createCRinPR", true,
                    this, url, postData, getString(R.string.msg_request));
            request.execute();
        }
    }

    // Call photo picking image from camera or album
    private void pickPicture() {
        // Starts a chooser for any image type; the result comes back in onActivityResult under
        // CHANNEL_PICK_PIC.
        Intent intent = new Intent();

                /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");

                /* 使用Intent.ACTION_GET_CONTENT这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);

                /* 取得相片后返回本画面 */
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), CHANNEL_PICK_PIC);
    }

    // Upload pictures
    public void sendPic() {
        // Initiate api url and request data
        if(sendPicFile != null) {
            // Does nothing until a picture has been saved to sendPicFile. The file is posted as
            // "imagefile" with cat "channel", and the reply is handled under "sendPic".
            String url = getString(R.string.sys_api_root) +
                    getString(R.string.api_message_channel_send_pic);

            JSONObject postData = new JSONObject();
            postData.put("cat", "channel");

            HttpPostRequest request = new HttpPostRequest(this, "sendPic", true,
                    this, url, postData, getString(R.string.msg_request));

            request.setFile("imagefile", sendPicFile);
            request.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if(requestCode == CHANNEL_VIEW_SNAPSHOT && resultCode == RESULT_OK && data != null){
            // A snapshot result becomes an ordinary text message: the snapshot label string
            // followed by the returned version.
            String msg = getString(R.string.tour_details_snapshot_version) + data.getStringExtra("snapshot_version");
            sendMessage(msg);
        }else if (requestCode == CHANNEL_CALL_MENU && resultCode == RESULT_OK && data != null) {

            // Fetch the event name from channel menu
            int action = data.getIntExtra("menu_action", -1);

            // An action missing from the result arrives as -1, matches no case, and does nothing.
            switch(action){
                // Create a CR from a PR, or show the invitation panel of a CR
                case ChannelRoomMenuActivity.MENU_CREATE_CR:
                    // In a "pr" room this creates a new room with the topic entered in the menu;
                    // in a "cr" room it shows the invite panel with a 400 ms fade-in. Any other
                    // type does nothing.
                    if (channelType.equals("pr")) {
                        String cr_topic = data.getStringExtra("create_cr_topic");
                        createCR(cr_topic);

                    } else if (channelType.equals("cr")) {
                        layoutCRInvitePanel.setVisibility(View.VISIBLE);

                        YoYo.with(Techniques.FadeIn)
                                .duration(400)
                                .playOn(layoutCRInvitePanel);
                    }
                    break;

                // Setting
                case ChannelRoomMenuActivity.MENU_MORE_SETTING:
                    // The settings screen receives the channel type, the channel id and the user's
                    // own id.
                    Intent intent = new Intent(this, ChannelRoomSettingActivity.class);
                    intent.putExtra("channel_type", channelType);
                    intent.putExtra("channel_id", channelID);
                    intent.putExtra("self_id", selfID);
                    startActivity(intent);
                    break;

                // Check orders
                case ChannelRoomMenuActivity.MENU_CHECK_DEAL:
                    Intent intent1 = new Intent(this, OrderMainActivity.class);
                    intent1.putExtra("order_channel", channelID);
                    startActivity(intent1);
                    break;

                // Pick and send pictures
                case ChannelRoomMenuActivity.MENU_SEND_PIC:
                    pickPicture();
                    break;

            }
        }

        // Process picture after being picked properly
        else if (requestCode == CHANNEL_PICK_PIC && resultCode == RESULT_OK && data != null) {

            // onActivityResult runs on the main thread, where runOnUiThread runs the Runnable at
            // once. Decoding, compressing and writing therefore finish before this method returns.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // The picked image's content uri is decoded through the content resolver and
                    // passed to Tool.getResizedBitmap with 500.
                    Uri originalUri = data.getData();        //获得图片的uri
                    try {
                        // Convert data to bitmap
                        Bitmap bp = Tool.getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri), 500);

                        // Timestamp in seconds for the file name
                        long ts = System.currentTimeMillis() / 1000L;

                        // Save as File for uploading
                        sendPicFile = new File(Environment.getExternalStorageDirectory(), ts + ".png");
                        // The bitmap is encoded fully in memory, then written to a file in
                        // external storage named by the current time in seconds.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        bp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        FileOutputStream fos = new FileOutputStream(sendPicFile);
                        fos.write(bos.toByteArray());
                        fos.flush();
                        fos.close();

                        // Send picture to internet
                        sendPic();

                    } catch (IOException e) {
                        // sendPic is the last step of the try block, so nothing is uploaded if
                        // decoding or writing fails.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Any reply holding an "error" key only shows its "msg" text. Other replies are routed by
     * identify, and a msgCode that no branch matches is ignored without notice.
     */
    @Override
    public void onTaskCompleted(String identify, JSONObject json) {

        // Something Error
        if (json.containsKey("error")) {
            // An error reply is assumed to carry "msg"; the text is shown as a long toast.
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
        }
        else{

            // Send message
            if(identify.equals("sendMsg")){
                // Code "0" means the message was stored by the server. The record is rebuilt from
                // msgDesc, with the sender filled from the saved account data instead of the
                // reply.
                if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")){

                    // Clear input area
                    etIputMsg.setText("");

                    // Initiate message Object
                    JSONObject single = (JSONObject)json.get("msgDesc");
                    MessageRecordObject record = new MessageRecordObject();
                    // Server ids arrive as JSON values and are parsed from their string form, so a
                    // numeric or a quoted id both work.
                    record.id = Integer.parseInt(single.get("msg_id").toString());
                    record.channel = channelID;
                    record.content = single.get("content").toString();
                    record.time = single.get("sent_dt").toString();
                    // Status 1 marks the record as normal, the same value the fetch path uses.
                    record.status = 1;

                    // Set basic user information
                    record.sender = new MessageSenderObject();
                    // These sender fields come from the preferences read in onCreate.
                    record.sender.id = selfID;
                    record.sender.topic = selfNickname;
                    record.sender.image = selfPhoto;

                    // insert to database
                    db.insertMessageRecord(this, record);

                    // Show in the message list
                    lvAdapterMessage.insertSelf(record);

                    // move to the last position
                    lvMessage.setSelection(lvAdapterMessage.getCount() - 1);
                }
                else if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("12")){
                    // Code "12" shows its own short toast and returns without changing the list.
                    String message = getString(R.string.msg_api_12);
                    MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    return;
                }
            }
            // Send picture
            else if(identify.equals("sendPic")){
                if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")){
                    JSONObject response = (JSONObject)json.get("msgDesc");
                    // The stored image is named by its category and key from the reply.
                    String pic = response.get("cat").toString() + "/" +
                            response.get("image_key").toString();

                    // For example, a reply with cat c and image_key k produces "[tt_image:c/k:]",
                    // which is then posted through sendMessage as a normal text message.
                    String msg = "[tt_image:" + pic + ":]";
                    sendMessage(msg);
                }
                else if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("12")){
                    String message = getString(R.string.msg_api_12);
                    MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    return;
                }
                else if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("6")){
                    // Code "6" on an upload has its own message, separate from the shared code
                    // "12" message.
                    String message = getString(R.string.msg_api_account_upload_6);
                    MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    return ;
                }
            }

            // Fetch messages
            else if(identify.equals("fetchMsg")){
                if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")){

                    // Parse each message from response
                    List<MessageRecordObject> records = new ArrayList<MessageRecordObject>();
                    // msgDesc holds an array of message objects; each is checked against db by its
                    // server id.
                    JSONArray result = (JSONArray)json.get("msgDesc");
                    for(int i = 0; i < result.size(); i++){

                        // Initiate message Object
                        JSONObject single = (JSONObject) result.get(i);
                        MessageRecordObject record = new MessageRecordObject();
                        record.id = Integer.parseInt(single.get("msg_id").toString());
                        // -1 means the id is not stored yet. Any other value means the message was
                        // already saved, for example the message at lastid that the request starts
                        // from, so it is skipped.
                        int db_id = db.checkMessageRecord(this, record.id);

                        if(db_id == -1){

                            record.channel = channelID;
                            record.content = single.get("content").toString();
                            record.time = single.get("sent_dt").toString();

                            // Set sender related information
                            record.sender = new MessageSenderObject();
                            JSONObject userObj = (JSONObject) single.get("sender");
                            record.sender.id = Integer.parseInt(userObj.get("id").toString());
                            record.sender.topic = userObj.get("nickname").toString();
                            // Sender image is set only when profile_img has non-empty string form;
                            // it is then read as an object and stored as "cat/image_key".
                            // Otherwise the sender's image is left unset.
                            if(userObj.get("profile_img").toString().length() > 0) {
                                JSONObject image = (JSONObject) userObj.get("profile_img");
                                record.sender.image = image.get("cat").toString() + "/" +
                                        image.get("image_key").toString();
                            }

                            // Mark as normal
                            record.status = 1;

                            // Add to records
                            records.add(record);
                        }
                    }

                    // Insert into database and update adapter
                    if(records.size() > 0) {
                        // New records go to db before the adapter, so the adapter count used as a
                        // paging offset still matches the stored rows. An all-duplicate reply
                        // changes nothing.
                        db.insertMessageRecords(this, records);
                        lvAdapterMessage.insert(records);
                    }
                }
            }

            // Create CR in PR
            if(identify.equals("createCRinPR")){
                // A separate if rather than else-if; because the identify strings differ, at most
                // one branch handles a reply.
                if(json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")){
                    // Fetch information
                    int cr_id = Integer.parseInt(((JSONObject)json.get("msgDesc")).
                            get("channel").toString());
                    // The new room's id, invite code and topic all come from msgDesc.
                    String cr_code = ((JSONObject)json.get("msgDesc")).
                            get("code").toString();
                    String cr_topic = ((JSONObject)json.get("msgDesc")).
                            get("topic").toString();

                    // Update local channel for CR
                    db.insertCRChannel(this, cr_id, cr_topic, cr_code);

                    // Go to the created cr channel
                    Intent intent = new Intent(this, ChannelRoomActivity.class);
                    // The new room is opened with type "cr" and its code, so its invite panel
                    // shows the new code.
                    intent.putExtra("channel_id", cr_id);
                    intent.putExtra("channel_topic", cr_topic);
                    intent.putExtra("channel_type", "cr");
                    intent.putExtra("channel_code", cr_code);
                    startActivity(intent);

                    // Terminate current PR activity
                    intent = getIntent();
                    // This room returns RESULT_OK with its own launching intent and closes,
                    // leaving the new room on screen.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
}
