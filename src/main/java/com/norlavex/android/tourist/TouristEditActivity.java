/*
 * A form for creating or editing one tourist, with the mode chosen from the launching intent.
 * order_code adds a tourist and links it to that order, account adds one marked as favored, and
 * tourist_id loads an existing record for editing. The text fields, a gender toggle pair, a
 * birthday date picker and a spinner of ID types fill a TouristBasicObject, which saveTourist
 * validates and writes through TouristDbHandler. An ID photo can be picked and cropped into a
 * local file, then uploaded; the image key returned by the server stays on the tourist until the
 * form is saved. A successful save returns RESULT_OK so the caller reloads its list.
 */
package com.norlavex.android.tourist;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.database.TouristDbHandler;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.TouristBasicObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.json.simple.JSONObject;

public class TouristEditActivity extends Activity implements Network.AsyncNetworkTaskInterface {

    //Image Pick Activity Request Code
    public static final int TOURIST_PIC_INTENT = 1001;

    private ImageButton btnReturn, btnFavor, btnSave;
    private EditText etSurname, etFirstname, etBirthday, etIDNo, etContact;
    private Spinner spIDType;
    private ImageView ivGenderM, ivGenderF, ivIDPic, ivIDPicUpload;
    private FrameLayout layoutFavor;

    /**
     * Signed-in user id, parsed in onCreate the same way as in TouristActivity; it scopes each
     * TouristDbHandler created here.
     */
    private int selfID = -1;

    private int mode = TouristActivity.TOURIST_MODE_ACCOUNT;
    /**
     * Holds the order code in order mode, or the tourist id as text in edit mode.
     */
    private String modeTarget = "";

    /**
     * The record being built. It starts empty for the add modes and is replaced by the loaded row
     * in edit mode, so values not on the form, such as the id and idpic, carry through to the
     * save.
     */
    private TouristBasicObject tourist = new TouristBasicObject();

    /**
     * M, F, or empty for none selected; saveTourist rejects empty.
     */
    private String gender = "";
    /**
     * 1 when the favored box is checked, otherwise 0.
     */
    private int favor = 0;
    /**
     * Set by pickIDPic, and read later by onActivityResult and uploadPhoto.
     */
    private File idPicFile;

    //Date picker
    private int mYear, mMonth, mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //被呼叫来新増/集结营员信息
        if (getIntent().hasExtra("order_code")) {
            // order_code wins over account and tourist_id because of the order of these checks;
            // with none of them, mode stays account.
            mode = TouristActivity.TOURIST_MODE_ORDER;
            modeTarget = getIntent().getStringExtra("order_code");
        }
        //被呼叫来加营员信息
        else if (getIntent().hasExtra("account")) {
            mode = TouristActivity.TOURIST_MODE_ACCOUNT;
        }
        //被呼叫来编辑营员信息
        else if (getIntent().hasExtra("tourist_id")) {
            mode = TouristActivity.TOURIST_MODE_EDIT;
            // The id is kept as text and parsed back when the form is filled, e.g. 42 is stored as
            // "42" and read back as 42.
            modeTarget = "" + getIntent().getIntExtra("tourist_id", -1);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tourist_edit);

        String tempID = getSharedPreferences("tt_account", Context.MODE_PRIVATE).getString("tt_account_userid", "-1");
        tempID = (tempID.length() > 0) ? tempID : "-1";
        selfID = Integer.parseInt(tempID);

        initiateViewComponents();
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.tourist_edit_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        etSurname = (EditText) findViewById(R.id.tourist_edit_surname);
        etFirstname = (EditText) findViewById(R.id.tourist_edit_firstname);
        ivGenderM = (ImageView) findViewById(R.id.tourist_edit_gender_m);
        ivGenderF = (ImageView) findViewById(R.id.tourist_edit_gender_f);

        // Both gender icons start unselected unless gender is already M or F; edit mode repaints
        // them after loading.
        ivGenderM.setImageResource((gender.equals("M")) ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
        ivGenderM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the selected sex clears it and tapping the other switches to it. Both
                // icons are repainted, so at most one shows as selected.
                gender = (gender.equals("M")) ? "" : "M";

                ivGenderM.setImageResource((gender.equals("M")) ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
                ivGenderF.setImageResource((gender.equals("F")) ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
            }
        });

        ivGenderF.setImageResource((gender.equals("F")) ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
        ivGenderF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gender = (gender.equals("F")) ? "" : "F";

                ivGenderM.setImageResource((gender.equals("M")) ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
                ivGenderF.setImageResource((gender.equals("F")) ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
            }
        });

