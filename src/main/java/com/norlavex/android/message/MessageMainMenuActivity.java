/*
 * Shows a full-screen menu with search, create-room and join-room entries and returns the chosen
 * action to the caller as a result. Search returns at once. Create and join first reveal their
 * input field and return only once that field holds text, which is carried back as an extra. Any
 * touch not consumed by a child view closes the menu without setting a result.
 */
package com.norlavex.android.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norlavex.android.R;

public class MessageMainMenuActivity extends Activity implements OnClickListener {
	/**
	 * Values of the menu_action extra; MessageMainActivity switches on them.
	 */
	public static final int MENU_SEARCH = 1;
	public static final int MENU_CREATE_CR = 2;
	public static final int MENU_JOIN_CR = 3;
	
	private FrameLayout btnSearch, btnCreateCR, btnJoinCR;
	private FrameLayout containerCreateCR,containerJoinCR;
	private EditText etCreateCR, etJoinCR;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_main_menu);
		
        // Stretches the window to fill the screen.
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        btnSearch = (FrameLayout)findViewById(R.id.message_main_menu_search);
        btnCreateCR = (FrameLayout)findViewById(R.id.message_main_menu_create_cr);
        btnJoinCR = (FrameLayout)findViewById(R.id.message_main_menu_join_cr);
        
        containerCreateCR = (FrameLayout)findViewById(R.id.message_main_menu_create_cr_container);
        containerJoinCR = (FrameLayout)findViewById(R.id.message_main_menu_join_cr_container);
        etCreateCR = (EditText)findViewById(R.id.message_main_menu_create_cr_topic);
        etJoinCR = (EditText)findViewById(R.id.message_main_menu_join_cr_code);
        
        btnSearch.setOnClickListener(this);
        btnJoinCR.setOnClickListener(this);
        btnCreateCR.setOnClickListener(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
        return true;
    }

	@Override
	public void onClick(View v) {
		// The launching intent is reused as the result intent.
		Intent intent = getIntent();
		switch(v.getId()){
		
		case R.id.message_main_menu_search:
			intent.putExtra("menu_action", MENU_SEARCH);
			setResult(Activity.RESULT_OK,intent);
			break;
			
		case R.id.message_main_menu_create_cr:
			containerCreateCR.setVisibility(View.VISIBLE);
			containerJoinCR.setVisibility(View.GONE);
			// The first click only reveals the input; while the field is empty the method returns
			// without finishing, so a later click with a topic entered submits it. Join below
			// follows the same pattern.
			if(etCreateCR.getText().toString().length() == 0){
				return;
			}
			intent.putExtra("menu_action", MENU_CREATE_CR);
			intent.putExtra("create_cr_topic", etCreateCR.getText().toString());
			setResult(Activity.RESULT_OK,intent);
			break;
			
		case R.id.message_main_menu_join_cr:
			containerCreateCR.setVisibility(View.GONE);
			containerJoinCR.setVisibility(View.VISIBLE);
			if(etJoinCR.getText().toString().length() == 0){
				return;
			}
			intent.putExtra("menu_action", MENU_JOIN_CR);
			intent.putExtra("join_cr_code", etJoinCR.getText().toString());
			setResult(Activity.RESULT_OK,intent);
			break;
			
		}
		// Reached when a case breaks or no case matches; if no result was set, the caller receives
		// RESULT_CANCELED.
		finish();
	}
}
