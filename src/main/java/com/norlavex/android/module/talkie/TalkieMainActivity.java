/*
 * Lets the user gather places and spots from three picker screens, choose a start date and a day
 * count, and pass them on to a form screen or an audio screen. Picker results come back in
 * onActivityResult as IDs. Those IDs are reloaded from the local database and each entity is added
 * both to pickedLocations or pickedSpots and as a label in pickedContainer. Clicking a label
 * removes its entry from the list and the label from the container, which keeps the two in step.
 * proceedFormOrAudio checks the picks and the date text before starting the next screen, and an OK
 * result from that screen also closes this one.
 */
package com.norlavex.android.module.talkie;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorix.alib.ui.viewgroup.JImageTextButton;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.entity.sub.LocationSpotEntity;
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TalkieMainActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult treats the first three as picker
	 * replies and the last two as next-step replies, and the last two also serve as the mode
	 * argument of proceedFormOrAudio.
	 */
	public static final int TALKIE_PICK_INBOUND = 1001;
	public static final int TALKIE_PICK_OUTBOUND = 1002;
	public static final int TALKIE_PICK_SEARCH = 1003;
	public static final int TALKIE_NEXT_FORM = 1004;
	public static final int TALKIE_NEXT_AUDIO = 1005;

	private ImageButton btnReturn;
	private Button btnForm, btnAudio;
	private JImageTextButton btnPickInbound, btnPickOutbound, btnPickSearch;
	private LabelContainerView pickedContainer;
	/**
	 * Places are matched by their upper_id and lower_id pair and spots by id; checkPickedLocation
	 * and checkPickedSpot keep duplicates out of both lists.
	 */
	private List<LocationEntity> pickedLocations = new ArrayList<LocationEntity>();
	private List<LocationSpotEntity> pickedSpots = new ArrayList<LocationSpotEntity>();
	private TextView btnPickDate;
	private EditText etDays;
	/**
	 * Set to today's date each time the date dialog opens and used only as the dialog's starting
	 * date.
	 */
	private int mYear, mMonth, mDay;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_talkie_main);
		initiateViewComponents();
	}

	private void initiateViewComponents() {
		btnReturn = (ImageButton) this.findViewById(R.id.talkie_main_return);
		btnReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnForm = (Button) this.findViewById(R.id.talkie_next_form);
		btnForm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				proceedFormOrAudio(TALKIE_NEXT_FORM);
			}
		});

		btnAudio = (Button) this.findViewById(R.id.talkie_next_audio);
		btnAudio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				proceedFormOrAudio(TALKIE_NEXT_AUDIO);
			}
		});

		btnPickInbound = (JImageTextButton) this.findViewById(R.id.talkie_pick_inbound);
		btnPickInbound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TalkieMainActivity.this, PickInboundActivity.class);
				TalkieMainActivity.this.startActivityForResult(intent, TALKIE_PICK_INBOUND);
			}
		});

		btnPickOutbound = (JImageTextButton) this.findViewById(R.id.talkie_pick_outbound);
		btnPickOutbound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TalkieMainActivity.this, PickOutboundActivity.class);
				TalkieMainActivity.this.startActivityForResult(intent, TALKIE_PICK_OUTBOUND);
			}
		});

		btnPickSearch = (JImageTextButton) this.findViewById(R.id.talkie_pick_search);
		btnPickSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TalkieMainActivity.this, PickSearchActivity.class);
				TalkieMainActivity.this.startActivityForResult(intent, TALKIE_PICK_SEARCH);
			}
		});

		pickedContainer = (LabelContainerView) this.findViewById(R.id.talkie_city_picked);

		btnPickDate = (TextView) this.findViewById(R.id.talkie_pick_date);
		btnPickDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});

		etDays = (EditText) this.findViewById(R.id.talkie_main_days);
	}

	/**
	 * mode selects the target screen and is reused as its request code, so onActivityResult can
	 * close this screen when that one returns RESULT_OK.
	 */
	private void proceedFormOrAudio(int mode) {
		String message;
		// At least one place or spot must be picked; either list on its own is enough.
		if (pickedSpots.size() == 0 && pickedLocations.size() == 0) {
			message = getString(R.string.msg_talkie_no_city);
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else if (!btnPickDate.getText().toString().contains("-")) {
			message = getString(R.string.msg_talkie_no_date);
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		} else {
			int[] pickedSpotIDs = new int[pickedSpots.size()];
			for (int i = 0; i < pickedSpots.size(); i++)
				pickedSpotIDs[i] = pickedSpots.get(i).id;
			// Places go out as two parallel arrays of equal length, with index i of each belonging
			// to the same place; pickers send results back in the same shape.
			int[] pickedLocUpperIDs = new int[pickedLocations.size()];
			int[] pickedLocLowerIDs = new int[pickedLocations.size()];
			for (int i = 0; i < pickedLocations.size(); i++) {
				pickedLocUpperIDs[i] = pickedLocations.get(i).upper_id;
				pickedLocLowerIDs[i] = pickedLocations.get(i).lower_id;
			}
			// The day count is passed as raw text with no check, so empty input is sent as an
			// empty string.
			String days = etDays.getText().toString();
			String date = btnPickDate.getText().toString();
			Intent i = new Intent(this, mode == TALKIE_NEXT_FORM ? TalkieFormActivity.class : TalkieAudioActivity.class);
			i.putExtra("picked_spot_ids", pickedSpotIDs);
			i.putExtra("picked_loc_uppers", pickedLocUpperIDs);
			i.putExtra("picked_loc_lowers", pickedLocLowerIDs);
			i.putExtra("request_days", days);
			i.putExtra("request_date", date);
			startActivityForResult(i, mode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker results are merged into the current picks rather than replacing them, and a
		// picker that returns a non-OK result or no data changes nothing.
		if (requestCode == TALKIE_PICK_SEARCH || requestCode == TALKIE_PICK_INBOUND || requestCode == TALKIE_PICK_OUTBOUND) {
			if (resultCode == RESULT_OK && data != null) {
				LocationDbHandler db = new LocationDbHandler();

				// Pickers return only IDs, so the entities are reloaded locally to get the names
				// shown on the labels.
				if (data.hasExtra("picked_spot_ids")) {
					int[] pickedSpotIDs = data.getIntArrayExtra("picked_spot_ids");
					List<LocationSpotEntity> spots = db.loadSpotsByIDs(this, pickedSpotIDs);
					for (LocationSpotEntity spot : spots)
						insertSpotToContainer(spot);
				}

				// Both arrays must be present; they are handed to loadLocationByIDs as a pair,
				// index by index.
				if (data.hasExtra("picked_loc_uppers") && data.hasExtra("picked_loc_lowers")) {
					int[] pickedLocUpperIDs = data.getIntArrayExtra("picked_loc_uppers");
					int[] pickedLocLowerIDs = data.getIntArrayExtra("picked_loc_lowers");
					List<LocationEntity> locs = db.loadLocationByIDs(this, pickedLocUpperIDs, pickedLocLowerIDs);
					for (LocationEntity loc : locs)
						insertLocationToContainer(loc);
				}
			}
		} else if (requestCode == TALKIE_NEXT_FORM || requestCode == TALKIE_NEXT_AUDIO) {
			// An OK result from the form or audio screen closes this screen too, so going back
			// skips the selection step.
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	/**
	 * The label's click handler captures loc and removes it with List.remove(Object), which
	 * matches by the entity's equals.
	 */
	private void insertLocationToContainer(final LocationEntity loc) {
		if (!checkPickedLocation(loc)) {
			pickedLocations.add(loc);
			final TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_TV);
			tv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pickedLocations.remove(loc);
					pickedContainer.removeView(tv);
				}
			});
			tv.setText(loc.name_zh_CN);
			pickedContainer.addView(tv);
			// After an add at least one list is non-empty, so this step always makes the container
			// visible.
			pickedContainer.setVisibility(pickedSpots.size() == 0 && pickedLocations.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Works like insertLocationToContainer, but for spots matched by id.
	 */
	private void insertSpotToContainer(final LocationSpotEntity spot) {
		if (!checkPickedSpot(spot)) {
			pickedSpots.add(spot);
			final TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_TV);
			tv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pickedSpots.remove(spot);
					pickedContainer.removeView(tv);
				}
			});
			tv.setText(spot.name_zh_CN);
			pickedContainer.addView(tv);
			pickedContainer.setVisibility(pickedSpots.size() == 0 && pickedLocations.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Linear scan that returns true when a spot with the same id is already picked, so repeated
	 * picker results do not create duplicate labels.
	 */
	private boolean checkPickedSpot(LocationSpotEntity spot) {
		for (LocationSpotEntity s : this.pickedSpots)
			if (s.id == spot.id)
				return true;
		return false;
	}

	/**
	 * A place counts as already picked only when both upper_id and lower_id match.
	 */
	private boolean checkPickedLocation(LocationEntity loc) {
		for (LocationEntity l : this.pickedLocations)
			if (l.upper_id == loc.upper_id && l.lower_id == loc.lower_id)
				return true;
		return false;
	}

	/**
	 * The dialog opens on today's date each time, not on a date chosen earlier.
	 */
	public void showDatePickerDialog() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, hence the +1. Single digits are zero-padded,
				// so month index 2 and day 7 become "03" and "07".
				String tempMonth = (monthOfYear + 1) > 9 ? "" + (monthOfYear + 1) : "0" + (monthOfYear + 1);
				String tempDay = dayOfMonth > 9 ? "" + dayOfMonth : "0" + dayOfMonth;
				btnPickDate.setText(year + "-" + tempMonth + "-" + tempDay);
			}
		}, mYear, mMonth, mDay);
		dpd.show();
	}

}
