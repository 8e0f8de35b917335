/*
 * A settings screen for one chat channel's mute state. It reads the channel from the launching
 * Intent and opens the message database for the logged-in account. It shows the stored state as a
 * check icon. Each tap flips the state, swaps the icon, writes the new value to the database and
 * shows a toast.
 */
package com.norlavex.android.module.message.room;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;

/**
 * 房间消息设定界面
 */
public class RoomSettingActivity extends Activity {


    private TTAccount account;                  // 本地账号登录对象
    private MessageDbHandler db;            // 聊天数据库
    private ImageButton btnReturn;

    /**
     * Stays -1 when the Intent has no channel_id, and that id is still used for the database read
     * and write.
     */
    private int channelID = -1;
    private String channelType = "pr";

    private ImageButton btnMute;
    private boolean mute = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 初始化系统对象
        super.onCreate(savedInstanceState);

        // 初始化自身对象
        channelID = getIntent().getIntExtra("channel_id", -1);
        // Replaces the "pr" default with the extra, which is null when the extra is absent.
        channelType = getIntent().getStringExtra("channel_type");
        account = TTAccount.getInstance(this);

        // 初始化界面元素
        setContentView(R.layout.activity_message_channel_room_setting);
        // Must run before initiateViewComponents, which reads the mute state from this handler.
        db = new MessageDbHandler(account.getID());
        initiateViewComponents();
    }


    private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.channel_room_setting_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 免扰模式和图标
        mute = db.checkChannelMute(this, channelID);
        btnMute = (ImageButton) findViewById(R.id.channel_room_setting_mute);
        // The icon_checked_u image marks a muted channel, and icon_checked marks an unmuted one.
        btnMute.setImageResource(mute ? R.mipmap.icon_checked_u : R.mipmap.icon_checked);
        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory flag is flipped first. The icon, the stored value and the toast
                // text all follow from the new value.
                mute = !mute;
                btnMute.setImageResource(mute ? R.mipmap.icon_checked_u : R.mipmap.icon_checked);
                db.setChannelMute(RoomSettingActivity.this, channelID, mute);
                String msg = mute ? getString(R.string.message_channel_room_setting_mute_disable) : getString(R.string.message_channel_room_setting_mute_enable);
                JToast.customize(RoomSettingActivity.this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
            }
        });
    }
}
