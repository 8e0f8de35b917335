/*
 * Acts as a small dialog in one of three modes chosen by the DIALOG_MODE extra: info text only, a
 * confirm with yes and no buttons, or a single text input with yes and no. onCreate finds the
 * views first and then fills them from the DIALOG_* extras, because filling uses the view fields.
 * A button press writes DIALOG_RESULT_BTN into the result through setResult, adds
 * DIALOG_RESULT_INPUT in input mode, and closes the activity. A missing or unknown mode closes the
 * activity straight away.
 */
package com.norlavex.android.system.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.tool.MyToast;

/**
 *
 * Dialog-Like Activity for Info, Confirm and Single Input
 *
 */
public class MyDialogActivity extends Activity implements View.OnClickListener {
    //  String
    private String TAG = "KK_Share";
    //  Dialog Mode
    public static final String DIALOG_MODE = "dialog_mode";
    /**
     * Values accepted for the DIALOG_MODE extra; any other value closes the activity.
     */
    public static final String DIALOG_MODE_INFO = "dialog_mode_info";
    public static final String DIALOG_MODE_CONFIRM = "dialog_mode_confirm";
    public static final String DIALOG_MODE_EDIT_SINGLE = "dialog_mode_input";
    //  Dialog Param
    public static final String DIALOG_TITLE = "dialog_title";
    public static final String DIALOG_DESC = "dialog_desc";
    public static final String DIALOG_INPUT = "dialog_input";
    public static final String DIALOG_INPUT_HINT = "dialog_input_hint";
    public static final String DIALOG_BTN_Y = "dialog_btn_y";
    public static final String DIALOG_BTN_N = "dialog_btn_n";
    //  Dialog Result Param
    public static final String DIALOG_RESULT_BTN = "dialog_result_btn";
    public static final String DIALOG_RESULT_BTN_Y = "dialog_result_btn_y";
    public static final String DIALOG_RESULT_BTN_N = "dialog_result_btn_n";
    public static final String DIALOG_RESULT_INPUT = "dialog_result_input";


    //  View Resource
    private LinearLayout panelContainer;
    private TextView tvTitle;
    private TextView tvDesc;
    private EditText etInput;
    private Button btnYes;
    private Button btnNo;
    //  Fields
    private String mode = DIALOG_MODE_INFO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.system_activity_dialog);

        initiateViewComponents();
        fillDataIntoViews();
    }

    private void initiateViewComponents() {
        /** Initiate Views */
        panelContainer = (LinearLayout) findViewById(R.id.system_dialog_container);
        // The container gets a listener so taps on the panel are consumed and handled as no-ops in
        // onClick.
        panelContainer.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.system_dialog_title);
        tvDesc = (TextView) findViewById(R.id.system_dialog_desc);
        etInput = (EditText) findViewById(R.id.system_dialog_input);
        btnYes = (Button) findViewById(R.id.system_dialog_btn_yes);
        btnYes.setOnClickListener(this);
        btnNo = (Button) findViewById(R.id.system_dialog_btn_no);
        btnNo.setOnClickListener(this);
    }

    private void fillDataIntoViews() {
        /** Fill Data into Views */
        //  Every Mode Needs to be Indicated
        if (!getIntent().hasExtra(DIALOG_MODE)) {
            // Without a mode nothing is filled in, and the else branch keeps the rest of setup
            // from running.
            finish();
        } else {
            mode = getIntent().getStringExtra(DIALOG_MODE);

            if (getIntent().hasExtra(DIALOG_TITLE)) {
                tvTitle.setText(getIntent().getStringExtra(DIALOG_TITLE));
            }
            if (getIntent().hasExtra(DIALOG_DESC)) {
                tvDesc.setText(getIntent().getStringExtra(DIALOG_DESC));
            }
            if (getIntent().hasExtra(DIALOG_INPUT)) {
                etInput.setText(getIntent().getStringExtra(DIALOG_INPUT));
            }
            if (getIntent().hasExtra(DIALOG_INPUT_HINT)) {
                etInput.setHint(getIntent().getStringExtra(DIALOG_INPUT_HINT));
            }
            if (getIntent().hasExtra(DIALOG_BTN_Y)) {
                btnYes.setText(getIntent().getStringExtra(DIALOG_BTN_Y));
            }
            if (getIntent().hasExtra(DIALOG_BTN_N)) {
                btnNo.setText(getIntent().getStringExtra(DIALOG_BTN_N));
            }

            /** Further Customization per Mode */
            switch (mode) {
                // Layout views start visible, and each mode hides what it does not use.
                case MyDialogActivity.DIALOG_MODE_INFO:
                    etInput.setVisibility(View.GONE);
                    btnYes.setVisibility(View.GONE);
                    btnNo.setVisibility(View.GONE);
                    break;
                case MyDialogActivity.DIALOG_MODE_CONFIRM:
                    etInput.setVisibility(View.GONE);
                    break;
                case MyDialogActivity.DIALOG_MODE_EDIT_SINGLE:
                    tvDesc.setVisibility(View.GONE);
                    break;
                default:
                    // An unknown mode string ends the activity, the same as a missing mode.
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The result is the launching intent itself, so the caller gets its own extras back along
        // with the result keys added below.
        Intent intent = getIntent();

        switch (view.getId()) {
            case R.id.system_dialog_container:
                //  Clicking the container itself should do nothing
                break;
            case R.id.system_dialog_btn_yes:
                intent.putExtra(DIALOG_RESULT_BTN, DIALOG_RESULT_BTN_Y);
                if (mode.equals(DIALOG_MODE_EDIT_SINGLE)) {
                    // Empty input shows a toast and breaks before setResult and finish, so the
                    // dialog stays open for another try. The button extra already put on the
                    // intent is returned only on a later successful press, which writes it again.
                    if (etInput.getText().length() == 0) {
                        MyToast.showToastMessage(this, getString(R.string.common_dialog_input_empty), Toast.LENGTH_SHORT);
                        break;
                    } else {
                        intent.putExtra(DIALOG_RESULT_INPUT, etInput.getText().toString());
                    }
                }
                // RESULT_OK is sent for both buttons; DIALOG_RESULT_BTN tells them apart.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.system_dialog_btn_no:
                intent.putExtra(DIALOG_RESULT_BTN, DIALOG_RESULT_BTN_N);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

}
