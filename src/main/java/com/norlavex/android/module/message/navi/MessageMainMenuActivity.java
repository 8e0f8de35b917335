/*
 * Shows a full-screen menu and reports the choice to the calling activity through a result Intent.
 * Search returns at once. Create and join first reveal their input field and return only once that
 * field holds text, otherwise staying open so the user can type. A touch that no button handles
 * closes the menu without setting a result.
 */
package com.norlavex.android.module.message.navi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norlavex.android.R;

/**
 * The main menu activity of the message fragment
 */
public class MessageMainMenuActivity extends Activity implements View.OnClickListener {
    /**
     * Values sent as the "menu_action" extra and matched by MessageMainActivity.onActivityResult.
     */
    public static final int MENU_SEARCH = 1;
    public static final int MENU_CREATE_CR = 2;
    public static final int MENU_JOIN_CR = 3;

    // menu button

    /** Search button located in the menu bar */
    private FrameLayout btnSearch;
    /** Create new button located in the menu bar */
    private FrameLayout btnCreateCR;
    /** Join button located in the menu bar */
    private FrameLayout btnJoinCR;

    private FrameLayout containerCreateCR, containerJoinCR;
    private EditText etCreateCR, etJoinCR;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_message_main_menu);

        // Stretching the window to the whole screen lets onTouchEvent catch taps anywhere outside
        // the buttons.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        btnSearch = (FrameLayout) findViewById(R.id.message_main_menu_search);
        btnCreateCR = (FrameLayout) findViewById(R.id.message_main_menu_create_cr);
        btnJoinCR = (FrameLayout) findViewById(R.id.message_main_menu_join_cr);
        containerCreateCR = (FrameLayout) findViewById(R.id.message_main_menu_create_cr_container);
        containerJoinCR = (FrameLayout) findViewById(R.id.message_main_menu_join_cr_container);
        etCreateCR = (EditText) findViewById(R.id.message_main_menu_create_cr_topic);
        etJoinCR = (EditText) findViewById(R.id.message_main_menu_join_cr_code);

        btnSearch.setOnClickListener(this);
        btnJoinCR.setOnClickListener(this);
        btnCreateCR.setOnClickListener(this);
    }

    /**
     * Closes the menu when a touch is not handled by its buttons
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onClick(View view ) {
        // Reuses the launching Intent to carry the result, so any extras it already held are
        // returned as well.
        Intent response = getIntent();

        switch ( view.getId() ) {
            case R.id.message_main_menu_search:
                response.putExtra("menu_action", MENU_SEARCH);
                setResult(RESULT_OK, response);
                break;
            case R.id.message_main_menu_create_cr:
                containerCreateCR.setVisibility(View.VISIBLE);
                containerJoinCR.setVisibility(View.GONE);
                // The first tap shows an empty field and returns without finishing; a later tap
                // with text sends the topic back.
                if ( etCreateCR.getText().toString().length() != 0 ) {
                    response.putExtra("menu_action", MENU_CREATE_CR);
                    response.putExtra("create_cr_topic", etCreateCR.getText().toString());
                    setResult(RESULT_OK, response);
                }else
                    return;
                break;
            case R.id.message_main_menu_join_cr:
                containerCreateCR.setVisibility(View.GONE);
                containerJoinCR.setVisibility(View.VISIBLE);
                // Same two-step flow as create: the code is returned only when the field is
                // non-empty.
                if ( etJoinCR.getText().toString().length() != 0 ) {
                    response.putExtra("menu_action", MENU_JOIN_CR);
                    response.putExtra("join_cr_code", etJoinCR.getText().toString());
                    setResult(RESULT_OK, response);
                }else
                    return;
                break;
            default:
                break;
        }
        // Reached after search, after a filled create or join, or for an unknown view, which
        // closes with no result set.
        finish();
    }
}