        etBirthday = (EditText) findViewById(R.id.tourist_edit_birthday);
        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        spIDType = (Spinner) findViewById(R.id.tourist_edit_idtype);

        etIDNo = (EditText) findViewById(R.id.tourist_edit_idno);
        etContact = (EditText) findViewById(R.id.tourist_edit_contact);

        ivIDPic = (ImageView) findViewById(R.id.tourist_edit_idpic);
        ivIDPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the full-size image only when an image key exists. The URL appends
                // the key, the user id and at most the first ten characters of the stored token,
                // so a six-character token is used whole.
                if (tourist.idpic != null && tourist.idpic.length() > 0) {
                    SharedPreferences prefs = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
                    String token = prefs.getString("tt_account_token", "");

                    String url = getString(R.string.sys_api_root)
                            + getString(R.string.api_order_traveller_pic_load)
                            + tourist.idpic + "/" + selfID + "-" + token.substring(0, Math.min(10, token.length()));

                    Intent intent = new Intent(TouristEditActivity.this, FullImageActivity.class);
                    intent.putExtra("image_url", url);
                    startActivity(intent);
                }
            }
        });

        ivIDPicUpload = (ImageView) findViewById(R.id.tourist_edit_idpic_upload);
        ivIDPicUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickIDPic();
            }
        });

        layoutFavor = (FrameLayout) findViewById(R.id.tourist_edit_favor_container);
        // Hidden in account mode because saveTourist forces favored to 1 there.
        layoutFavor.setVisibility((mode == TouristActivity.TOURIST_MODE_ACCOUNT) ? View.GONE : View.VISIBLE);

        btnFavor = (ImageButton) findViewById(R.id.tourist_edit_favor);
        btnFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favor = (favor > 0) ? 0 : 1;
                btnFavor.setImageResource((favor > 0) ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
            }
        });

        btnSave = (ImageButton) findViewById(R.id.tourist_edit_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTourist();
            }
        });

        // Edit mode fills the form from the stored record once all views exist.
        if (mode == TouristActivity.TOURIST_MODE_EDIT) {
            TouristDbHandler db = new TouristDbHandler(selfID);
            tourist = db.loadTouristByID(this, Integer.parseInt(modeTarget));

            etSurname.setText(tourist.surname);
            etFirstname.setText(tourist.firstname);
            etBirthday.setText(tourist.birthday);
            etIDNo.setText(tourist.idno);
            etContact.setText(tourist.contact);

            String[] types = getResources().getStringArray(R.array.tourist_id_types);
            // Selects the spinner entry whose text equals the stored ID type; with no match the
            // spinner keeps its default selection.
            for (int i=0; i < types.length; i++) {
                if (tourist.idtype.equals(types[i])) {
                    spIDType.setSelection(i);
                }
            }

            // favor must mirror the stored flag, otherwise the next save would write 0 over it.
            favor = tourist.favored;
            btnFavor.setImageResource((tourist.favored > 0) ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);

            if (tourist.idpic != null && tourist.idpic.length() > 0) {
                ivIDPic.setVisibility(View.VISIBLE);
                ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);
            }

            gender = tourist.gender;
            ivGenderM.setImageResource((gender.equals("M")) ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
            ivGenderF.setImageResource((gender.equals("F")) ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
        }
    }

    /**
     * Opens at today's date, not at the birthday already shown, and writes the chosen date as
     * year-month-day with a two-digit month and day.
     */
    public void showDatePickerDialog() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String tempM;
                // monthOfYear is zero-based, so January arrives as 0; for example 1990, 0, 7
                // becomes 1990-01-07.
                if (monthOfYear+1 > 9) {
                    tempM = (monthOfYear+1) + "";
                }
                else {
                    tempM = "0" + (monthOfYear+1);
                }

                String s;
                if (dayOfMonth > 9){
                    s = dayOfMonth + "";
                }
                else{
                    s = "0" + dayOfMonth;
                }

                etBirthday.setText(year + "-" + tempM + "-" + s);
            }
        }, mYear, mMonth, mDay);

        dpd.show();
    }

    /**
     * Creates an empty PNG file named after the current epoch seconds in the external storage
     * root. It then asks the gallery to crop a square 512 by 512 image into that file through the
     * output extra.
     */
    private void pickIDPic() {
        long timestamp = (System.currentTimeMillis()/1000);

        idPicFile = new File(Environment.getExternalStorageDirectory(), timestamp + ".png");
        try {
            // If createNewFile fails, the error is only logged and the picker is still launched.
            idPicFile.createNewFile();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("output", Uri.fromFile(idPicFile));

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);

        intent.putExtra("output", Uri.fromFile(idPicFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        startActivityForResult(intent, TOURIST_PIC_INTENT);
    }

    /**
     * Posts the file from pickIDPic under the field imagefile, with cat set to traveldoc; the
     * reply is handled in onTaskCompleted under the identifier uploadPic.
     */
    public void uploadPhoto() {
        //Send request
        String url = getString(R.string.sys_api_root) + getString(R.string.api_order_traveller_pic);

        JSONObject postData = new JSONObject();
        postData.put("cat", "traveldoc");

        HttpPostRequest request = new HttpPostRequest(this, "uploadPic", true, this, url, postData, getString(R.string.msg_request));
        request.setFile("imagefile", idPicFile);
        request.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == TOURIST_PIC_INTENT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A picker that ignores the crop extras leaves the file empty and returns only the
                    // picked image's address, so that image is written into the file.
                    if (idPicFile.length() == 0 && data.getData() != null) {
                        Tool.savePickedImage(this, data.getData(), idPicFile, 512);
                    }
                    // The upload runs whether the cropper or savePickedImage filled the file.
                    uploadPhoto();
                }
            }
        }
    }

    /**
     * Copies every form value into tourist, then checks the fields in a fixed order. The first
     * empty field shows its message and nothing is saved, so only a complete form reaches the
     * database.
     */
    private void saveTourist() {
        tourist.surname = etSurname.getText().toString();
        tourist.firstname = etFirstname.getText().toString();
        tourist.gender = gender;
        tourist.birthday = etBirthday.getText().toString();
        tourist.idtype = spIDType.getSelectedItem().toString();
        tourist.idno = etIDNo.getText().toString();
        tourist.contact = etContact.getText().toString();
        tourist.favored = favor;

        if (tourist.surname.length() == 0 || tourist.firstname.length() == 0) {
            String message = getString(R.string.msg_tourist_no_name);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else if (tourist.gender.length() == 0) {
            String message = getString(R.string.msg_tourist_no_gender);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else if (tourist.birthday.length() == 0) {
            String message = getString(R.string.msg_tourist_no_birthday);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else if (tourist.idtype.length() == 0) {
            String message = getString(R.string.msg_tourist_no_idtype);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else if (tourist.idno.length() == 0) {
            String message = getString(R.string.msg_tourist_no_idno);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else if (tourist.contact.length() == 0) {
            String message = getString(R.string.msg_tourist_no_contact);
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else {
            if (mode == TouristActivity.TOURIST_MODE_ORDER) {
                TouristDbHandler db = new TouristDbHandler(selfID);
                // The id returned by insertTourist links the new row to the order code.
                int touristId = db.insertTourist(this, tourist);
                db.matchTouristOrder(this, touristId, modeTarget);
            }
            else if (mode == TouristActivity.TOURIST_MODE_ACCOUNT) {
                // Account additions are stored as favored whatever the hidden checkbox held.
                tourist.favored = 1;
                TouristDbHandler db = new TouristDbHandler(selfID);
                db.insertTourist(this, tourist);
            }
            else if (mode == TouristActivity.TOURIST_MODE_EDIT) {
                TouristDbHandler db = new TouristDbHandler(selfID);
                // The loaded record's id and idpic, plus any newly uploaded image key, go back
                // with the update.
                db.updateTourist(this, tourist);
            }

            Intent intent = new Intent();
            // RESULT_OK tells TouristActivity to reload; leaving through the return button sets no
            // result, so the list is not reloaded.
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        // An error reply shows its msg text and leaves idpic unchanged.
        if (json.containsKey("error")) {
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        else {
            if (identify.equals("uploadPic")) {
                if (json.containsKey("msgCode")) {
                    if (json.get("msgCode").toString().equals("0")) {
                        // On msgCode 0, msgDesc holds an object whose image_key becomes
                        // tourist.idpic; it reaches the database only when the form is saved.
                        JSONObject response = (JSONObject) json.get("msgDesc");
                        tourist.idpic = response.get("image_key").toString();

                        if (tourist.idpic != null && tourist.idpic.length() > 0) {
                            ivIDPic.setVisibility(View.VISIBLE);
                            ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);
                        }

                        String message = getString(R.string.tourist_pic_upload_success);
                        MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }
}
