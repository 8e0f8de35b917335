package com.norlavex.android.system.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlavex.android.R;

/**
 *
 * Modal-Like Activity for Displaying Plain Text
 *
 */
public class ModalTextActivity extends Activity {

    //  Views
    private ScrollView panelContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_modal_text);

        if (!getIntent().hasExtra("display_text")) {
            finish();
        } else {
            //  Initiate Views
            panelContent = (ScrollView) findViewById(R.id.system_modal_text_panel);
            // Consuming clicks on the panel keeps taps inside it from reaching onTouchEvent, which
            // would close the activity.
            panelContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //  Make sure none of the touch passes through to outside of the modal panel
                }
            });

            //  Initiate Content and Content Text
            TextView content = (TextView) findViewById(R.id.system_modal_text_content);
            String text = getIntent().getStringExtra("display_text");
            content.setText(text);
        }
    }

    /**
     * The activity only receives touches that no view handled, meaning taps outside the panel. Any
     * such touch closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //  Finish Activity if Screen Touched
        finish();
        return true;
    }
}
