/*
 * Lists saved tourists in one of two modes chosen from the launching intent: the account's saved
 * list, or the tourists attached to an order code, which can be uploaded to the server. The list
 * comes from a TouristDbHandler scoped to the signed-in user id. Each change (add or edit in
 * TouristEditActivity, picking in TouristPickActivity, or removing a row) is written to the
 * database first, then shown by reloading through loadTouristFromDB. The upload posts the order's
 * list and, when the reply's msgCode is 0, closes the screen with RESULT_OK.
 */
package com.norlavex.android.tourist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.system.database.TouristDbHandler;
import com.norlavex.android.system.library.view.CustomTextViewType1;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.TouristBasicObject;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TouristActivity extends Activity implements Network.AsyncNetworkTaskInterface {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell add, edit and
     * pick results apart.
     */
    public static final int CONTRACT_TOURIST_ADD = 1001;
    public static final int CONTRACT_TOURIST_EDIT = 1002;
    public static final int CONTRACT_TOURIST_PICK = 1003;

    /**
     * Mode values shared with TouristEditActivity, which reads the same intent extras to choose
     * its own mode.
     */
    public static final int TOURIST_MODE_ACCOUNT = 1; //加营员信息
    public static final int TOURIST_MODE_ORDER = 2; //新増/集结营员信息
    public static final int TOURIST_MODE_EDIT = 3; //编辑营员信息

    private ImageButton btnReturn, btnAdd;
    private FrameLayout btnPick;
    private LinearLayout layoutOrderUpload;
    private Button btnOrderUpload;
    private ListView lvContractTourist;
    private CustomTextViewType1 tvEmptyHint;

    private TouristListAdapter lvTouristAdapater;

    /**
     * Signed-in user id read in onCreate; each TouristDbHandler here is built with it.
     */
    private int selfID = -1;

    private int mode = TOURIST_MODE_ACCOUNT;
    /**
     * In order mode this is the order code from the intent, which is passed on to the add, pick
     * and upload calls.
     */
    private String modeTarget = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //被呼叫来新増/集结营员信息
        if (getIntent().hasExtra("order_code")) {
            // order_code is checked before account, so an intent carrying both extras opens in
            // order mode; with neither extra, mode keeps its account default.
            mode = TOURIST_MODE_ORDER;
            modeTarget = getIntent().getStringExtra("order_code");
        }
        else if (getIntent().hasExtra("account")) {
            mode = TOURIST_MODE_ACCOUNT;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tourist);

        String tempID = getSharedPreferences("tt_account", Context.MODE_PRIVATE).getString("tt_account_userid", "-1");
        // An empty stored id becomes -1 before parsing, so parseInt never sees a zero-length
        // string; a stored "57" parses to 57.
        tempID = (tempID.length() > 0) ? tempID : "-1";
        selfID = Integer.parseInt(tempID);

        initiateViewComponents();
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.tourist_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnAdd = (ImageButton) findViewById(R.id.tourist_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TouristActivity.this, TouristEditActivity.class);
                if (mode == TOURIST_MODE_ORDER) {
                    intent.putExtra("order_code", modeTarget);
                }
                else if (mode == TOURIST_MODE_ACCOUNT) {
                    // The edit screen checks only whether the account extra exists, so passing
                    // modeTarget, which order mode alone sets, still selects account mode there.
                    intent.putExtra("account", modeTarget);
                }
                startActivityForResult(intent, CONTRACT_TOURIST_ADD);
            }
        });

        tvEmptyHint = (CustomTextViewType1) findViewById(R.id.tourist_empty_hint);

        btnPick = (FrameLayout) findViewById(R.id.tourist_pick);
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TouristActivity.this, TouristPickActivity.class);
                startActivityForResult(intent, CONTRACT_TOURIST_PICK);
            }
        });

        layoutOrderUpload = (LinearLayout) findViewById(R.id.tourist_order_upload_panel);
        btnOrderUpload = (Button) findViewById(R.id.tourist_order_upload);
        btnOrderUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTourists();
            }
        });

        lvContractTourist = (ListView) findViewById(R.id.tourist_list);
        lvTouristAdapater = new TouristListAdapter(this, selfID);
        lvContractTourist.setAdapter(lvTouristAdapater);
        lvContractTourist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Whether each row's action bar is open is kept in the adapter by position; a tap
                // slides the bar out or in and flips that flag to match.
                LinearLayout actionBars = (LinearLayout) view.findViewById(R.id.contract_tourist_actions);

                //已经显示
                if (lvTouristAdapater.getOnEdit(position)) {
                    YoYo.with(Techniques.SlideOutRight).duration(300).playOn(actionBars);
                    lvTouristAdapater.setOnEdit(position, false);
                }
                else {
                    actionBars.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInRight).duration(300).playOn(actionBars);
                    lvTouristAdapater.setOnEdit(position, true);
                }
            }
        });

        // Visibility is set before the first load, because loadTouristFromDB then adjusts the
        // upload button inside the panel shown here.
        displayForOrder();

        loadTouristFromDB();
    }

    private void displayForOrder() {
        if (mode == TOURIST_MODE_ORDER) {
            TouristDbHandler db = new TouristDbHandler(selfID);

            // The pick button appears only when checkTouristByAccount reports at least one saved
            // tourist to choose from.
            btnPick.setVisibility((db.checkTouristByAccount(this) > 0) ? View.VISIBLE : View.GONE);

            layoutOrderUpload.setVisibility(View.VISIBLE);
        }
        else {
            if (mode == TOURIST_MODE_ACCOUNT) {
                btnPick.setVisibility(View.GONE);
            }
        }
    }

    private void loadTouristFromDB() {
        TouristDbHandler db = new TouristDbHandler(selfID);

        if (mode == TOURIST_MODE_ORDER) {
            // In order mode the empty hint stays hidden and the upload button shows only when the
            // order has at least one tourist, so an empty order cannot be uploaded from here.
            lvTouristAdapater.update(db.loadTouristListByOrder(this, modeTarget));

            tvEmptyHint.setVisibility(View.GONE);
            btnOrderUpload.setVisibility((lvTouristAdapater.getCount() > 0) ? View.VISIBLE : View.GONE);
        }
        else {
            if (mode == TOURIST_MODE_ACCOUNT) {
                lvTouristAdapater.update(db.loadTouristListByAccount(this));
                // In account mode the hint replaces the list when it is empty.
                tvEmptyHint.setVisibility((lvTouristAdapater.getCount() == 0) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Sends only tourist_id, which puts TouristEditActivity in edit mode; a RESULT_OK reply
     * reloads the list.
     */
    public void touristEdit(int touristID)
    {
        Intent intent = new Intent(this, TouristEditActivity.class);
        intent.putExtra("tourist_id", touristID);
        startActivityForResult(intent, CONTRACT_TOURIST_EDIT);
    }

    /**
     * No row is deleted: in order mode only the tourist's link to this order is removed, while in
     * account mode favored is set to 0 and the tourist is saved back. The list is then reloaded.
     */
    public void touristDelete(TouristBasicObject tourist)
    {
        TouristDbHandler db = new TouristDbHandler(selfID);

        if (mode == TOURIST_MODE_ORDER) {
            db.removeTouristOrderMatch(this, tourist.id, modeTarget);
            loadTouristFromDB();
        }
        else {
            if (mode == TOURIST_MODE_ACCOUNT) {
                tourist.favored = 0;
                db.updateTourist(this, tourist);
                loadTouristFromDB();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == CONTRACT_TOURIST_ADD) || (requestCode == CONTRACT_TOURIST_EDIT)) {
            if (resultCode == RESULT_OK) {
                // displayForOrder runs again because a newly saved tourist can change the count
                // that decides whether the pick button shows.
                displayForOrder();
                loadTouristFromDB();
            }
        }

        if (requestCode == CONTRACT_TOURIST_PICK) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Each picked id is linked to this order, then the list is reloaded once.
                    int[] picked = data.getIntArrayExtra("picked_tourists");

                    TouristDbHandler db = new TouristDbHandler(selfID);
                    for (int i=0; i < picked.length; i++) {
                        db.matchTouristOrder(this, picked[i], modeTarget);
                    }

                    loadTouristFromDB();
                }
            }
        }
    }

    /**
     * Sends every tourist currently in the adapter, so in order mode the order's whole list. Field
     * names are mapped, e.g. surname goes out as lastname and idpic as id_img_key. The reply
     * arrives in onTaskCompleted under the identifier uploadTourists.
     */
    private void uploadTourists() {
        JSONArray tourists = new JSONArray();
        for (int i=0; i < lvTouristAdapater.getCount(); i++) {
            TouristBasicObject tourist = lvTouristAdapater.getItem(i);

            JSONObject single = new JSONObject();
            single.put("firstname", tourist.firstname);
            single.put("lastname", tourist.surname);
            single.put("gender", tourist.gender);
            single.put("id_type", tourist.idtype);
            single.put("id_no", tourist.idno);
            single.put("id_img_key", tourist.idpic);
            single.put("dob", tourist.birthday);
            single.put("contact", tourist.contact);

            tourists.add(single);
        }

        //Send request
        String url = getString(R.string.sys_api_root) + getString(R.string.api_order_traveller);

        JSONObject postData = new JSONObject();
        postData.put("code", modeTarget);
        postData.put("travelers", tourists);

        HttpPostRequest request = new HttpPostRequest(this, "uploadTourists", true, this, url, postData, getString(R.string.msg_request));
        request.execute();
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        // A reply with an error key shows its msg text and leaves the screen open; a successful
        // reply closes the screen only when msgCode is 0.
        if (json.containsKey("error")) {
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
        }
        else {
            if (identify.equals("uploadTourists")) {
                if (json.containsKey("msgCode")) {
                    if (json.get("msgCode").toString().equals("0")) {
                        String message = getString(R.string.tourist_upload_success);
                        MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);

                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }
}
