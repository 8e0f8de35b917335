/*
 * Collects a trip request: the launching Intent supplies parallel arrays of picked spot and
 * location ids plus a day count and departure date, and the screen adds a name, party size,
 * remarks and six optional services. Each service has a check button that flips a boolean flag and
 * shows or hides its panel. submitForm later reads those same flags to decide which descriptions
 * to send. Submitting validates the name and party size, builds a JSON body and posts it through
 * HttpPostRequest. The reply arrives in onTaskCompleted, which on success returns RESULT_OK to the
 * caller and closes the screen.
 */
package com.norlavex.android.talkie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class TalkieFormActivity extends Activity implements Network.AsyncNetworkTaskInterface {

    /**
     * Filled only by prepopulatePicked from Intent extras. submitForm reads the upper and lower
     * location arrays by the same index, bounded by the upper array's length.
     */
    private int[] pickedSpotIDs;
    private int[] pickedLocUpperIDs;
    private int[] pickedLocLowerIDs;
    /**
     * Read with getStringExtra and not covered by the presence check, so these stay null when the
     * caller omits them. They are posted unchanged as departure and num_days.
     */
    private String preDays;
    private String preDate;

    ImageButton btnReturn;
    Button btnSubmit;

    /**
     * Toggled only by btnCheckHotel. When false, submitForm sends an empty desc_hotel whatever
     * star label is showing.
     */
    private boolean checkHotel = false;
    private LinearLayout panelHotel;
    private ImageButton btnCheckHotel;
    private TextView tvHotelStar;
    /**
     * Slot i holds the view whose id name is talkie_form_hotel_star followed by i+1, so slot 0 is
     * star1 and slot 4 is star5.
     */
    private ImageButton[] btnHotelStars = new ImageButton[5];

    private boolean checkCar = false;
    private LinearLayout panelCar;
    private ImageButton btnCheckCar;
    private TextView tvCarType;
    /**
     * Slot i holds talkie_form_car_type followed by i+1, the same lookup scheme as the hotel stars
     * but with four entries.
     */
    private ImageButton[] btnCarTypes = new ImageButton[4];

    private boolean checkGuider = false;
    private LinearLayout panelGuider;
    private ImageButton btnCheckGuider;
    private EditText etGuider;

    private boolean checkMeal = false;
    private LinearLayout panelMeal;
    private ImageButton btnCheckMeal;
    private EditText etMeal;

    private boolean checkTicket = false;
    private LinearLayout panelTicket;
    private ImageButton btnCheckTicket;
    private EditText etTicket;

    private boolean checkShopping = false;
    private LinearLayout panelShopping;
    private ImageButton btnCheckShopping;
    private EditText etShopping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_talkie_form);
        // Views are wired before the extras are read. A launch without the id arrays still
        // inflates and wires the layout before finishing.
        initiateViewComponents();
        prepopulatePicked();
    }

    private void prepopulatePicked() {
        // Only the three id-array extras are required; request_days and request_date are optional
        // here.
        if(!getIntent().hasExtra("picked_spot_ids") ||
                !getIntent().hasExtra("picked_loc_uppers") || !getIntent().hasExtra("picked_loc_lowers")) {
            // finish() only schedules the close. onCreate still returns normally, and the picked
            // arrays stay null.
            this.finish();
        } else {
            pickedSpotIDs = this.getIntent().getIntArrayExtra("picked_spot_ids");
            pickedLocUpperIDs = this.getIntent().getIntArrayExtra("picked_loc_uppers");
            pickedLocLowerIDs = this.getIntent().getIntArrayExtra("picked_loc_lowers");
            preDays = this.getIntent().getStringExtra("request_days");
            preDate = this.getIntent().getStringExtra("request_date");
        }
    }

    private void initiateViewComponents() {
        //btnReturn
        btnReturn = (ImageButton) findViewById(R.id.talkie_form_return);
        // Leaves without calling setResult, so the caller sees Android's default cancelled result.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initiateHotelPanel();
        initiateCarPanel();
        initiateGuiderPanel();
        initiateMealPanel();
        initiateTicketPanel();
        initiateShoppingPanel();

        //btnSubmit
        btnSubmit = (Button) findViewById(R.id.talkie_form_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before validation and the network request begin.
                Tool.closeSoftKeyboard(TalkieFormActivity.this, v);
                submitForm();
            }
        });
    }

    private void initiateHotelPanel() {
        //panelHotel
        panelHotel = (LinearLayout) findViewById(R.id.talkie_form_hotel_panel);

        //btnCheckHotel
        btnCheckHotel = (ImageButton) findViewById(R.id.talkie_form_hotel_check);
        // The same toggle pattern repeats for all six services: flip the flag, swap the check
        // icon, set panel visibility, then fade the panel in or out over 400 ms.
        btnCheckHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkHotel = !checkHotel;
                btnCheckHotel.setImageResource(checkHotel ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelHotel.setVisibility(!checkHotel ? View.GONE : View.VISIBLE);
                YoYo.with(checkHotel ? Techniques.FadeIn : Techniques.FadeOut)
                        .duration(400).playOn(panelHotel);
            }
        });

        //tvHotelStar
        tvHotelStar = (TextView) findViewById(R.id.talkie_form_hotel_star);

        //btnHotelStars
        int temp;
        // Resolves ids by name at runtime, so the layout must define talkie_form_hotel_star1
        // through talkie_form_hotel_star5. For example, i = 2 looks up talkie_form_hotel_star3.
        // Each button gets its own HotelClickListener, and all of them write the same shared array
        // and label.
        for(int i = 0; i < 5; i++) {
            temp = getResources().getIdentifier("talkie_form_hotel_star" + (i+1), "id", getPackageName());
            btnHotelStars[i] = (ImageButton) findViewById(temp);
            btnHotelStars[i].setOnClickListener(new HotelClickListener());
        }
    }

    private void initiateCarPanel() {
        //panelCar
        panelCar = (LinearLayout) findViewById(R.id.talkie_form_car_panel);

        //btnCheckCar
        btnCheckCar = (ImageButton) findViewById(R.id.talkie_form_car_check);
        btnCheckCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCar = !checkCar;
                btnCheckCar.setImageResource(checkCar ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelCar.setVisibility(!checkCar ? View.GONE : View.VISIBLE);
                YoYo.with(checkCar ? Techniques.FadeIn : Techniques.FadeOut)
                        .duration(400).playOn(panelCar);
            }
        });

        //tvCarType
        tvCarType = (TextView) findViewById(R.id.talkie_form_car_type);

        //btnCarTypes
        int temp;
        // Same runtime lookup for talkie_form_car_type1 through talkie_form_car_type4, each bound
        // to its own CarClickListener.
        for(int i = 0; i < 4; i++) {
            temp = getResources().getIdentifier("talkie_form_car_type" + (i+1), "id", getPackageName());
            btnCarTypes[i] = (ImageButton) findViewById(temp);
            btnCarTypes[i].setOnClickListener(new CarClickListener());
        }
    }

    /**
     * etGuider's text reaches the request only while checkGuider is true. Text typed before
     * unchecking stays in the field but is not sent.
     */
    private void initiateGuiderPanel() {
        //etGuider
        etGuider = (EditText) findViewById(R.id.talkie_form_guider);

        //panelGuider
        panelGuider = (LinearLayout) findViewById(R.id.talkie_form_guider_panel);

        //btnCheckGuider
        btnCheckGuider = (ImageButton) findViewById(R.id.talkie_form_guider_check);
        btnCheckGuider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkGuider = !checkGuider;
                btnCheckGuider.setImageResource(checkGuider ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelGuider.setVisibility(!checkGuider ? View.GONE : View.VISIBLE);
                YoYo.with(checkGuider ? Techniques.FadeIn : Techniques.FadeOut)
                        .duration(400).playOn(panelGuider);
            }
        });
    }

    /**
     * Meal panel, wired like the guider panel; etMeal is sent only while checkMeal is true.
     */
    private void initiateMealPanel() {
        //etMeal
        etMeal = (EditText) findViewById(R.id.talkie_form_meal);

        //panelMeal
        panelMeal = (LinearLayout) findViewById(R.id.talkie_form_meal_panel);

        //btnCheckMeal
        btnCheckMeal = (ImageButton) findViewById(R.id.talkie_form_meal_check);
        btnCheckMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMeal = !checkMeal;
                btnCheckMeal.setImageResource(checkMeal ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelMeal.setVisibility(!checkMeal ? View.GONE : View.VISIBLE);
                YoYo.with(checkMeal ? Techniques.FadeIn : Techniques.FadeOut)
                        .duration(400).playOn(panelMeal);
            }
        });
    }

    /**
     * Ticket panel, wired the same way; etTicket is sent only while checkTicket is true.
     */
    private void initiateTicketPanel() {
        //etTicket
        etTicket = (EditText) findViewById(R.id.talkie_form_ticket);

        //panelTicket
        panelTicket = (LinearLayout) findViewById(R.id.talkie_form_ticket_panel);

        //btnCheckTicket
        btnCheckTicket = (ImageButton) findViewById(R.id.talkie_form_ticket_check);
        btnCheckTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTicket = !checkTicket;
                btnCheckTicket.setImageResource(checkTicket ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelTicket.setVisibility(!checkTicket ? View.GONE : View.VISIBLE);
                YoYo.with(checkTicket ? Techniques.FadeIn : Techniques.FadeOut)
                        .duration(400).playOn(panelTicket);
            }
        });
    }

    /**
     * Shopping panel, wired the same way; etShopping is sent only while checkShopping is true.
     */
    private void initiateShoppingPanel() {
        //etShopping
        etShopping = (EditText) findViewById(R.id.talkie_form_shopping);

        //panelShopping
        panelShopping = (LinearLayout) findViewById(R.id.talkie_form_shopping_panel);

        //btnCheckShopping
        btnCheckShopping = (ImageButton) findViewById(R.id.talkie_form_shopping_check);
        btnCheckShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkShopping = !checkShopping;
                btnCheckShopping.setImageResource(checkShopping ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelShopping.setVisibility(!checkShopping ? View.GONE : View.VISIBLE);
                YoYo.with(checkShopping ? Techniques.FadeIn : Techniques.FadeOut)
                        .duration(400).playOn(panelShopping);
            }
        });
    }

    /**
     * Draws a rating as a run of filled stars starting from the first and updates the label. The
     * chosen level is not stored anywhere else; submitForm sends the label text instead.
     */
    private class HotelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.talkie_form_hotel_star1:
                    // Clears all five stars, then fills only slot 0, so one star is shown.
                    for(int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star_u);
                    }
                    btnHotelStars[0].setImageResource(R.mipmap.icon_hotel_star);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) +
                            getString(R.string.talkie_form_hotel_star1));
                    break;
                case R.id.talkie_form_hotel_star2:
                    for(int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star_u);
                    }
                    btnHotelStars[0].setImageResource(R.mipmap.icon_hotel_star);
                    btnHotelStars[1].setImageResource(R.mipmap.icon_hotel_star);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) +
                            getString(R.string.talkie_form_hotel_star2));
                    break;
                // Fills all five stars, then clears slots 3 and 4, leaving slots 0 to 2 filled.
                // The result matches the clear-then-fill approach used for levels 1 and 2.
                case R.id.talkie_form_hotel_star3:
                    for(int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star);
                    }
                    btnHotelStars[3].setImageResource(R.mipmap.icon_hotel_star_u);
                    btnHotelStars[4].setImageResource(R.mipmap.icon_hotel_star_u);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) +
                            getString(R.string.talkie_form_hotel_star3));
                    break;
                case R.id.talkie_form_hotel_star4:
                    for(int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star);
                    }
                    // Clearing only slot 4 leaves four filled stars.
                    btnHotelStars[4].setImageResource(R.mipmap.icon_hotel_star_u);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) +
                            getString(R.string.talkie_form_hotel_star4));
                    break;
                case R.id.talkie_form_hotel_star5:
                    for(int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star);
                    }
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) +
                            getString(R.string.talkie_form_hotel_star5));
                    break;
                // Any view without one of the five star ids changes nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Single choice among four car types. Every button is first reset to its unselected icon,
     * found by name; for example, i = 1 builds icon_car_type2_u. Then only the tapped button gets
     * its selected icon.
     */
    private class CarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.talkie_form_car_type1:
                    for(int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().
                                getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    // Must follow the reset loop, or the loop would overwrite the selected icon.
                    btnCarTypes[0].setImageResource(R.mipmap.icon_car_type1);
                    tvCarType.setText(getString(R.string.talkie_form_car_type) +
                            getString(R.string.talkie_form_car_type1));
                    break;
                case R.id.talkie_form_car_type2:
                    for(int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().
                                getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    btnCarTypes[1].setImageResource(R.mipmap.icon_car_type2);
                    tvCarType.setText(getString(R.string.talkie_form_car_type) +
                            getString(R.string.talkie_form_car_type2));
                    break;
                case R.id.talkie_form_car_type3:
                    for(int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().
                                getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    btnCarTypes[2].setImageResource(R.mipmap.icon_car_type3);
                    tvCarType.setText(getString(R.string.talkie_form_car_type) +
                            getString(R.string.talkie_form_car_type3));
                    break;
                case R.id.talkie_form_car_type4:
                    for(int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().
                                getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    btnCarTypes[3].setImageResource(R.mipmap.icon_car_type4);
                    // The label becomes the car-type prefix string plus the chosen type's string,
                    // and desc_car sends that combined text.
                    tvCarType.setText(getString(R.string.talkie_form_car_type) +
                            getString(R.string.talkie_form_car_type4));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs prepopulatePicked to have filled the id arrays. After an early finish() they are null,
     * and the loops below would fail if this were reached.
     */
    private void submitForm() {
        //extract picked ids
        JSONArray locs = new JSONArray();
        for(int i = 0; i < pickedLocUpperIDs.length; i++) {
            // Joins each location pair with a dash; for example, upper 12 and lower 5 become
            // "12-5".
            locs.put(pickedLocUpperIDs[i] + "-" + pickedLocLowerIDs[i]);
        }
        JSONArray spots = new JSONArray();
        // Spot ids are sent as plain numbers, not as strings.
        for(int i = 0; i < pickedSpotIDs.length; i++) {
            spots.put(pickedSpotIDs[i]);
        }

        //check name, num people
        TextView tvName = (TextView) findViewById(R.id.talkie_form_name);
        String name = tvName.getText().toString();
        TextView tvNumPeople = (TextView) findViewById(R.id.talkie_form_num_ppl);
        String numPeople = tvNumPeople.getText().toString();
        // Only empty input is rejected, so a name of spaces passes. Each failure shows a short
        // toast and returns before any request is built.
        if(name.length() == 0) {
            String message = getString(R.string.talkie_form_name_must);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            return;
        }
        // The party size is sent as the raw text from the field, without being parsed as a number.
        if(numPeople.length() == 0) {
            String message = getString(R.string.talkie_form_num_ppl_must);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
            return;
        }

        //get remarks
        TextView tvRemarks = (TextView) findViewById(R.id.talkie_form_remarks);
        // Remarks are optional and are sent even when empty.
        String remarks = tvRemarks.getText().toString();

        String url = getString(R.string.sys_api_root) + getString(R.string.api_talkie_form_submit);
        JSONObject postData = new JSONObject();
        // The "cat" value is always "request" on this screen.
        postData.put("cat", "request");
        postData.put("locations", locs);
        postData.put("spots", spots);
        postData.put("departure", preDate);
        postData.put("num_days", preDays);
        postData.put("name", name);
        postData.put("num_people", numPeople);

        // Every service sends its flag plus a description. The description is an empty string
        // whenever the flag is false, so the server always receives all twelve keys.
        postData.put("check_hotel", checkHotel);
        // If no star was tapped, this sends whatever text the layout gave tvHotelStar at start.
        postData.put("desc_hotel", checkHotel ? tvHotelStar.getText().toString() : "");
        postData.put("check_car", checkCar);
        postData.put("desc_car", checkCar ? tvCarType.getText().toString() : "");
        postData.put("check_guider", checkGuider);
        postData.put("desc_guider", checkGuider ? etGuider.getText().toString() : "");
        postData.put("check_meal", checkMeal);
        postData.put("desc_meal", checkMeal ? etMeal.getText().toString() : "");
        postData.put("check_ticket", checkTicket);
        postData.put("desc_ticket", checkTicket ? etTicket.getText().toString() : "");
        postData.put("check_shopping", checkShopping);
        postData.put("desc_shopping", checkShopping ? etShopping.getText().toString() : "");

        postData.put("remarks", remarks);
        // The tag "submitForm" is what onTaskCompleted compares against. Passing this as the
        // listener routes the reply back to this activity.
        HttpPostRequest request = new HttpPostRequest(this, "submitForm",
                true, this, url, postData, getString(R.string.msg_request));
        request.execute();
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        // The "error" key is checked first: when present, its "msg" text is shown and the tag is
        // not looked at.
        if(json.containsKey("error")) {
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            if(identify.equals("submitForm")) {
                // Success means msgCode is present and its string form is exactly "0". Any other
                // code, or none, shows nothing and leaves the form open for another try.
                if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0")) {
                    String message = getString(R.string.talkie_msg_success);
                    MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_LONG);
                    Intent intent = new Intent();
                    // The empty Intent carries no data; RESULT_OK alone tells the caller the
                    // request was accepted.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
}
