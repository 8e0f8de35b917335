/*
 * Shows the "display_text" extra in a scrolling panel laid over the screen and closes on any touch
 * that reaches the activity.
 */
package com.norlavex.android.system.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlavex.android.R;

public class ModalTextActivity extends Activity {
	private ScrollView panelContent;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_modal_text);
		
		// Without the text extra, the activity closes straight away.
		if (!getIntent().hasExtra("display_text")) {
			finish();
		} else {
			panelContent = (ScrollView) findViewById(R.id.system_modal_text_panel);
			// consumes clicks on the panel so only touches outside close the activity
			panelContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			
			TextView content = (TextView) findViewById(R.id.system_modal_text_content);
			String text = getIntent().getStringExtra("display_text");
			content.setText(text);
		}
	}
	
	/**
	 * Only touches that no child view consumed reach here, so a touch outside the panel closes the
	 * activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

}
