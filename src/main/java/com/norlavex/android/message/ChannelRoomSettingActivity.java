/*
 * Shows one channel's mute setting and lets the user toggle it. onCreate reads the ids from the
 * intent and must create the database handler before initiateViewComponents, because that method
 * reads the stored mute flag to set the first icon. Each tap flips the flag, redraws the icon,
 * writes the flag back and shows a toast. Network results are only checked for an error key.
 */
package com.norlavex.android.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONObject;

public class ChannelRoomSettingActivity extends Activity implements Network.AsyncNetworkTaskInterface {
	
	private MessageDbHandler	db;
	private int					selfID				= -1;
	private int 				channelID			= -1;
	/**
	 * Replaced by the intent extra in onCreate, so it becomes null when that extra is absent.
	 */
	private String				channelType			= "pr";
	private ImageButton			btnReturn;
	private ImageButton			btnMute;
	private boolean				mute				= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfID 				= getIntent().getIntExtra("self_id", -1);
		channelID 			= getIntent().getIntExtra("channel_id", -1);
		channelType			= getIntent().getStringExtra("channel_type");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_channel_room_setting);
		db					= (new MessageDbHandler(selfID));
		initiateViewComponents();
	}				
		
	private void initiateViewComponents() {
		btnReturn		= (ImageButton)findViewById(R.id.channel_room_setting_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// icon_checked_u marks muted and icon_checked marks unmuted, both here and after each
		// toggle.
		mute			= db.checkChannelMute(this, channelID);
		btnMute			= (ImageButton)findViewById(R.id.channel_room_setting_mute);
		btnMute.setImageResource(mute ? R.mipmap.icon_checked_u : R.mipmap.icon_checked);
		btnMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mute	= !mute;
				btnMute.setImageResource(mute ? R.mipmap.icon_checked_u : R.mipmap.icon_checked);
				db.setChannelMute(ChannelRoomSettingActivity.this, channelID, mute);
				// The toast text follows the new state: the mute_disable string when now muted,
				// mute_enable otherwise.
				MyToast.showToastMessageCustomize(ChannelRoomSettingActivity.this, mute ? getString(R.string.message_channel_room_setting_mute_disable) : getString(R.string.message_channel_room_setting_mute_enable), MyToast.TYPE_1);
			}
		});
	}
	
	@Override
	public void onTaskCompleted(String identify, JSONObject json) {
		// The loop never repeats, because every path ends in break; it only lets each check exit
		// early.
		while (true) {												
			if (json.containsKey("error")) {													// Managed error code
				String message	= (json.get("msg").toString());
				MyToast.showToastMessage(this.getApplicationContext(), message, Toast.LENGTH_SHORT);
				break;
			}
			break;
		}
	}

}
