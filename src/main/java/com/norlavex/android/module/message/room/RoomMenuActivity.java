/*
 * Shows a full-screen menu over a message room and reports the chosen entry back to the launching
 * activity. onCreate reads "channel_type" from the launch intent, labels the create entry by it,
 * and wires the four entries to onClick. onClick puts one of the MENU_ constants in the
 * "menu_action" extra of the launch intent itself and returns it with RESULT_OK, while a touch
 * that no child view consumes closes the menu without a result.
 */
package com.norlavex.android.module.message.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlavex.android.R;

public class RoomMenuActivity extends Activity implements View.OnClickListener {

    private FrameLayout btnMenuPic;
    private FrameLayout btnMenuDeal;
    private FrameLayout btnMenuCR;
    private FrameLayout btnMenuSetting;

    private FrameLayout containerCreateCR;
    private EditText etCreateCR;
    /**
     * Replaced in onCreate by the launcher's "channel_type" extra, then compared with "cr" for the
     * label and with "pr" for the topic step.
     */
    private String channelType = "pr";

    // if 'pr', click 'cr' will show the 'optional' topic edit box first...

    public static final int MENU_SEND_PIC = 1;
    public static final int MENU_CHECK_DEAL = 2;
    public static final int MENU_CREATE_CR = 3;
    public static final int MENU_MORE_SETTING = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_channel_room_menu);
        // Stretching the window over the whole screen lets taps around the menu entries reach
        // onTouchEvent.
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        channelType = getIntent().getStringExtra("channel_type");

        btnMenuPic = (FrameLayout) findViewById(R.id.message_channel_room_menu_pic);
        btnMenuDeal = (FrameLayout) findViewById(R.id.message_channel_room_menu_deal);
        btnMenuCR = (FrameLayout) findViewById(R.id.message_channel_room_menu_cr);
        btnMenuSetting = (FrameLayout) findViewById(R.id.message_channel_room_menu_setting);

        TextView temp = (TextView)btnMenuCR.findViewById(R.id.message_channel_room_menu_cr_tv);
        // Any channel type other than "cr" gets the pr label.
        temp.setText(channelType.equals("cr")?getString(R.string.message_channel_room_menu_cr_cr)
                : getString(R.string.message_channel_room_menu_pr_cr));

        containerCreateCR = (FrameLayout)findViewById(R.id.message_channel_room_menu_cr_container);
        etCreateCR = (EditText)findViewById(R.id.message_channel_room_menu_cr_topic);

        btnMenuPic.setOnClickListener(this);
        btnMenuDeal.setOnClickListener(this);
        btnMenuCR.setOnClickListener(this);
        btnMenuSetting.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED and no "menu_action".
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {

        // Reusing the launch intent as the result means its extras, such as "channel_type", travel
        // back alongside "menu_action".
        Intent intent = getIntent();
        switch(v.getId()){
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
                // In a "pr" channel the first tap only reveals the topic box, and while the box is
                // empty the menu stays open; a later tap with text returns that text in
                // "create_cr_topic". Other channel types return MENU_CREATE_CR at once with no
                // topic.
                if(channelType.equals("pr")) {
                    containerCreateCR.setVisibility(View.VISIBLE);
                    if(etCreateCR.getText().toString().length()==0){
                        break;
                    }else {
                        intent.putExtra("create_cr_topic", etCreateCR.getText().toString());
                    }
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
