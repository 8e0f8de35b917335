/*
 * Manages a tourist list in one of two modes chosen from the launch intent. With an "order_code"
 * extra it works on the tourists matched to that order: the user can pick from saved tourists and
 * upload the list. Otherwise it shows the account's saved tourists. Add, edit and pick screens are
 * started for a result, and each return reloads the list through TouristDbHandler, keyed by the
 * account id. Upload posts every listed tourist under "travelers" together with the order code; on
 * success it toasts, returns RESULT_OK with the launching intent and finishes.
 */
package com.norlavex.android.sub.tourist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.TouristDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.library.view.CustomTextViewType1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TouristActivity extends Activity implements JHttpRequestInterface{
    /**
     * Request codes passed to startActivityForResult and told apart again in onActivityResult.
     */
    public static final int CONTRACT_TOURIST_ADD = 1001;
    public static final int CONTRACT_TOURIST_EDIT = 1002;
    public static final int CONTRACT_TOURIST_PICK = 1003;

    public static final int TOURIST_MODE_ACCOUNT = 1;
    public static final int TOURIST_MODE_ORDER = 2;
    public static final int TOURIST_MODE_EDIT = 3;
    /**
     * "order_code" is checked first, so it wins if both extras are present; with neither extra the
     * default account mode stays.
     */
    private int mode = TOURIST_MODE_ACCOUNT; //1 = from account, 2 = from order
    /**
     * Holds the order code in order mode; it is never assigned in account mode.
     */
    private String modeTarget = "";
    private ImageButton btnReturn, btnAdd;
    private FrameLayout btnPick;
    private CustomTextViewType1 tvEmptyHint;
    private LinearLayout layoutOrderUpload;
    private Button btnOrderUpload;
    private ListView lvContractTourist;
    private TouristListAdapter lvTouristAdapter;
    private TTAccount account;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().hasExtra("order_code")){
            mode = TOURIST_MODE_ORDER;
            modeTarget = getIntent().getStringExtra("order_code");
        }else if(getIntent().hasExtra("account")){
            mode = TOURIST_MODE_ACCOUNT;
        }
        // Must be set before initiateViewComponents, because displayForOrder and loadTouristFromDB
        // both build TouristDbHandler from account.getID().
        account = TTAccount.getInstance(this);

        setContentView(R.layout.activity_tourist);
        initiateViewComponents();
    }

    private void initiateViewComponents(){
        btnReturn = (ImageButton) findViewById(R.id.tourist_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnAdd = (ImageButton) findViewById(R.id.tourist_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TouristActivity.this, TouristEditActivity.class);
                // Forwards the current mode's extra so the edit screen knows whether the new
                // tourist belongs to an order or to the account.
                if(mode == TOURIST_MODE_ORDER){
                    intent.putExtra("order_code", modeTarget);
                }else if(mode == TOURIST_MODE_ACCOUNT){
                    intent.putExtra("account", modeTarget);
                }
                startActivityForResult(intent, CONTRACT_TOURIST_ADD);
            }
        });
        tvEmptyHint = (CustomTextViewType1) findViewById(R.id.tourist_empty_hint);
        btnPick = (FrameLayout) findViewById(R.id.tourist_pick);
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        lvTouristAdapter = new TouristListAdapter(TouristActivity.this);
        lvContractTourist.setAdapter(lvTouristAdapter);
        // A row tap toggles that row's action bar, and the adapter's edit flag remembers whether
        // it is open. The bar is made visible before sliding in, so it also shows from a hidden
        // state.
        lvContractTourist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout actionBars = (LinearLayout) view.findViewById(R.id.contract_tourist_actions);
                if(lvTouristAdapter.getOnEdit(position)){ //toggle the row's action bar
                    YoYo.with(Techniques.SlideOutRight).duration(300).playOn(actionBars);
                    lvTouristAdapter.setOnEdit(position, false);
                }else{
                    actionBars.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.SlideInRight).duration(300).playOn(actionBars);
                    lvTouristAdapter.setOnEdit(position, true);
                }
            }
        });
        // Runs before the load so the pick button and upload panel reflect the mode before the
        // list fills.
        displayForOrder();
        loadTouristFromDB();
    }

    private void displayForOrder(){
        if(mode == TOURIST_MODE_ORDER){
            TouristDbHandler touristDbHandler = new TouristDbHandler(account.getID());
            // Picking is offered only when the account already has saved tourists, meaning the
            // check returns a count above zero.
            btnPick.setVisibility(touristDbHandler.checkTouristByAccount(this) > 0 ? View.VISIBLE : View.GONE);
            layoutOrderUpload.setVisibility(View.VISIBLE);
        }else if(mode == TOURIST_MODE_ACCOUNT){
            btnPick.setVisibility(View.GONE);
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Edit tourist
     * ------------------------------------------------------------------------------------------- */

    private void loadTouristFromDB(){
        TouristDbHandler dbHandler = new TouristDbHandler(account.getID());
        if(mode == TOURIST_MODE_ORDER) {
            lvTouristAdapter.update(dbHandler.loadTouristListByOrder(this, modeTarget));
            tvEmptyHint.setVisibility(View.GONE);
            // In order mode the empty hint stays hidden, and the upload button appears only when
            // at least one tourist is matched to the order.
            btnOrderUpload.setVisibility(lvTouristAdapter.getCount()>0?View.VISIBLE:View.GONE);
        }else if(mode == TOURIST_MODE_ACCOUNT) {
            lvTouristAdapter.update(dbHandler.loadTouristListByAccount(this));
            tvEmptyHint.setVisibility(lvTouristAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The result returns as CONTRACT_TOURIST_EDIT, which reloads the list like an add does.
     */
    public void touristEdit(int touristID){
        Intent intent = new Intent(this, TouristEditActivity.class);
        intent.putExtra("tourist_id", touristID);
        startActivityForResult(intent, CONTRACT_TOURIST_EDIT);
    }

    /**
     * In order mode only the tourist's link to this order is removed. In account mode the record
     * stays in the database with favored set to 0, and the reload then leaves it out of the
     * account list.
     */
    public void touristDelete(TouristEntity tourist){ //if in order mode, just delete match
        TouristDbHandler dbHandler = new TouristDbHandler(account.getID());
        if(mode == TOURIST_MODE_ORDER) {
            dbHandler.removeTouristOrderMatch(this, tourist.id, modeTarget);
            loadTouristFromDB();
        }else if(mode == TOURIST_MODE_ACCOUNT) {
            tourist.favored = 0;
            dbHandler.updateTourist(this, tourist);
            loadTouristFromDB();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == CONTRACT_TOURIST_ADD || requestCode == CONTRACT_TOURIST_EDIT){
            if(resultCode == RESULT_OK){
                displayForOrder();
                loadTouristFromDB();
                // An "action" of "next" opens a fresh add screen straight away with the same mode
                // extra, so several tourists can be entered in a row.
                if(data.hasExtra("action")){
                    if(data.getStringExtra("action").equals("next")){ //go to next directly
                        Intent intent = new Intent(TouristActivity.this, TouristEditActivity.class);
                        if(mode == TOURIST_MODE_ORDER){
                            intent.putExtra("order_code", modeTarget);
                        }else if(mode == TOURIST_MODE_ACCOUNT){
                            intent.putExtra("account", modeTarget);
                        }
                        startActivityForResult(intent, CONTRACT_TOURIST_ADD);
                    }
                }
            }
        }
        if(requestCode == CONTRACT_TOURIST_PICK){
            if(resultCode == RESULT_OK && data != null){
                // Each picked tourist id is matched to the current order code, and one reload then
                // shows them all.
                int[] picked = data.getIntArrayExtra("picked_tourists");
                TouristDbHandler dbHandler = new TouristDbHandler(account.getID());
                for(int i=0; i<picked.length; i++){
                    dbHandler.matchTouristOrder(this, picked[i], modeTarget);
                }
                loadTouristFromDB();
            }
        }
    }

    private void uploadTourists(){
        //travelers:[{"firstname":"Jane","lastname":"Doe","gender":"F","id_type":"1","id_no":"X00000","id_img_key":"PIC_ID","dob":"1970-01-01","contact":"00000000000"}]
        List<Map<String, String>> tourists = new ArrayList<>();
        // Reads from the adapter, so the upload sends exactly what is listed; surname is sent
        // under the "lastname" key.
        for(int i=0; i<lvTouristAdapter.getCount(); i++){
            TouristEntity tourist = lvTouristAdapter.getItem(i);
            Map<String, String> single = new HashMap<>();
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
        // The request body pairs the order code with the traveler list and is tagged
        // "API_tourist_upload" for the success callback.
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", modeTarget);
        data.put("travelers", tourists);
        String url = HttpRequestHelper.genURL(this, R.string.api_order_traveller);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_tourist_upload", url, params, this.getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    //JHTTP callback method - success
    @Override
    public void onJHttpRequestSuccess(String tag, Object result) {
        switch (tag){
            case "API_tourist_upload":
                //callback return event
                String msg = this.getString(R.string.tourist_upload_success);
                JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
                // Returns the intent this screen was started with, so the caller gets its own
                // extras, such as order_code, back alongside RESULT_OK.
                Intent intent = this.getIntent();
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                break;
        }
    }

    //JHTTP callback method - fail
    @Override
    public void onJHttpRequestFailed(String tag, int status) {
        // As in other screens, an empty translation means no toast is shown.
        String errorMsg = HttpRequestHelper.translateErrorCode(this, tag, status);
        if(errorMsg.length()>0)
            JToast.customize(this, errorMsg, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
