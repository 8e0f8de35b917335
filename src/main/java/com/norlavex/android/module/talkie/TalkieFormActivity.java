/*
 * Collects a travel-request form for spots and locations chosen on an earlier screen and posts it
 * to the server. The picked IDs, day count and date arrive as intent extras in onCreate, and the
 * screen closes if the three ID arrays are missing. Six check buttons each flip a boolean and show
 * or hide their panel, and the hotel-star and car-type listeners write the chosen label into a
 * TextView. submitForm checks the name and head count, builds one map from the extras, those flags
 * and the texts, and sends it tagged "API_talkie_form". A successful reply returns RESULT_OK and
 * closes the screen.
 */
package com.norlavex.android.module.talkie;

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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkieFormActivity extends Activity implements JHttpRequestInterface {

    /**
     * Spot IDs from the launching intent; submitForm copies them one by one into the "spots" list.
     */
    private int pickedSpotIDs[];
    /**
     * Upper half of each picked location, paired by index with pickedLocLowerIDs; the lower array
     * must be at least as long as this one, because submitForm walks this array's length.
     */
    private int pickedLocUpperIDs[];
    private int pickedLocLowerIDs[];
    private String preDays;
    /**
     * Both strings are sent unchanged as "departure" and "num_days"; getStringExtra returns null
     * if the launching intent left them out.
     */
    private String preDate;

    private ImageButton btnReturn;

    /**
     * Each check flag starts false to match its unchecked icon, is flipped by its check button,
     * and decides in submitForm whether the matching desc_* field carries text or "".
     */
    private boolean checkHotel = false;
    private LinearLayout panelHotel;
    private ImageButton btnCheckHotel;
    private TextView tvHotelStar;
    /**
     * Fixed at five slots, matching the five star IDs looked up by name in initiateHotelPanel.
     */
    private ImageButton btnHotelStars[] = new ImageButton[5];

    private boolean checkCar = false;
    private LinearLayout panelCar;
    private ImageButton btnCheckCar;
    private TextView tvCarType;
    /**
     * Fixed at four slots, matching the four car-type IDs looked up by name in initiateCarPanel.
     */
    private ImageButton btnCarTypes[] = new ImageButton[4];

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

    private Button btnSubmit;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_talkie_form);

        // Views are bound before the extras are read, so the listeners and fields exist even when
        // prepopulatePicked ends the screen.
        initiateViewComponents();
        prepopulatePicked();

    }


    private void prepopulatePicked() {
        // All three ID arrays must be present; the day and date strings are read without a check.
        if (getIntent().hasExtra("picked_spot_ids") && getIntent().hasExtra("picked_loc_uppers") && getIntent().hasExtra("picked_loc_lowers")) {
            pickedSpotIDs = getIntent().getIntArrayExtra("picked_spot_ids");
            pickedLocUpperIDs = getIntent().getIntArrayExtra("picked_loc_uppers");
            pickedLocLowerIDs = getIntent().getIntArrayExtra("picked_loc_lowers");
            preDays = getIntent().getStringExtra("request_days");
            preDate = getIntent().getStringExtra("request_date");
        } else {
            // finish() only schedules the close and does not return from onCreate, so the ID
            // fields stay null in that case.
            finish();
        }

    }


    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.talkie_form_return);
        // Leaves without calling setResult, so the caller gets the default result rather than
        // RESULT_OK.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initiateHotelPanel();
        initiateCarPanel();
        initiateGuiderPanel();
        initiateMealPanel();
        initiateTicketPanel();
        initiateShoppingPanel();

        btnSubmit = (Button) findViewById(R.id.talkie_form_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed before submitForm runs, whether validation then passes or
                // not.
                Tool.closeSoftKeyboard(TalkieFormActivity.this, view);
                submitForm();
            }
        });
    }


    private void initiateHotelPanel () {
        panelHotel = (LinearLayout) findViewById(R.id.talkie_form_hotel_panel);
        btnCheckHotel = (ImageButton) findViewById(R.id.talkie_form_hotel_check);
        // Same toggle pattern as the other five panels: flip the flag, swap the check icon, set
        // visibility, then run a 400 ms fade.
        btnCheckHotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkHotel = !checkHotel;
                btnCheckHotel.setImageResource(checkHotel ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                // Visibility is set right away and the fade runs after it, so when unchecking, the
                // panel is already GONE as the fade-out begins.
                panelHotel.setVisibility(checkHotel ? View.VISIBLE : View.GONE);
                YoYo.with(checkHotel ? Techniques.FadeIn : Techniques.FadeOut).duration(400).playOn(panelHotel);

            }
        });

        tvHotelStar = (TextView) findViewById(R.id.talkie_form_hotel_star);
        // Star buttons are found by building resource names "talkie_form_hotel_star1" to
        // "talkie_form_hotel_star5" at run time; a name missing from the layout gives id 0 and a
        // null button here.
        for (int i = 0; i < 5; i++) {
            int temp = getResources().getIdentifier("talkie_form_hotel_star" + (i + 1), "id", getPackageName());
            btnHotelStars[i] = (ImageButton) findViewById(temp);
            // A new listener object is made for each button, but it keeps no state, so every
            // instance acts the same and switches on the clicked view's ID.
            btnHotelStars[i].setOnClickListener(new HotelClickListener());
        }

    }

    private void initiateCarPanel() {
        panelCar = (LinearLayout) findViewById(R.id.talkie_form_car_panel);
        btnCheckCar = (ImageButton) findViewById(R.id.talkie_form_car_check);
        btnCheckCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCar = !checkCar;
                btnCheckCar.setImageResource(checkCar ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelCar.setVisibility(checkCar ? View.VISIBLE : View.GONE);
                YoYo.with(checkCar ? Techniques.FadeIn : Techniques.FadeOut).duration(400).playOn(panelCar);

            }
        });
        tvCarType = (TextView) findViewById(R.id.talkie_form_car_type);
        // Same name lookup as the hotel stars, over four IDs "talkie_form_car_type1" to
        // "talkie_form_car_type4".
        for (int i = 0; i < 4; i++) {
            int temp = getResources().getIdentifier("talkie_form_car_type" + (i + 1), "id", getPackageName());
            btnCarTypes[i] = (ImageButton) findViewById(temp);
            btnCarTypes[i].setOnClickListener(new CarClickListener());
        }
    }


    private void initiateGuiderPanel() {
        etGuider = (EditText) findViewById(R.id.talkie_form_guider);
        panelGuider = (LinearLayout) findViewById(R.id.talkie_form_guider_panel);
        btnCheckGuider = (ImageButton) findViewById(R.id.talkie_form_guider_check);
        btnCheckGuider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkGuider = !checkGuider;
                btnCheckGuider.setImageResource(checkGuider ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelGuider.setVisibility(checkGuider ? View.VISIBLE : View.GONE);
                YoYo.with(checkGuider ? Techniques.FadeIn : Techniques.FadeOut).duration(400).playOn(panelGuider);

            }
        });
    }

    private void initiateMealPanel() {
        etMeal = (EditText) findViewById(R.id.talkie_form_meal);
        panelMeal = (LinearLayout) findViewById(R.id.talkie_form_meal_panel);
        btnCheckMeal = (ImageButton) findViewById(R.id.talkie_form_meal_check);
        btnCheckMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkMeal = !checkMeal;
                btnCheckMeal.setImageResource(checkMeal ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelMeal.setVisibility(checkMeal ? View.VISIBLE : View.GONE);
                YoYo.with(checkMeal ? Techniques.FadeIn : Techniques.FadeOut).duration(400).playOn(panelMeal);
            }
        });
    }

    private void initiateTicketPanel() {
        etTicket = (EditText) findViewById(R.id.talkie_form_ticket);
        panelTicket = (LinearLayout) findViewById(R.id.talkie_form_ticket_panel);
        btnCheckTicket = (ImageButton) findViewById(R.id.talkie_form_ticket_check);
        btnCheckTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkTicket = !checkTicket;
                btnCheckTicket.setImageResource(checkTicket ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelTicket.setVisibility(checkTicket ? View.VISIBLE : View.GONE);
                YoYo.with(checkTicket ? Techniques.FadeIn : Techniques.FadeOut).duration(400).playOn(panelTicket);
            }
        });
    }

    private void initiateShoppingPanel() {
        etShopping = (EditText) findViewById(R.id.talkie_form_shopping);
        panelShopping = (LinearLayout) findViewById(R.id.talkie_form_shopping_panel);
        btnCheckShopping = (ImageButton) findViewById(R.id.talkie_form_shopping_check);
        btnCheckShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkShopping = !checkShopping;
                btnCheckShopping.setImageResource(checkShopping ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
                panelShopping.setVisibility(checkShopping ? View.VISIBLE : View.GONE);
                YoYo.with(checkShopping ? Techniques.FadeIn : Techniques.FadeOut).duration(400).playOn(panelShopping);
            }
        });
    }



    private void submitForm() {
        List<String> locs = new ArrayList<>();
        // Each location is encoded as "upper-lower", for example upper 3 and lower 12 give "3-12".
        for (int i = 0; i < pickedLocUpperIDs.length; i++) {
            locs.add(pickedLocUpperIDs[i] + "-" + pickedLocLowerIDs[i]);
        }

        List<Integer> spots = new ArrayList<>();
        // Boxes each int into the Integer list placed in the request map.
        for (int i = 0; i < pickedSpotIDs.length; i++) {
            spots.add(pickedSpotIDs[i]);
        }

        // Name, head count and remarks are read straight from the layout each time the form is
        // submitted, so none of them are kept as fields.
        TextView tvName = (TextView) findViewById(R.id.talkie_form_name);
        String name = tvName.getText().toString();

        TextView tvNumPeople = (TextView) findViewById(R.id.talkie_form_num_ppl);
        String numPeople = tvNumPeople.getText().toString();

        // Only emptiness is checked, so one space passes, and the name is checked before the head
        // count, so at most one toast appears per tap.
        if (name.length() == 0) {
            String message = getString(R.string.talkie_form_name_must);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        } else if (numPeople.length() == 0) {
            String message = getString(R.string.talkie_form_num_ppl_must);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        } else {
            TextView tvRemarks = (TextView) findViewById(R.id.talkie_form_remarks);
            String remarks = tvRemarks.getText().toString();

            // The HashMap mixes Lists, Booleans and Strings; HttpRequestHelper.genParams turns it
            // into the String-to-String params the POST takes.
            HashMap<String, Object> data = new HashMap<>();
            data.put("locations", locs);
            data.put("spots", spots);
            data.put("departure", preDate);
            data.put("num_days", preDays);
            data.put("name", name);
            data.put("num_people", numPeople);
            data.put("check_hotel", checkHotel);
            // When hotel is checked, this sends whatever the star label holds, which
            // HotelClickListener sets; if no star was tapped, it is the layout's own text.
            data.put("desc_hotel", checkHotel ? tvHotelStar.getText().toString() : "");
            data.put("check_car", checkCar);
            // Same rule as desc_hotel, using the label that CarClickListener writes.
            data.put("desc_car", checkCar ? tvCarType.getText().toString() : "");
            data.put("check_guider", checkGuider);
            // The four free-text services send their EditText contents only when checked, so text
            // typed and then hidden by unchecking is dropped.
            data.put("desc_guider", checkGuider ? etGuider.getText().toString() : "");
            data.put("check_meal", checkMeal);
            data.put("desc_meal", checkMeal ? etMeal.getText().toString() : "");
            data.put("check_ticket", checkTicket);
            data.put("desc_ticket", checkTicket ? etTicket.getText().toString() : "");
            data.put("check_shopping", checkShopping);
            data.put("desc_shopping", checkShopping ? etShopping.getText().toString() : "");
            data.put("remarks", remarks);


            String url = HttpRequestHelper.genURL(this, R.string.api_talkie_form_submit);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
            // The identifier "API_talkie_form" given here is the key the success callback switches
            // on, so both strings must stay identical.
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_talkie_form", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }

    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        // Success results are routed by identifier; any other identifier is ignored.
        switch (identifier) {
            case "API_talkie_form": {
                String message = getString(R.string.talkie_msg_success);
                JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_LONG);

                Intent intent = new Intent();
                // An empty Intent goes with RESULT_OK, so the caller learns only that the submit
                // succeeded, with no returned data.
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onJHttpRequestFailed(String identifier, int errorCode) {
        // The error code is turned into text with HttpRequestHelper.translateErrorCode, and the
        // screen stays open so the user can send again.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, errorCode);
        // An empty translated message means no toast is shown.
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }





    /*-----------------------------------------------------------------------------------------------------------------*
     *                                             INNER CLICK LISTENER
     *-----------------------------------------------------------------------------------------------------------------*/
    private class HotelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Each case lights stars 1 through N and dims the rest, then sets the label to the
            // shared prefix string plus that level's string.
            switch (view.getId()) {
                case R.id.talkie_form_hotel_star1: {
                    // Dim all five first, then relight star 1, so any earlier pick is cleared.
                    for (int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star_u);
                    }
                    btnHotelStars[0].setImageResource(R.mipmap.icon_hotel_star);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) + getString(R.string.talkie_form_hotel_star1));
                    break;
                }
                case R.id.talkie_form_hotel_star2: {
                    for (int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star_u);
                    }
                    // For two stars, indexes 0 and 1 are lit after the reset.
                    btnHotelStars[0].setImageResource(R.mipmap.icon_hotel_star);
                    btnHotelStars[1].setImageResource(R.mipmap.icon_hotel_star);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) + getString(R.string.talkie_form_hotel_star2));
                    break;
                }
                case R.id.talkie_form_hotel_star3: {
                    // This case and the next two go the other way: light all five, then dim from
                    // the top; for three stars, indexes 3 and 4 are dimmed, leaving 0 to 2 lit.
                    for (int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star);
                    }
                    btnHotelStars[3].setImageResource(R.mipmap.icon_hotel_star_u);
                    btnHotelStars[4].setImageResource(R.mipmap.icon_hotel_star_u);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) + getString(R.string.talkie_form_hotel_star3));
                    break;
                }
                case R.id.talkie_form_hotel_star4: {
                    for (int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star);
                    }
                    // For four stars, only index 4 is dimmed.
                    btnHotelStars[4].setImageResource(R.mipmap.icon_hotel_star_u);
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) + getString(R.string.talkie_form_hotel_star4));
                    break;
                }
                case R.id.talkie_form_hotel_star5: {
                    // For five stars, all are lit and nothing is dimmed.
                    for (int i = 0; i < 5; i++) {
                        btnHotelStars[i].setImageResource(R.mipmap.icon_hotel_star);
                    }
                    tvHotelStar.setText(getString(R.string.talkie_form_hotel_star) + getString(R.string.talkie_form_hotel_star5));
                    break;
                }
                default:
                    break;
            }
        }
    }


    private class CarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Unlike the stars, car types form a single choice: every button is reset to its own
            // unselected icon, then only the tapped one gets its selected icon.
            switch (view.getId()) {
                case R.id.talkie_form_car_type1: {
                    for (int i = 0; i < 4; i++) {
                        // The unselected icon is found by name, e.g. i = 2 builds
                        // "icon_car_type3_u", so each button keeps its own picture in both states.
                        btnCarTypes[i].setImageResource(getResources().getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    btnCarTypes[0].setImageResource(R.mipmap.icon_car_type1);
                    tvCarType.setText(getString(R.string.talkie_form_car_type) + getString(R.string.talkie_form_car_type1));
                    break;
                }
                case R.id.talkie_form_car_type2: {
                    for (int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    // Type 2 is index 1 in the zero-based button array.
                    btnCarTypes[1].setImageResource(R.mipmap.icon_car_type2);
                    tvCarType.setText(getString(R.string.talkie_form_car_type) + getString(R.string.talkie_form_car_type2));
                    break;
                }
                case R.id.talkie_form_car_type3: {
                    for (int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    btnCarTypes[2].setImageResource(R.mipmap.icon_car_type3);
                    // The label text is the shared prefix plus the chosen type's string, and
                    // submitForm sends it as desc_car.
                    tvCarType.setText(getString(R.string.talkie_form_car_type) + getString(R.string.talkie_form_car_type3));
                    break;
                }
                case R.id.talkie_form_car_type4: {
                    for (int i = 0; i < 4; i++) {
                        btnCarTypes[i].setImageResource(getResources().getIdentifier("icon_car_type" + (i + 1) + "_u", "mipmap", getPackageName()));
                    }
                    // The last type maps to index 3, the array's upper bound.
                    btnCarTypes[3].setImageResource(R.mipmap.icon_car_type4);
                    tvCarType.setText(getString(R.string.talkie_form_car_type) + getString(R.string.talkie_form_car_type4));
                    break;
                }
                default:
                    break;
            }
        }
    }
}
