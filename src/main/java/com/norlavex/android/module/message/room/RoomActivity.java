/*
 * Chat room screen for one channel, opened with a serialized channel entity under
 * EXTRA_CHANNEL_INFO. Messages reach the list from three sources: the local database in pages of
 * 20, a poll that posts a fetch request every 30 seconds, and an incoming-message broadcast that
 * is registered only while the screen is resumed. Every server call is a JHttpPostRequest tagged
 * with an identifier string, and onJHttpRequestSuccess switches on that tag to store results in
 * the database and the list adapter. Picture and snapshot results come back through
 * onActivityResult and end in sendMessage, a picture only after its upload succeeds. The
 * shared-preference key tt_account_channel_active holds the open channel's id from onCreate until
 * onDestroy.
 */
package com.norlavex.android.module.message.room;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.entity.message.EmojiEntity;
import com.norlavex.android.entity.message.MessageEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.order.list.OrderListActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sp.TTSP;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.service.notification.MessageReceiver;
import com.norlavex.android.service.share.SocialShareHelper;
import com.norlavex.android.service.share.SocialShareManager;
import com.norlavex.android.system.library.interfaces.MessageInterface;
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
import java.util.Map;

public class RoomActivity extends FragmentActivity implements JHttpRequestInterface,MessageInterface,IWeiboHandler.Response{

    private static final String TAG = "TT-ChatRoom";
    public static final String EXTRA_CHANNEL_INFO = "channel_info";
    /**
     * Created with the activity on the main thread, so the poll task and its reposts run on the UI
     * thread and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * A new receiver is built in each onResume and unregistered in onPause, so broadcasts are
     * handled only while the room is in the foreground.
     */
    private MessageReceiver messageReceiver;

    /**
     * Page size for database reads: the first read takes rows 0 to 19, and each scroll to the top
     * asks for the next 20 starting at the current row count.
     */
    public static final int MESSAGE_BATCH_LOAD = 20;
    /**
     * Request codes that onActivityResult uses to tell the menu, the image chooser and the
     * snapshot screen apart.
     */
    public static final  int CHANNEL_CALL_MENU = 1001;
    public static final int CHANNEL_PICK_PIC = 1011;
    public static final int CHANNEL_VIEW_SNAPSHOT= 1012;

    private ChannelInfoEntity channel;
    private MessageDbHandler db;
    private TTAccount account;
    private TTSP sp;
    private List<EmojiEntity> emojis;
    private GridView layoutEmoji;

    private FetchMsgTask fetchMsgTask;

