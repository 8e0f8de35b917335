/*
 * Shows a full-window menu over a channel room and reports the chosen action back to the activity
 * that launched it. The intent that started this activity is handed back as the result, with a
 * "menu_action" extra holding one of the MENU_ constants, and for the create action sometimes a
 * "create_cr_topic" extra. The "channel_type" extra decides the label of the create item and
 * whether a topic must be typed before that action is returned.
 */
package com.norlavex.android.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlavex.android.R;

public class ChannelRoomMenuActivity extends Activity implements View.OnClickListener {

	/**
	 * Values written to the "menu_action" result extra; the caller reads them to tell which item
	 * was picked.
	 */
	public static final int MENU_SEND_PIC = 1;
	public static final int MENU_CHECK_DEAL = 2;
	public static final int MENU_CREATE_CR = 3;
	public static final int MENU_MORE_SETTING = 4;

	/**
	 * Replaced in onCreate by the "channel_type" extra; "cr" and "pr" are the values the code
	 * tests for.
	 */
	private String channelType = "pr";

	private FrameLayout btnMenuPic;
	private FrameLayout btnMenuDeal;
	private FrameLayout btnMenuCR;
	private FrameLayout btnMenuSetting;
	
	private FrameLayout containerCreateCR;
	private EditText etCreateCR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_channel_room_menu);
	    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    
	    channelType = this.getIntent().getStringExtra("channel_type");

		btnMenuPic = (FrameLayout) findViewById(R.id.message_channel_room_menu_pic);
		btnMenuDeal = (FrameLayout) findViewById(R.id.message_channel_room_menu_deal);
		btnMenuCR = (FrameLayout) findViewById(R.id.message_channel_room_menu_cr);
		btnMenuSetting = (FrameLayout) findViewById(R.id.message_channel_room_menu_setting);
		TextView temp = (TextView) btnMenuCR.findViewById(R.id.message_channel_room_menu_cr_tv);
		// A "cr" channel shows one create label and any other type shows the other.
		temp.setText(channelType.equals("cr") ? getString(R.string.message_channel_room_menu_cr_cr) : getString(R.string.message_channel_room_menu_pr_cr));
		
		containerCreateCR = (FrameLayout) findViewById(R.id.message_channel_room_menu_cr_container);
		etCreateCR = (EditText) findViewById(R.id.message_channel_room_menu_cr_topic);
		
		btnMenuPic.setOnClickListener(this);
		btnMenuDeal.setOnClickListener(this);
		btnMenuCR.setOnClickListener(this);
		btnMenuSetting.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Reusing the launching intent means the caller gets back its own extras along with the
		// ones added here.
		Intent intent = getIntent();

		switch (v.getId()) {
		case R.id.message_channel_room_menu_pic:
			intent.putExtra("menu_action", MENU_SEND_PIC);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.message_channel_room_menu_deal:
			intent.putExtra("menu_action", MENU_CHECK_DEAL);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.message_channel_room_menu_cr:
			// For a "pr" channel the first tap only reveals the topic field. While it is empty the
			// break leaves the menu open, so a later tap with a topic entered returns it. Other
			// channel types return the create action at once without a topic.
			if(channelType.equals("pr")){
				containerCreateCR.setVisibility(View.VISIBLE);
				if(etCreateCR.getText().toString().length()==0)
					break;
				
				intent.putExtra("create_cr_topic", etCreateCR.getText().toString());
			}
			
			intent.putExtra("menu_action", MENU_CREATE_CR);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.message_channel_room_menu_setting:
			intent.putExtra("menu_action", MENU_MORE_SETTING);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			finish();
			break;

		}
	}

}
