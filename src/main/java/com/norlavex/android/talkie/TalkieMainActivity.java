/*
 * Collects a trip request made of picked locations and spots, a start date and a day count, then
 * sends it to a form screen or an audio screen. Three picker screens return id arrays to
 * onActivityResult. Those ids are reloaded through LocationDbHandler, skipped if already picked,
 * and shown as tappable labels in pickedContainer. The pickedLocations and pickedSpots lists
 * always mirror those labels. proceedFormOrAudio checks the selection and the date, flattens the
 * lists back into id arrays under the same extra keys the pickers use, and starts the next screen.
 * An OK result from that screen closes this one as well.
 */
package com.norlavex.android.talkie;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.database.LocationDbHandler;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.object.LocationObject;
import com.norlavex.android.system.object.LocationSpotObject;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TalkieMainActivity extends Activity {

	private TextView btnPickInbound;
	private TextView btnPickOutbound;
	private TextView btnPickSearch;
	private LabelContainerView pickedContainer;

	private TextView btnPickDate;
	private EditText etDays;
	private ImageButton btnReturn;
	private Button btnForm;
	private Button btnAudio;

	/**
	 * Picked locations in insertion order; a location is identified by its upper_id and lower_id
	 * pair, not by object identity.
	 */
	private List<LocationObject> pickedLocations = new ArrayList<LocationObject>();
	/**
	 * Picked spots in insertion order; a spot is identified by its id alone.
	 */
	private List<LocationSpotObject> pickedSpots = new ArrayList<LocationSpotObject>();
	
	/**
	 * Reset to today each time the dialog opens and used only as its starting selection; the
	 * chosen date lives in btnPickDate's text, not here.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Request codes for startActivityForResult; the last two also serve as the mode argument of
	 * proceedFormOrAudio, which uses the same value to pick the target screen and to recognise its
	 * result.
	 */
	public final static int TALKIE_PICK_INBOUND = 1001;
	public final static int TALKIE_PICK_OUTBOUND = 1002;
	public final static int TALKIE_PICK_SEARCH = 1003;
	public final static int TALKIE_NEXT_FORM = 1004;
	public final static int TALKIE_NEXT_AUDIO = 1005;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_talkie_main);

		initiateViewComponents();
	}
	
	private void initiateViewComponents() {
		// initiate buttons
		btnReturn = (ImageButton) findViewById(R.id.talkie_main_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnForm = (Button) findViewById(R.id.talkie_next_form);
		btnForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceedFormOrAudio(TALKIE_NEXT_FORM);
			}
		});
		btnAudio = (Button) findViewById(R.id.talkie_next_audio);
		btnAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceedFormOrAudio(TALKIE_NEXT_AUDIO);
			}
		});
		
		btnPickInbound = (Button) findViewById(R.id.talkie_pick_inbound);
		btnPickInbound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TalkieMainActivity.this,
						PickInboundActivity.class);
				startActivityForResult(intent, TALKIE_PICK_INBOUND);
			}
		});
		
		btnPickOutbound = (Button) findViewById(R.id.talkie_pick_outbound);
		btnPickOutbound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TalkieMainActivity.this,
						PickOutboundActivity.class);
				startActivityForResult(intent, TALKIE_PICK_OUTBOUND);
			}
		});
		
		btnPickSearch = (Button) findViewById(R.id.talkie_pick_search);
		btnPickSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TalkieMainActivity.this,
						PickSearchActivity.class);
				startActivityForResult(intent, TALKIE_PICK_SEARCH);
			}
		});
		
		pickedContainer = (LabelContainerView) findViewById(R.id.talkie_city_picked);
		
		btnPickDate = (TextView) findViewById(R.id.talkie_pick_date);
		btnPickDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		
		etDays = (EditText) findViewById(R.id.talkie_main_days);
	}
	
	/**
	 * mode is both the class selector and the request code, so onActivityResult can tell a
	 * returning form or audio screen from a returning picker.
	 */
	private void proceedFormOrAudio(int mode) {
		if (pickedSpots.size() == 0 && pickedLocations.size() == 0) {
			String message = getString(R.string.msg_talkie_no_city);
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else if (!btnPickDate.getText().toString().contains("-")) {
			String message = getString(R.string.msg_talkie_no_date);
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else {
			// to prepare bundle values
			int [] pickedSpotIDs = new int[pickedSpots.size()];
			int i;
			for (i = 0; i < pickedSpots.size(); i++) {
				pickedSpotIDs[i] = pickedSpots.get(i).id;
			}
			// Parallel arrays: index i of uppers and lowers together describe one location, the
			// same layout the pickers return.
			int [] pickedLocUpperIDs = new int[pickedLocations.size()];
			int [] pickedLocLowerIDs = new int[pickedLocations.size()];
			for (i = 0; i < pickedLocations.size(); i++) {
				pickedLocUpperIDs[i] = pickedLocations.get(i).upper_id;
				pickedLocLowerIDs[i] = pickedLocations.get(i).lower_id;
			}
			// Passed as the raw field text with no parsing, so it may be empty or non-numeric.
			String days = etDays.getText().toString();
			String date = btnPickDate.getText().toString();
			
			Intent intent = new Intent(TalkieMainActivity.this,
					(mode == TALKIE_NEXT_FORM?TalkieFormActivity.class:TalkieAudioActivity.class));
			// to save basic information
			intent.putExtra("picked_spot_ids", pickedSpotIDs);
			intent.putExtra("picked_loc_uppers", pickedLocUpperIDs);
			intent.putExtra("picked_loc_lowers", pickedLocLowerIDs);
			intent.putExtra("request_days", days);
			intent.putExtra("request_date", date);
			startActivityForResult(intent, mode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data is merged; a cancelled picker leaves the current selection
		// unchanged.
		if ((requestCode == TALKIE_PICK_SEARCH
				|| requestCode == TALKIE_PICK_INBOUND
				|| requestCode == TALKIE_PICK_OUTBOUND) &&
				(resultCode == Activity.RESULT_OK) && (data != null)) {
			LocationDbHandler db = new LocationDbHandler();
			
			if (data.hasExtra("picked_spot_ids")) {
				int [] pickedSpotIDs = data.getIntArrayExtra("picked_spot_ids");
				// Each loaded spot goes through insertSpotToContainer, so results from several
				// picker visits add up and ids already picked are skipped.
				List<LocationSpotObject> spots = db.loadSpotsByIDs(TalkieMainActivity.this, pickedSpotIDs);
				for (LocationSpotObject spot : spots) {
					insertSpotToContainer(spot);
				}
			}
			
			// Both arrays are needed because a location is only identified by the pair; if either
			// is absent, no locations are loaded.
			if (data.hasExtra("picked_loc_uppers") && data.hasExtra("picked_loc_lowers")) {
				int [] pickedLocUpperIDs = data.getIntArrayExtra("picked_loc_uppers");
				int [] pickedLocLowerIDs = data.getIntArrayExtra("picked_loc_lowers");
				List<LocationObject> locs = db.loadLocationByIDs(TalkieMainActivity.this, pickedLocUpperIDs, pickedLocLowerIDs);
				for (LocationObject loc : locs) {
					insertLocationToContainer(loc);
				}
			}
		} else if ((requestCode == TALKIE_NEXT_FORM || requestCode == TALKIE_NEXT_AUDIO) &&
				resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	/**
	 * Adds the location and its label only if the pair is new, so the list and the container stay
	 * one-to-one.
	 */
	private void insertLocationToContainer(final LocationObject loc) {
		if (!checkPickedLocation(loc)) {
			pickedLocations.add(loc);
			
			final TextView tv =  ViewCreator.createTextView(TalkieMainActivity.this,
					ViewCreator.LABEL_TV);
			// Tapping a label removes both the list entry and the view, keeping the selection and
			// the display in step.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickedLocations.remove(loc);
					pickedContainer.removeView(tv);
				}
			});
			tv.setText(loc.name_zh_CN);
			pickedContainer.addView(tv);
			// Evaluated right after an add, so the container is made visible here.
			pickedContainer.setVisibility(
					(pickedSpots.size() == 0 && pickedLocations.size() == 0)?View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * Same flow as insertLocationToContainer, keyed by spot id.
	 */
	private void insertSpotToContainer(final LocationSpotObject spot) {
		if (!checkPickedSpot(spot)) {
			pickedSpots.add(spot);
			
			final TextView tv = ViewCreator.createTextView(TalkieMainActivity.this,
					ViewCreator.LABEL_TV);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickedSpots.remove(spot);
					pickedContainer.removeView(tv);
				}
			});
			tv.setText(spot.name_zh_CN);
			pickedContainer.addView(tv);
			pickedContainer.setVisibility(
					(pickedSpots.size() == 0 && pickedLocations.size() == 0)?View.GONE:View.VISIBLE);
		}
	}

	// This function is to check whether
	// the selected spot is already on the list or not
	private boolean checkPickedSpot(final LocationSpotObject spot) {
		boolean flag = false;
		for (LocationSpotObject s : pickedSpots) {
			// Linear scan; for example, with spots 4 and 9 picked, a spot with id 9 matches even
			// if it is a different object.
			if (s.id == spot.id) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	// This function is to check whether
	// the selected location is already on the list or not
	private boolean checkPickedLocation(final LocationObject loc) {
		boolean flag = false;
		for (LocationObject l : pickedLocations) {
			// Both ids must match; a location with the same upper_id but a different lower_id
			// counts as new.
			if (l.upper_id == loc.upper_id && l.lower_id == loc.lower_id) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	// This function is to initiate and show date picker dialog
	public void showDatePickerDialog() {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog expects, so it is
        // passed through unchanged.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and show it
        DatePickerDialog dpd = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, so 1 is added and single digits are
						// zero-padded; monthOfYear 2 with dayOfMonth 5 gives "-03-05" after the
						// year.
						String tempMonth = (monthOfYear + 1 > 9 ? ""
								+ (monthOfYear + 1) : "0" + (monthOfYear + 1));
						String s = (dayOfMonth > 9 ? "" + dayOfMonth : "0" + dayOfMonth);
						btnPickDate.setText(year + "-" + tempMonth + "-" + s);
					}
				}, mYear, mMonth, mDay);
        // The dialog opens on today's date each time, not on any date picked before.
        dpd.show();
    }
}