    private TextView tvReceiver;
    private ListView lvMessage;
    private RoomMsgListAdapter lvAdapterMessage;
    private ImageButton ivPickEmojiBtn;
    private Button btnSendMsg;
    private EditText etInputMsg;
    private ImageButton btnMenu;
    private ImageButton btnOrderCheck;
    private ImageButton btnReturn;
    private LinearLayout layoutCRInvitePanel;
    private LinearLayout layoutSharePanel;
    private LinearLayout btnShareWeChat;
    private LinearLayout btnShareMM;
    private LinearLayout btnShareSina;
    private LinearLayout btnShareQQ;
    private ImageButton btnCRInviteClose;
    private FrameLayout btnCRInviteCodeCopy;
    private TextView tvCRInviteCode;
    /**
     * Written by the picture branch of onActivityResult and read by sendPic; it stays null until a
     * picture has been saved.
     */
    private File sendPicFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the activity finishes, and channel, sp, db and fetchMsgTask stay null;
        // onDestroy checks for this.
        if(!getIntent().hasExtra(EXTRA_CHANNEL_INFO)){ finish(); }
        else{
            channel = (ChannelInfoEntity)this.getIntent().getSerializableExtra(EXTRA_CHANNEL_INFO);
            account = TTAccount.getInstance(this);
            sp = new TTSP(this);
            // Marks this channel as the one on screen; onDestroy resets the key to -1.
            sp.setInt("tt_account_channel_active", channel.id);

            setContentView(R.layout.activity_message_channel_room);
            // The database handler is scoped to the account id, so every read and write below uses
            // the current user's store.
            db =  new MessageDbHandler(account.getID());

            // Runs before the views are built, so notifications for this channel are cleared as
            // soon as the room opens.
            db.clearNotification(this,channel.id);

            initiateViewComponents();

            fetchMsgTask = new FetchMsgTask();
            // Posted with no delay, so the first fetch runs on the next pass of the main loop; the
            // task then reposts itself.
            handler.post(fetchMsgTask);
        }
    }

    private void initiateViewComponents(){
        tvReceiver = (TextView)findViewById(R.id.message_channel_room_receiver);
        // An empty topic leaves whatever text the layout gives the title view.
        if(channel.topic.length()>0) tvReceiver.setText(channel.topic);

        btnReturn = (ImageButton)findViewById(R.id.message_channel_room_return);
        // Returns RESULT_OK with an empty intent, the same result the back key gives in onKeyDown.
        btnReturn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent in = new Intent();
                setResult(RESULT_OK, in);
                finish();
            }
        });

        btnMenu = (ImageButton)findViewById(R.id.message_channel_room_menu);
        btnMenu.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The menu screen gets the channel type, and the chosen action comes back as
                // menu_action under CHANNEL_CALL_MENU.
                Intent intent = new Intent(RoomActivity.this, RoomMenuActivity.class);
                intent.putExtra("channel_type", channel.type);
                startActivityForResult(intent, CHANNEL_CALL_MENU);
            }
        });

        btnOrderCheck = (ImageButton)findViewById(R.id.message_channel_room_check_order);
        btnOrderCheck.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent orderList = new Intent(RoomActivity.this, OrderListActivity.class);
                orderList.putExtra("order_channel", channel.id);
                startActivity(orderList);
            }
        });

        // Invite panel first, then the list and input bar, then the emoji grid. The listeners set
        // up in between read layoutEmoji only when clicked, after all three have run.
        initiateInvitePanel();
        initiateMsgInputBar();
        initEmojiGridView();
    }

    private void initiateMsgInputBar(){
        lvMessage = (ListView)findViewById(R.id.message_channel_room_msg_list);
        // Offset 0 loads the first page, and the selection then moves to the last row, so the list
        // opens on its final entry.
        lvAdapterMessage = new RoomMsgListAdapter(RoomActivity.this, loadMessagesFromDB(0));
        lvMessage.setAdapter(lvAdapterMessage);
        lvMessage.setSelection(lvAdapterMessage.getCount() - 1);
        lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a message closes the soft keyboard and hides the emoji grid, leaving
                // only the list.
                Tool.closeSoftKeyboard(RoomActivity.this,view);
                if(layoutEmoji.getVisibility() == View.VISIBLE) layoutEmoji.setVisibility(View.GONE);
            }
        });

        lvMessage.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // While the list moves, the adapter's async work is disabled. At rest it is
                // enabled again and the rows are redrawn so they pick it up.
                if(i == SCROLL_STATE_IDLE){
                    lvAdapterMessage.enableAsyncTask();
                    lvAdapterMessage.notifyDataSetChanged();
                    // Paging happens only when scrolling stops with row 0 visible. The current
                    // count is the offset, so with 20 rows shown the database is asked for at most
                    // 20 records from offset 20.
                    if(absListView.getFirstVisiblePosition()==0){
                        int prevCount = lvAdapterMessage.getCount();
                        List<MessageEntity> newLoaded = loadMessagesFromDB(prevCount);
                        if(newLoaded.size()>0){
                            lvAdapterMessage.insert(newLoaded);
                            // Moves to position newLoaded.size(), 20 for a full page, so the list
                            // no longer rests on row 0; an empty result changes nothing and ends
                            // the paging.
                            lvMessage.setSelection(newLoaded.size());
                        }
                    }
                }else{
                    lvAdapterMessage.disableAsyncTask();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

        etInputMsg = (EditText)findViewById(R.id.message_channel_room_input);
        // A click and a gained focus both hide the emoji grid, so the grid and the soft keyboard
        // do not show together.
        etInputMsg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(layoutEmoji.getVisibility() == View.VISIBLE) layoutEmoji.setVisibility(View.GONE);

            }
        });
        etInputMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus && layoutEmoji.getVisibility() == View.VISIBLE) layoutEmoji.setVisibility(View.GONE);
            }
        });
        btnSendMsg = (Button)findViewById(R.id.message_channel_room_send);
        btnSendMsg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // toString drops the image spans that the emoji listener adds, so the text sent
                // holds each emoji's code.
                sendMessage(etInputMsg.getText().toString());
            }
        });

        ivPickEmojiBtn = (ImageButton)findViewById(R.id.message_channel_room_pick_emoji);
        ivPickEmojiBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //open emoji chooser
                if(layoutEmoji.getVisibility() != View.VISIBLE){
                    // Before the grid is shown the keyboard is closed for whichever view has
                    // focus; hiding the grid leaves the keyboard as it is.
                    Tool.closeSoftKeyboard(RoomActivity.this, RoomActivity.this.getCurrentFocus());
                }
                layoutEmoji.setVisibility(layoutEmoji.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

    }

    private void initiateInvitePanel(){
        layoutCRInvitePanel = (LinearLayout)findViewById(R.id.message_channel_room_cr_invite_panel);

        tvCRInviteCode = (TextView)findViewById(R.id.message_channel_room_cr_invite_code);
        // channel.code is the invite code, used both for the clipboard copy and for every share
        // target.
        tvCRInviteCode.setText(channel.code);

        btnCRInviteCodeCopy = (FrameLayout)findViewById(R.id.message_channel_room_cr_invite_code_copy);
        btnCRInviteCodeCopy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Tool.setClipboard(RoomActivity.this, channel.code);
                String message = getString(R.string.message_channel_room_cr_invite_copy);
                JToast.customize(RoomActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
            }
        });

        layoutSharePanel = (LinearLayout)findViewById(R.id.share_panel);
        // The share panel sits inside the invite panel and is made visible here, so it shows
        // whenever the invite panel is opened from the menu.
        layoutSharePanel.setVisibility(View.VISIBLE);
        btnShareWeChat = (LinearLayout)findViewById(R.id.share_panel_wechat);
        // Each of the four share buttons calls shareInviteCode with its own MEDIA value.
        btnShareWeChat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.WECHAT);
            }
        });
        btnShareMM = (LinearLayout)findViewById(R.id.share_panel_momento);
        btnShareMM.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.CIRCLE);
            }
        });
        btnShareSina = (LinearLayout)findViewById(R.id.share_panel_sina);
        btnShareSina.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.SINA);
            }
        });
        btnShareQQ = (LinearLayout)findViewById(R.id.share_panel_qq);
        btnShareQQ.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.QQ);
            }
        });

        btnCRInviteClose = (ImageButton)findViewById(R.id.message_channel_room_cr_invite_close);
        btnCRInviteClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only hides the panel; onActivityResult shows it again for a "cr" channel.
                layoutCRInvitePanel.setVisibility(View.GONE);
            }
        });
    }

    private void initEmojiGridView(){
        layoutEmoji = (GridView)findViewById(R.id.message_channel_room_emoji_container);
        layoutEmoji.setOnItemClickListener(gridViewEmojiItemClickListener);

        // A missing asset, a parse error or an emoji name with no matching mipmap field lands
        // here. The grid then gets no adapter and stays empty, while emojis may still hold the
        // parsed list.
        try{
            InputStream inputStream = getResources().getAssets().open("emoji.xml");
            emojis = RoomMsgParser.parseEmojiList(inputStream);
            addEmojis(this, emojis, layoutEmoji);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one map per non-null emoji, with the key ItemImage holding the drawable id.
     * SimpleAdapter binds that id to the message_emoji_iv image view of each grid cell.
     */
    public void addEmojis(Context aContext, List<EmojiEntity> emojis, GridView gv) throws Exception{
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        for(int i=0; i<emojis.size(); i++){
            EmojiEntity entity = emojis.get(i);
            if(entity!=null){
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The emoji's name must match a field of R.mipmap exactly, otherwise
                // NoSuchFieldException ends the whole method. getInt reads the static field, and
                // its argument is ignored.
                Field f = R.mipmap.class.getDeclaredField(entity.getName());
                map.put("ItemImage", f.getInt(R.mipmap.class));
                lstImageItem.add(map);
            }
        }
        SimpleAdapter saImageItems = new SimpleAdapter(aContext,
                lstImageItem,
                R.layout.griditem_message_emoji,
                new String[] { "ItemImage" },
                new int[] { R.id.message_emoji_iv});
        //选中时的颜色
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        //填充数据
        gv.setAdapter(saImageItems);
    }


    @Override
    public void onResume(){
        super.onResume();
        // Listens for the incoming-message broadcast action and reports each message id to
        // onReceiveMessage.
        messageReceiver = new MessageReceiver();
        messageReceiver.setListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talkie.android.broadcast.action.INCOME_MESSAGE");
        registerReceiver(messageReceiver,filter);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with registerReceiver in onResume. Leaving the receiver registered after pause
        // would leak it.
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy(){
        // Resets the key only if it still names this channel. Opening a new room from API_pr_to_cr
        // starts the new activity before this one finishes, and its onCreate may already have
        // written its own id.
        if(sp!=null && channel!=null && sp.getInt("tt_account_channel_active", -1)==channel.id)
            sp.setInt("tt_account_channel_active", -1);
        // Removes the pending repost, which stops the 30-second poll; without it the handler would
        // keep fetching after the room closes.
        if(fetchMsgTask!=null) fetchMsgTask.disable();
        super.onDestroy();
    }

    @Override
    public void onReceiveMessage(int msgID) {
        // Broadcasts that arrive before the adapter exists are ignored.
        if(lvAdapterMessage!=null){
            MessageEntity record = db.loadMessageRecordByID(this,msgID);
            // A broadcast without a message id (-1), or for another channel, adds nothing here.
            if(record.channel == channel.id) lvAdapterMessage.insert(record);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean res=true;
        // The first back press gives RESULT_OK and finishes. Repeats of a held key return true and
        // are consumed without calling super.
        if(keyCode== KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
            Intent in = new Intent();
            setResult(RESULT_OK, in);
            finish();
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            // The hardware menu key opens the same menu screen as the menu button.
            btnMenu.performClick();
        }else{
            res=super.onKeyDown(keyCode, event);
        }
        return res;
    }

    private List<MessageEntity> loadMessagesFromDB(int offset){
        // Always limited to this channel and to MESSAGE_BATCH_LOAD rows starting at offset.
        return db.loadMessageRecords(this, channel.id, offset, MESSAGE_BATCH_LOAD);
    }

    private class FetchMsgTask implements Runnable{

        /**
         * Seconds between polls, and run turns it into milliseconds: 30 * 1000 = 30000.
         */
        private int period = 30;

        @Override
        public void run(){
            fetch();
            // Reposts itself after each fetch, so polling continues until disable removes the
            // callback.
            handler.postDelayed(this, period*1000);
        }

        public void disable(){
            handler.removeCallbacks(this);
        }

        private void fetch(){
            Log.d(TAG, "------------- Message Fetching --------");
            // Each poll asks the server only for messages after the newest one stored locally for
            // this channel from another sender (own sent messages are stored before the poll sees
            // what others wrote before them); "last" set to -1 leaves the upper bound open.
            Integer lastID = db.loadChannelMsgPair(RoomActivity.this).get(channel.id);
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put("channel",channel.id);
            // With no stored message for the channel, the map lookup returns null and -1 is sent
            // as the lower bound.
            data.put("first",lastID == null ? -1 : lastID);
            data.put("last",-1);
            String url = HttpRequestHelper.genURL(RoomActivity.this, R.string.api_message_get);
            Map<String,String> params = HttpRequestHelper.genParams(RoomActivity.this, data, true);
            // An empty progress text, unlike the send requests, so background polls show no
            // request message; the reply comes back as API_fetch_msg.
            JHttpPostRequest request = new JHttpPostRequest(RoomActivity.this,RoomActivity.this, "API_fetch_msg",url, params,"");
            request.execute(TTApplication.getInstance());
        }
    }

    private void sendMessage(String msg){
        // Empty text sends nothing and shows nothing. Text of only spaces is not trimmed and is
        // sent.
        if(msg.length()!=0){
            HashMap<String,Object> data = new HashMap<String, Object>();
            data.put("channel",channel.id);
            data.put("msg",msg);
            String url = HttpRequestHelper.genURL(this, R.string.api_message_channel_send);
            Map<String,String> params = HttpRequestHelper.genParams(this, data, true);
            // The reply arrives as API_send_msg, and the input is cleared only then, so a failed
            // send keeps the typed text.
            JHttpPostRequest request = new JHttpPostRequest(this, this,"API_send_msg", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    private void createCR(String topic){
        // An empty topic shows the prompt toast and sends no request.
        if(topic.length()==0){
            String message = getString(R.string.message_channel_room_pr_invite_topic);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }else{
            HashMap<String,Object> data = new HashMap<String, Object>();
            data.put("topic",topic);
            // pm carries the current channel id, and the reply arrives as API_pr_to_cr.
            data.put("pm",channel.id);
            String url = HttpRequestHelper.genURL(this, R.string.api_message_cr_create);
            Map<String,String> params = HttpRequestHelper.genParams(this, data, true);
            JHttpPostRequest request = new JHttpPostRequest(this, this,"API_pr_to_cr", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    private void pickPicture(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Any image type; the result returns under CHANNEL_PICK_PIC.
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), CHANNEL_PICK_PIC);
    }

    public void sendPic(){
        // Does nothing until onActivityResult has saved a picture to sendPicFile.
        if(sendPicFile!=null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("cat", "channel");
            String url = HttpRequestHelper.genURL(RoomActivity.this, R.string.api_message_channel_send_pic);
            Map<String, String> params = HttpRequestHelper.genParams(RoomActivity.this, data, true);
            JHttpPostRequest request = new JHttpPostRequest(this, RoomActivity.this, "API_send_pic", url, params, getString(R.string.msg_request));
            // The saved file is attached under the form field imagefile, and the reply arrives as
            // API_send_pic.
            request.addFile("imagefile", sendPicFile);
            request.execute(TTApplication.getInstance());
        }
    }

    private void shareInviteCode(SocialShareManager.MEDIA m){
        SocialShareManager shareManager = new SocialShareManager(this);
        // Each branch builds the share content from the invite code for that medium. Two of the
        // calls also pass the activity.
        switch(m) {
            case WECHAT:
                shareManager.shareToWechat(SocialShareHelper.forShareInviteCode(this, channel.code, SocialShareManager.MEDIA.WECHAT));
                break;
            case CIRCLE:
                shareManager.shareToCircle(SocialShareHelper.forShareInviteCode(this, channel.code, SocialShareManager.MEDIA.CIRCLE));
                break;
            case SINA:
                shareManager.shareToSina(this, SocialShareHelper.forShareInviteCode(this, channel.code, SocialShareManager.MEDIA.SINA));
                break;
            case QQ:
                shareManager.shareToQQ(this, SocialShareHelper.forShareInviteCode(this, channel.code, SocialShareManager.MEDIA.QQ));
                break;
        }
    }

    private AdapterView.OnItemClickListener gridViewEmojiItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Grid position i is used as the index into emojis, the same list that addEmojis
            // walked.
            EmojiEntity emoji = emojis.get(i);
            // 获取光标所在位置
            int cursor = etInputMsg.getSelectionStart();
            try {
                Field f = R.mipmap.class.getDeclaredField(emoji.getName());
                int j = f.getInt(R.mipmap.class);
                Drawable d = getResources().getDrawable(j);
                // Sized to 6/5 of the input's line height, multiplied before dividing in integers:
                // a 41 px line gives 246 / 5 = 49 px square.
                d.setBounds(0, 0,
                        etInputMsg.getLineHeight() * 6 / 5,
                        etInputMsg.getLineHeight() * 6 / 5);
                String str = emoji.getCode();
                SpannableString ss = new SpannableString(str);
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                // The emoji code stays in the text, and the image span only draws over it, so the
                // code is what gets sent.
                ss.setSpan(span, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                etInputMsg.getText().insert(cursor, ss);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == CHANNEL_VIEW_SNAPSHOT && resultCode == RESULT_OK && data != null){
            // The snapshot version from the result is appended to a localized prefix and sent as
            // an ordinary text message.
            sendMessage(getString(R.string.tour_details_snapshot_version)+data.getStringExtra("snapshot_version"));
        }else if(requestCode == CHANNEL_CALL_MENU && resultCode == RESULT_OK && data != null){
            // -1 when the extra is missing, which matches no case, so nothing happens.
            int action = data.getIntExtra("menu_action", -1);
            switch(action){
                case RoomMenuActivity.MENU_SEND_PIC:
                    pickPicture();
                    break;
                case RoomMenuActivity.MENU_CHECK_DEAL:
                    Intent orderList = new Intent(RoomActivity.this, OrderListActivity.class);
                    orderList.putExtra("order_channel", channel.id);
                    startActivity(orderList);
                    break;
                case RoomMenuActivity.MENU_CREATE_CR:
                    // "pr" asks the server to make a new room from this one. "cr" already has an
                    // invite code, so the panel simply fades in over 400 ms. Any other type does
                    // nothing.
                    if(channel.type.equals("pr")){
                        String cr_topic = data.getStringExtra("create_cr_topic");
                        createCR(cr_topic);
                    }else if(channel.type.equals("cr")){
                        layoutCRInvitePanel.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(400).playOn(layoutCRInvitePanel);
                    }
                    break;
                case RoomMenuActivity.MENU_MORE_SETTING:
                    Intent roomSetting = new Intent(this, RoomSettingActivity.class);
                    roomSetting.putExtra("channel_type", channel.type);
                    roomSetting.putExtra("channel_id", channel.id);
                    roomSetting.putExtra("self_id", account.getID());
                    startActivity(roomSetting);
                    break;
            }
        }else if(requestCode == CHANNEL_PICK_PIC
                && resultCode==RESULT_OK
                && data != null){
            // Loading, resizing and writing the picture all run in this runnable, followed by the
            // upload.
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Uri selectedImg = data.getData();
            try {
                Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImg);
                // The photo is resized with a target of 500 before it is encoded, so the file size
                // depends on that size rather than on the original.
                Bitmap bm = Tool.getResizedBitmap(photo,500);
                long timestamp = System.currentTimeMillis() / 1000;
                // Named by epoch seconds in the external storage root, so two picks within the
                // same second write to the same file.
                sendPicFile = new File(Environment.getExternalStorageDirectory(), timestamp + ".png");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(sendPicFile);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
                bm.recycle();
                sendPic();
            } catch (IOException e) {
                e.printStackTrace();
            }
            }});
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch(identifier){
            case "API_fetch_msg":
                List<MessageEntity> msgs = new ArrayList<MessageEntity>();
                JSimpleJSONArray msgArray = new JSimpleJSONArray(result.toString());
                for(int i=0;i<msgArray.getSize();i++){
                    MessageEntity msg = new MessageEntity();
                    msg.decode(msgArray.getJSONObject(i));
                    // -1 means the id is not stored yet, so messages already saved by an earlier
                    // poll or by a send are skipped.
                    if(db.checkMessageRecord(this,msg.id)== -1) {
                        msg.channel = channel.id;
                        // Stored as read because they arrive while the room is open.
                        msg.status = MessageEntity.STATUS_READ;
                        msgs.add(msg);
                    }
                }
                // Only new messages are written, in one batch, and handed to the list together.
                if(msgs.size()>0){
                    db.insertMessageRecords(this, msgs);
                    lvAdapterMessage.insert(msgs);
                }
                break;
            case "API_send_msg":
                etInputMsg.setText("");
                JSimpleJSONObject msgObj=new JSimpleJSONObject(result.toString());
                MessageEntity msg = new MessageEntity();
                msg.decode(msgObj);
                msg.channel = channel.id;
                msg.status = MessageEntity.STATUS_READ;
                // The sender is filled from the local account, so the row shows the user's own
                // nickname and avatar.
                msg.sender = new ChannelInfoEntity();
                msg.sender.id = account.getID();
                msg.sender.topic = account.getNickname();
                msg.sender.image = account.getAvatar();
                db.insertMessageRecord(this,msg);
                lvAdapterMessage.insertSelf(msg);
                // Scrolls to the newest row after the user's own message is added.
                lvMessage.setSelection(lvAdapterMessage.getCount()-1);
                break;
            case "API_send_pic":
                JSimpleJSONObject image = new JSimpleJSONObject(result.toString());
                // The path is the category and image key joined by a slash. When both are missing
                // it is just "/", of length 1, so no message is sent.
                String pic = image.getString("cat", "")+"/"+image.getString("image_key","");
                // The uploaded picture is sent as a text message in the tt_image bracket form,
                // which goes through sendMessage and API_send_msg like typed text.
                if(pic.length()>1) sendMessage("[tt_image:" + pic + ":]");
                break;
            case "API_pr_to_cr":
                JSimpleJSONObject obj = new JSimpleJSONObject(result.toString());
                int newChannelId = obj.getInteger("channel", -1);
                String code = obj.getString("code","");
                String topic = obj.getString("topic", "");
                // The new room is stored locally before it is opened, so it can be found by the
                // database after this screen closes.
                db.insertCRChannel(this, newChannelId, topic, code);
                Intent roomCR = new Intent(this, RoomActivity.class);
                ChannelInfoEntity cr = new ChannelInfoEntity();
                cr.id = newChannelId;
                cr.type = "cr";
                cr.topic = topic;
                cr.code = code;
                roomCR.putExtra(EXTRA_CHANNEL_INFO, cr);
                startActivity(roomCR);
                Intent in = getIntent();
                setResult(RESULT_OK, in);
                // The caller gets RESULT_OK with the original intent, and this room closes,
                // leaving the new "cr" room in its place.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int error) {
        String message = HttpRequestHelper.translateErrorCode(this, identifier, error);
        // An empty translation means the error is not shown.
        if(message.length()>0){ JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT); }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Results of sharing through the Weibo SDK come back here and are handled by the share
        // helper.
        SocialShareHelper.handleSinaShareResponse(this, baseResponse);
    }
}
