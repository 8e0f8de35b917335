/*
 * Form activity that adds or edits one traveller record and can attach an uploaded ID picture.
 * onCreate picks a mode from the intent extras and builds the views; in edit mode
 * initiateViewComponents loads the stored row and fills the form from it. Gender, the favour flag
 * and the picture key live in fields until saveTourist copies the form into the shared tourist
 * entity, checks it, and writes it to TouristDbHandler in the way the mode calls for. The picture
 * path runs pickIDPic, then onActivityResult, then uploadPhoto, then onJHttpRequestSuccess, which
 * stores the returned key on the same entity that a later save writes.
 */
package com.norlavex.android.sub.tourist;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.TouristDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TouristEditActivity extends Activity implements JHttpRequestInterface {

	/**
	 * Request code for the image picker; onActivityResult only acts on results that carry it.
	 */
	public static final int TOURIST_PIC_INTENT = 1001;
	
	/**
	 * The mode is fixed once in onCreate and is never changed afterwards; it stays
	 * TOURIST_MODE_ACCOUNT when the intent carries none of the three extras.
	 */
	private int mode = TouristActivity.TOURIST_MODE_ACCOUNT; // account | order | edit
	/**
	 * Holds the order code in order mode and the tourist id as decimal text in edit mode, and
	 * stays empty in account mode.
	 */
	private String modeTarget = "";
	private TTAccount account;
	/**
	 * Starts as a blank entity, is replaced by the loaded row in edit mode, and receives the
	 * uploaded picture key before the form values are copied in on save.
	 */
	private TouristEntity tourist = new TouristEntity();
	
	private ImageButton btnReturn;
	private EditText etSurname;
	private EditText etFirstname;
	private ImageView ivGenderM;
	private ImageView ivGenderF;
	private EditText etBirthday;
	private Spinner spIDType;
	private EditText etIDNo;
	private EditText etContact;
	private ImageView ivIDPic;
	private FrameLayout layoutFavor;
	private ImageButton btnFavor;
	private ImageButton btnSave;
	private Button btnNext;
	private ImageView ivIDPicUpload;
	/**
	 * mYear, mMonth and mDay only seed the date picker; showDatePickerDialog overwrites them with
	 * today's date on each call.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Null until pickIDPic runs; onActivityResult and uploadPhoto both read the file it points to.
	 */
	private File idPicFile;
	/**
	 * Holds "", "M" or "F"; an empty value means no gender is chosen and blocks saving.
	 */
	private String gender = "";
	private int favor = 0; // 0-false; 1-true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extras are tested in this order, so an intent with both order_code and tourist_id
		// opens in order mode.
		if (getIntent().hasExtra("order_code")){
			mode = TouristActivity.TOURIST_MODE_ORDER;
			modeTarget = getIntent().getStringExtra("order_code");
		}
		else if (getIntent().hasExtra("account")){
			mode = TouristActivity.TOURIST_MODE_ACCOUNT;
		}
		else if (getIntent().hasExtra("tourist_id")){
			mode = TouristActivity.TOURIST_MODE_EDIT;
			// A tourist_id of 42 gives "42"; a missing int extra gives "-1", which edit mode
			// parses back at load time.
			modeTarget = "" + getIntent().getIntExtra("tourist_id", -1);
		}
		
		// The account must be set before initiateViewComponents, because edit mode reads its ID
		// there to open the database.
		account = TTAccount.getInstance(this);
		setContentView(R.layout.activity_tourist_edit);
		
		initiateViewComponents();
	}
	
	private void initiateViewComponents()
	{
		btnReturn = (ImageButton)findViewById(R.id.tourist_edit_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		etSurname = (EditText)findViewById(R.id.tourist_edit_surname);
		etFirstname = (EditText)findViewById(R.id.tourist_edit_firstname);
		
		ivGenderM = (ImageView)findViewById(R.id.tourist_edit_gender_m);
		ivGenderF = (ImageView)findViewById(R.id.tourist_edit_gender_f);
		// Gender is still empty at this point, so both icons start unselected; edit mode sets them
		// again after loading.
		ivGenderM.setImageResource(gender.equals("M") ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
		ivGenderM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the chosen gender clears it, and tapping the other one switches to it;
				// both icons are redrawn so at most one shows as selected. For example, with
				// gender "M", a tap on F sets "F" and turns the M icon off.
				gender = (gender.equals("M")) ? "" : "M";
				ivGenderM.setImageResource(gender.equals("M") ? 
						R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
				ivGenderF.setImageResource(gender.equals("F") ? 
						R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
			}
		});
		ivGenderF.setImageResource(gender.equals("F") ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
		ivGenderF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = (gender.equals("F")) ? "" : "F";
				ivGenderM.setImageResource(gender.equals("M") ? 
						R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
				ivGenderF.setImageResource(gender.equals("F") ? 
						R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
			}
		});
		
		etBirthday = (EditText)findViewById(R.id.tourist_edit_birthday);
		etBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDatePickerDialog();
			}
		});
		
		spIDType = (Spinner)findViewById(R.id.tourist_edit_idtype);
		
		etIDNo = (EditText)findViewById(R.id.tourist_edit_idno);
		etContact = (EditText)findViewById(R.id.tourist_edit_contact);
        
        ivIDPic = (ImageView)findViewById(R.id.tourist_edit_idpic);
        ivIDPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The full image opens only once a picture key exists, either loaded in edit mode
				// or returned by an upload.
				if (tourist.idpic != null && tourist.idpic.length() > 0){
					String token = account.getToken();
					// The token must be longer than 10 characters because its first 10 go into the
					// URL; otherwise the tap does nothing. The URL is root + load path + key + "/"
					// + account ID + "-" + that prefix.
					if (token.length()>10){
						String url = HttpRequestHelper.getRootHttps(TouristEditActivity.this) + 
								getString(R.string.api_order_traveller_pic_load) + tourist.idpic + "/" +
								account.getID() + "-" + token.substring(0,10); 
						Intent intent = new Intent(TouristEditActivity.this,FullImageActivity.class);
						intent.putExtra("image_url", url);
						startActivity(intent);
					}
				}
			}
		});
        
        ivIDPicUpload = (ImageView)findViewById(R.id.tourist_edit_idpic_upload);
        ivIDPicUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pickIDPic();
			}
		});
        
        layoutFavor = (FrameLayout)findViewById(R.id.tourist_edit_favor_container);
        // The favour toggle is hidden in account mode, where saveTourist stores the record as
        // favoured anyway.
        layoutFavor.setVisibility((mode==TouristActivity.TOURIST_MODE_ACCOUNT)? View.GONE : View.VISIBLE );
        
        btnFavor = (ImageButton)findViewById(R.id.tourist_edit_favor);
        btnFavor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flips between 0 and 1; the icon mirrors the new value.
				favor = (favor > 0) ? 0 : 1;
				btnFavor.setImageResource(favor>0 ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
			}
		});
        
		btnSave = (ImageButton)findViewById(R.id.tourist_edit_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTourist(false);
			}
		});
		
		btnNext = (Button)findViewById(R.id.tourist_edit_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTourist(true);
			}
		});
		
		// Load Edit Item Data
		if (mode==TouristActivity.TOURIST_MODE_EDIT){
			// Edit mode only updates an existing row, so the "next" action is not offered.
			btnNext.setVisibility(View.GONE);
			// load from database
			TouristDbHandler db = new TouristDbHandler(account.getID());
			// The loaded row replaces the blank entity, so its id is the one updateTourist later
			// writes back.
			tourist = db.loadTouristByID(this, Integer.parseInt(modeTarget));
			// Locate data
			etSurname.setText(tourist.surname);
			etFirstname.setText(tourist.firstname);
			etBirthday.setText(tourist.birthday);
			etIDNo.setText(tourist.idno);
			etContact.setText(tourist.contact);
			// idtype / favor
	        String[] idtypes = getResources().getStringArray(R.array.tourist_id_types);
	        // Selects the spinner entry whose text equals the stored ID type; if none matches, the
	        // spinner keeps its default choice.
	        for (int i=0;i<idtypes.length;i++){
	        	if (tourist.idtype.equals(idtypes[i])){
	        		spIDType.setSelection(i);
	        	}
	        }
	        // Syncing favor with the loaded value keeps the stored flag when the user saves
	        // without touching the toggle.
	        favor = tourist.favored;
	        btnFavor.setImageResource(tourist.favored>0 ? R.mipmap.icon_checked : R.mipmap.icon_checked_u);
	        
	        if (tourist.idpic!=null && tourist.idpic.length()>0){
				ivIDPic.setVisibility(View.VISIBLE);
				ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);
			}
	        
	        // The icons are redrawn here because their first setup ran while gender was still
	        // empty.
	        gender = tourist.gender;
			ivGenderM.setImageResource(gender.equals("M") ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
			ivGenderF.setImageResource(gender.equals("F") ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
		}
	}
	
	// Date Picker
	public void showDatePickerDialog() {
		// The picker always opens on today's date; any birthday already in the field is not used
		// as its start.
		final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	String tempM,tempD;
            	// monthOfYear is zero-based, so 1 is added, and month and day are zero-padded to
            	// two digits. For example, 1990, 2, 5 gives "1990-03-05".
            	if (monthOfYear+1 > 9){
            		tempM = ""+(monthOfYear+1);
            	}
            	else {
            		tempM = "0"+(monthOfYear+1);
            	}
            	if (dayOfMonth>9){
            		tempD = ""+dayOfMonth;
            	}
            	else {
            		tempD = "0"+dayOfMonth;
            	}
            	etBirthday.setText(year + "-" + tempM + "-" + tempD);
            }
        }, mYear, mMonth, mDay);

        dpd.show();
	}
	
	private void pickIDPic(){
		// The file name is the current time in whole seconds, in the external storage root;
		// createNewFile returns false instead of failing when the name exists, so the flow goes on
		// with that file.
		long timestamp = System.currentTimeMillis() / 1000;
    	idPicFile = new File(Environment.getExternalStorageDirectory(), timestamp+".png");
    	try {
    		idPicFile.createNewFile();
        } catch (IOException e) {
            // If the file cannot be created, the picker is not started.
            e.printStackTrace();
            return;
        }
    	Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    	intent.setType("image/*"); 
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(idPicFile));
    	
    	// These extras ask for a square 512 by 512 PNG crop written into idPicFile; pickers that
    	// honour them fill the file directly.
    	intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(idPicFile));
        
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        
    	startActivityForResult(intent, TOURIST_PIC_INTENT);
	}
	
	/**
	 * Posts idPicFile as the multipart field "imagefile" with the cat parameter; the
	 * "API_tourist_pic" tag routes the reply to onJHttpRequestSuccess or onJHttpRequestFailed.
	 */
	public void uploadPhoto() { 
    	HashMap<String, Object> params = new HashMap<String,Object>();
		params.put("cat", "traveldoc");
		
    	String url = HttpRequestHelper.genURL(this, R.string.api_order_traveller_pic);
		Map<String,String> p = HttpRequestHelper.genParams(this, params, true);
		JHttpPostRequest jhpr = new JHttpPostRequest(this,this,"API_tourist_pic", 
				url, p, getString(R.string.msg_request));
		jhpr.addFile("imagefile", idPicFile);
		jhpr.execute(TTApplication.getInstance());
    }
	
	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The upload sends idPicFile; a picker that ignores the crop extras leaves it empty and
        // returns only the picked image's address, so that image is written into it first.
        if (reqCode==TOURIST_PIC_INTENT && resultCode==RESULT_OK && data!=null){
        	if (idPicFile.length() == 0 && data.getData() != null) {
        		// The 512 matches the size the crop extras ask for.
        		Tool.savePickedImage(this, data.getData(), idPicFile, 512);
        	}
        	// The upload runs whether or not the file got any content.
        	uploadPhoto();
        }
	}
	
	/**
	 * Both buttons call this; next only adds the "action" extra to the result and does not change
	 * what is stored.
	 */
	private void saveTourist(boolean next)
	{
		// The form values are copied onto the entity before validation, so it keeps them even when
		// a check fails and nothing is saved.
		tourist.surname = etSurname.getText().toString();
		tourist.firstname = etFirstname.getText().toString();
		tourist.gender = gender;
		tourist.birthday = etBirthday.getText().toString();
		tourist.idtype = spIDType.getSelectedItem().toString();
		tourist.idno = etIDNo.getText().toString();
		tourist.contact = etContact.getText().toString();
		tourist.favored = favor;
		
		// check inputs
		if (tourist.surname.length()==0 || tourist.firstname.length()==0){
			String msg = getString(R.string.msg_tourist_no_name);
			MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else if (tourist.gender.length()==0){
			String msg = getString(R.string.msg_tourist_no_gender);
			MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else if (tourist.birthday.length()==0){
			String msg = getString(R.string.msg_tourist_no_birthday);
			MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else if (tourist.idtype.length()==0){
			String msg = getString(R.string.msg_tourist_no_idtype);
			MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else if (tourist.idno.length()==0){
			String msg = getString(R.string.msg_tourist_no_idno);
			MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else if (tourist.contact.length()==0){
			String msg = getString(R.string.msg_tourist_no_contact);
			MyToast.showToastMessage(getApplicationContext(),msg, Toast.LENGTH_SHORT);
		} else{
			// save data into database
			if (mode==TouristActivity.TOURIST_MODE_ORDER){ // for order
				// Order mode inserts a new row and links the id that insertTourist returns to the
				// order code.
				TouristDbHandler db = new TouristDbHandler(account.getID());
				int touristId = db.insertTourist(this,tourist);
				db.matchTouristOrder(this, touristId, modeTarget);
			}
			else if (mode==TouristActivity.TOURIST_MODE_ACCOUNT){
				// Account mode always stores the record as favoured, whatever the toggle shows.
				tourist.favored = 1;
				TouristDbHandler db = new TouristDbHandler(account.getID());
				db.insertTourist(this,tourist);
			}
			else if (mode==TouristActivity.TOURIST_MODE_EDIT){
				TouristDbHandler db = new TouristDbHandler(account.getID());
				// Edit mode rewrites the row loaded in initiateViewComponents, identified by the
				// entity's id.
				db.updateTourist(this, tourist);
			}
			// Return the result to the caller
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			// The "next" value lets the caller tell the Next button from the Save button.
			if (next){
				intent.putExtra("action", "next");
			}
			finish();
		}
	}

	@Override
	public void onJHttpRequestSuccess(String method, Object data) {
		switch (method){
		case "API_tourist_pic":
			// A reply without image_key gives "", which leaves idpic empty and the icon unchanged,
			// but the success toast still shows.
			JSimpleJSONObject obj = new JSimpleJSONObject(data.toString());
			tourist.idpic = obj.getString("image_key", "");
			if (tourist.idpic.length() > 0){
				ivIDPic.setVisibility(View.VISIBLE);
				ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);
			}
			// Toast tip
			String msg = getString(R.string.tourist_pic_upload_success);
			JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
			break;
		}
	}

	@Override
	public void onJHttpRequestFailed(String method, int response) {
		String msg = HttpRequestHelper.translateErrorCode(this, method, response);
		// An empty translated message means the failure is not shown to the user.
		if (msg.length()>0){
			JToast.customize(this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
		}
	}
}
