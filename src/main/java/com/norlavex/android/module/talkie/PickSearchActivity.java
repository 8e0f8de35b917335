/*
 * Lets the user search locations and spots by keyword and collect picks. The picks go back to the
 * caller as spot ids plus parallel upper and lower location ids. A search queries
 * LocationDbHandler synchronously and lists the candidates. A tap inside a candidate row arrives
 * through onInnerClick, which reloads the full spot or location by id and adds it as a removable
 * label. Recent keywords are kept in SharedPreferences as one comma-joined string, newest first,
 * and shown as labels that rerun the search when tapped.
 */
package com.norlavex.android.module.talkie;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.entity.sub.LocationPickObject;
import com.norlavex.android.entity.sub.LocationSpotEntity;
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.system.library.interfaces.AdapterCallbackInterface;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.List;

public class PickSearchActivity extends Activity implements AdapterCallbackInterface {
	
	private ImageButton btnReturn;
	private ImageButton btnSaving;

	private EditText etSearchInput;
	private ImageView ivSearchBtn;
	private LabelContainerView containerHistory;
	private LabelContainerView pickedContainer;
	private ListView lvCandidates;
	private PickSearchListAdapter lvAdapterCandidates;

	/**
	 * Picks are held by kind: spots are matched by id, and locations by their upper_id and
	 * lower_id pair.
	 */
	private List<LocationEntity> pickedLocations = new ArrayList<LocationEntity>();
	private List<LocationSpotEntity> pickedSpots = new ArrayList<LocationSpotEntity>();
	/**
	 * The last search result, replaced whole by each non-empty search.
	 */
	private List<LocationPickObject> candidates = new ArrayList<LocationPickObject>();
    private LocationDbHandler db = new LocationDbHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_talkie_pick_search);

        initiateViewComponents();
        // The input is still empty here, so this only shows the stored history and writes nothing.
        refreshHistory();
	}

	private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.talkie_pick_loc_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

		btnSaving = (ImageButton)findViewById(R.id.talkie_pick_loc_save);
		btnSaving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                // Spot ids go in one array and locations in two parallel arrays, where index i of
                // the upper and lower arrays belongs to the same location.
                int[] pickedSpotIDs = new int[pickedSpots.size()];
                for (int i=0; i<pickedSpots.size(); i++) {
                    pickedSpotIDs[i] = pickedSpots.get(i).id;
                }

                int[] pickedLocUpperIDs = new int[pickedLocations.size()];
                int[] pickedLocLowerIDs = new int[pickedLocations.size()];
                for (int i=0; i<pickedLocations.size(); i++) {
                    pickedLocUpperIDs[i] = pickedLocations.get(i).upper_id;
                    pickedLocLowerIDs[i] = pickedLocations.get(i).lower_id;
                }

                Intent intent = getIntent();
                intent.putExtra("picked_spot_ids", pickedSpotIDs);
                intent.putExtra("picked_loc_uppers", pickedLocUpperIDs);
                intent.putExtra("picked_loc_lowers", pickedLocLowerIDs);
                setResult(RESULT_OK, intent);

                finish();
			}
		});

        containerHistory = (LabelContainerView) findViewById(R.id.talkie_pick_loc_search_history);
        pickedContainer = (LabelContainerView) findViewById(R.id.talkie_pick_loc_picked);
        etSearchInput = (EditText) findViewById(R.id.talkie_pick_loc_search_input);

        ivSearchBtn = (ImageButton) findViewById(R.id.talkie_pick_loc_search_btn);
        ivSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tool.closeSoftKeyboard(PickSearchActivity.this, view);
                // History is updated from the current input before the search runs, so the keyword
                // is stored even when the search finds nothing.
                refreshHistory();
                search();
            }
        });

        lvCandidates = (ListView) findViewById(R.id.talkie_pick_loc_search_listview);
        lvAdapterCandidates = new PickSearchListAdapter(this, this);
        lvCandidates.setAdapter(lvAdapterCandidates);
	}

    @Override
    public void onInnerClick (int position, String type) {
        // Candidate rows carry only ids, so the full entity is reloaded by id. Nothing is added if
        // the lookup returns no rows.
        LocationPickObject loc = lvAdapterCandidates.getItem(position);
        // spot_id of -1 marks a plain location rather than a spot
        if (loc.spot_id != -1) {
            List<LocationSpotEntity> temp = db.loadSpotsByIDs(this, new int[]{loc.spot_id});
            if (temp.size() > 0) insertSpotToContainer(temp.get(0));
        } else {
            List<LocationEntity> tempLoc = db.loadLocationByIDs(this, new int[]{loc.upper_id}, new int[]{loc.lower_id});
            if (tempLoc.size() > 0) insertLocationToContainer(tempLoc.get(0));
        }
    }

    private void search() {

        String keyword = etSearchInput.getText().toString();

        // An empty keyword leaves the previous candidates on screen.
        if (keyword.length() == 0) {
            return;
        } else {
            candidates = db.loadLocationByKeyword(this, keyword);
            lvAdapterCandidates.update(candidates);
            // Scrolls back to the top for the new result.
            lvCandidates.setSelection(0);
        }
    }

	/**
	 * Adds a location label unless the same id pair is already picked; tapping the label removes
	 * both the pick and the label.
	 */
	private void insertLocationToContainer(final LocationEntity loc) {
		if (!checkPickedLocation(loc)) {
			pickedLocations.add(loc);

			final TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_TV);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pickedLocations.remove(loc);
					pickedContainer.removeView(tv);
				}
			});
			tv.setText(loc.name_zh_CN);
			pickedContainer.addView(tv);
		}
	}

	/**
	 * Adds a spot label unless a spot with the same id is already picked; tapping the label
	 * removes both the pick and the label.
	 */
	private void insertSpotToContainer(final LocationSpotEntity spot) {
		if (!checkPickedSpot(spot)) {
			pickedSpots.add(spot);

			final TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_TV);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pickedSpots.remove(spot);
					pickedContainer.removeView(tv);
				}
			});
			tv.setText(spot.name_zh_CN);
			pickedContainer.addView(tv);
		}
	}

    private boolean checkPickedSpot(LocationSpotEntity spot) {
        boolean picked = false;
        for (LocationSpotEntity s : pickedSpots) {
            if (s.id == spot.id) {
                picked = true;
                break;
            }
        }
        return picked;
    }

    private boolean checkPickedLocation(LocationEntity loc) {
        boolean picked = false;
        for (LocationEntity l : pickedLocations) {
            if (l.upper_id == loc.upper_id && l.lower_id == loc.lower_id) {
                picked = true;
                break;
            }
        }
        return picked;
    }

	/**
	 * Reads the stored history. If the input holds a keyword, it moves or adds that keyword to the
	 * front and writes the list back. It then redraws the history labels.
	 */
	private void refreshHistory() {
		
		String keyword = etSearchInput.getText().toString();
		
		SharedPreferences sp = getSharedPreferences("tt_account", MODE_PRIVATE);
		// The stored form joins the entries with commas, each followed by one, for example
		// "c,b,a,".
		String record = sp.getString("tt_account_search_history", "");
		
		List<String> histories = new ArrayList<String>();

		String[] records;
		if (record != null && record.length() > 0) {
			records = record.split(",");
			for (int i=0; i<records.length; i++) {

				// Empty segments and repeats are skipped, and reading stops once more than ten
				// entries are collected.
				if (records[i].length() > 0 && !histories.contains(records[i])) {
					histories.add(records[i]);
				}

				if (histories.size() > 10) {
					break;
				}
			}
		}

		if (keyword.length() > 0) {
			// A repeated keyword is removed first so that it is not stored twice. For example,
			// stored "c,b,a," with keyword "b" becomes "b,c,a,".
			if (histories.contains(keyword)) {
				histories.remove(keyword);
			}
			
			record = "";
			record += keyword + ",";
			
			// Older entries are written after the keyword in their stored order. For
			// example, a stored "c,b,a," with keyword "d" becomes "d,c,b,a,".
			for (int i=0; i<histories.size(); i++) {
				record += histories.get(i) + ",";
			}

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("tt_account_search_history", record);
			// commit writes synchronously before the labels are redrawn.
			editor.commit();
			
			// The keyword is put first in the displayed list too, matching the order stored
			// above.
			histories.add(0, keyword);
		}
		
		containerHistory.removeAllViewsInLayout();
		
		// With no history, a single hint label is shown instead.
		if (histories.size() == 0) {
			TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
			tv.setText(getString(R.string.search_navi_history_empty_hint));
			containerHistory.addView(tv);
		}

		// At most ten labels are drawn, even if more entries were read.
		for (int i=0; i<Math.min(histories.size(), 10); i++) {
			final String temp = histories.get(i);
			TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
			tv.setText(temp);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pickHistory(temp);
				}
			});
			containerHistory.addView(tv);
		}
	}
	
	/**
	 * Fills the input and searches without calling refreshHistory, so the stored order is left
	 * unchanged.
	 */
	private void pickHistory(final String record) {
		etSearchInput.setText(record);
        search();
	}

}
