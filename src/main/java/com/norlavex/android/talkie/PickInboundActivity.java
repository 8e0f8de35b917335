/*
 * Lets the user pick several locations and return their ID pairs to the caller. The first fill
 * starts a database task for the province list. That task's callback stores the list and fills
 * again, which populates the list and builds a side index of labels. Tapping an entry with a
 * nonzero lower_id picks it at once, while an entry with lower_id 0 opens a floating panel listing
 * its cities. Picks are kept in pickedLocations and mirrored as removable labels, and the save
 * button sends them back as two parallel ID arrays.
 */
package com.norlavex.android.talkie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.location.LocationListAdapter;
import com.norlavex.android.location.LocationMapListAdapter;
import com.norlavex.android.system.database.LocationDbHandler;
import com.norlavex.android.system.database.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.object.LocationObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class PickInboundActivity extends Activity implements LocationMapInterface, DBRequestInterface {
	private ImageButton btnReturn;
	private ImageButton btnSave;
	private LabelContainerView pickedContainer;
	private LinearLayout lvProvinceIndexContainer;
	private ListView lvProvinces;
	private LinearLayout layoutFloatPanel;
	private LinearLayout layoutCitiesPanel;
	private Button tvSelectedProvince;
	private ListView lvCities;
	
	/**
	 * Maps each index label to the first province row carrying it. Insertion order fixes the order
	 * of the index buttons.
	 */
	private HashMap<String, Integer> lvProvinceIndex;
	private LocationMapListAdapter lvAdapterProvinces;
	private LocationListAdapter lvAdapterCities;
	
	/**
	 * Stays null until the database task answers. fillDataIntoViews uses the null to choose
	 * between loading and filling.
	 */
	private List<LocationObject> chinaProvinces;
	/**
	 * Picks in the order they were made, with no two sharing the same upper_id and lower_id pair.
	 */
	private List<LocationObject> pickedLocations = new ArrayList<LocationObject>();
	
	private LocationDbHandler db = new LocationDbHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_talkie_pick_inbound);
		
		initiateViewComponents();
		fillDataIntoViews();
	}
	
	private void initiateViewComponents() {
		// Finishing here sets no result, so the caller receives RESULT_CANCELED and no picks.
		btnReturn = (ImageButton) findViewById(R.id.talkie_pick_inbound_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btnSave = (ImageButton) findViewById(R.id.talkie_pick_inbound_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Position i in both arrays belongs to the same pick, so the caller must read them
				// together. With no picks, both arrays are empty.
				int[] pickedLocUpperIDs = new int[pickedLocations.size()];
				int[] pickedLocLowerIDs = new int[pickedLocations.size()];
				
				for (int i = 0; i < pickedLocations.size(); i++) {
					pickedLocUpperIDs[i] = pickedLocations.get(i).upper_id;
					pickedLocLowerIDs[i] = pickedLocations.get(i).lower_id;
				}
				
				// Reuses the intent that started this activity to carry the result, which is
				// returned with RESULT_OK.
				Intent intent = getIntent();
				
				intent.putExtra("picked_loc_uppers", pickedLocUpperIDs);
				intent.putExtra("picked_loc_lowers", pickedLocLowerIDs);
				setResult(RESULT_OK, intent);
				
				finish();
			}
		});
		
		pickedContainer = (LabelContainerView) findViewById(R.id.talkie_pick_inbound_picked);
		
		lvProvinceIndexContainer = (LinearLayout) findViewById(R.id.talkie_pick_inbound_province_index);
		
		lvProvinces = (ListView) findViewById(R.id.talkie_pick_inbound_province_list);
		lvAdapterProvinces = new LocationMapListAdapter(this, this, true);
		lvProvinces.setAdapter(lvAdapterProvinces);
		lvProvinces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationObject province = lvAdapterProvinces.getItem(position);
				pickMapLocation(province);
			}
		});
		
		layoutFloatPanel = (LinearLayout) findViewById(R.id.talkie_pick_inbound_float_panel);
		layoutFloatPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cities panel consumes its own clicks, so only clicks outside it land here
				// and close the floating panel.
				YoYo.with(Techniques.FadeOut).duration(400).playOn(layoutFloatPanel);
				layoutFloatPanel.setVisibility(View.GONE);
			}
		});
		layoutCitiesPanel = (LinearLayout) findViewById(R.id.talkie_pick_inbound_city_container);
		// Consumes clicks so they do not reach the float panel behind it
		layoutCitiesPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		tvSelectedProvince = (Button) findViewById(R.id.talkie_pick_inbound_province);
		
		lvCities = (ListView) findViewById(R.id.talkie_pick_inbound_city_list);
		lvAdapterCities = new LocationListAdapter(this);
		lvCities.setAdapter(lvAdapterCities);
		lvCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				insertLocationToContainer(lvAdapterCities.getItem(position));
			}
		});
	}
	
	public void fillDataIntoViews() {
		// First call: request the active locations with request code 1000, which
		// onDBRequestTaskCompleted matches in order to call back here.
		if (chinaProvinces == null) {
			JSONObject paras = new JSONObject();
			paras.put("active", 1);
			LocationDbRequestTask dbTask = new LocationDbRequestTask(this, this, 1000, paras, getString(R.string.msg_request));
			dbTask.execute();
		}
		else {
			// Later call with data: make sure no city panel is left open, then show the list and
			// rebuild the index.
			if (layoutFloatPanel.getVisibility() != View.GONE) {
				layoutFloatPanel.setVisibility(View.GONE);
			}
			lvAdapterProvinces.update(chinaProvinces);
			setLocationMapIndexList();
		}
	}
	
	private void setLocationMapIndexList() {
		lvProvinceIndex = new LinkedHashMap<String, Integer>();
		
		// Asset lines are read as id,label pairs keyed by the integer id. A read error returns
		// before any index button is built.
		SparseArray<String> indexMap = new SparseArray<String>();
		try {
		    String line;
		    InputStream in = getAssets().open("db_province_abbr.csv");
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    for (line = reader.readLine(); line != null; line = reader.readLine()) {
		    	indexMap.put(Integer.parseInt(line.split(",")[0]), line.split(",")[1]);
		    }
		} catch (IOException e) {
			return;
		}
		
		String index;
		for (int i = 0; i < lvAdapterProvinces.getCount(); i++) {
			LocationObject loc = lvAdapterProvinces.getItem(i);
			// The label comes from the asset by upper_id, or else from the first two characters of
			// name_zh_CN. If rows 0 and 1 share a label, it maps to 0 only, because later rows are
			// skipped.
			index = indexMap.get(loc.upper_id, loc.name_zh_CN.substring(0, 2));
			
			if (lvProvinceIndex.get(index) == null) {
				lvProvinceIndex.put(index, i);
			}
		}
		
		// Old buttons are cleared first so that repeated fills do not stack duplicate index
		// entries.
		lvProvinceIndexContainer.removeAllViewsInLayout();
		List<String> indexList = new ArrayList<>(lvProvinceIndex.keySet());
		for (String label : indexList) {
			TextView textView = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
			textView.setText(label);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	lp.setMargins(0, 2, 0, 3);
	    	textView.setLayoutParams(lp);
	    	textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView selectedIndex = (TextView) v;
					// Jumps the province list to the first row stored for the tapped label.
					lvProvinces.setSelection(lvProvinceIndex.get(selectedIndex.getText()));
				}
			});
			lvProvinceIndexContainer.addView(textView);
		}
	}
	
	@Override
	public void pickMapLocation(final LocationObject loc) {
		// lower_id 0 marks an entry whose children are listed in the floating panel. Any other
		// value is picked directly.
		if (loc.lower_id != 0) {
			insertLocationToContainer(loc);
		}
		else {
			// The panel is made visible before the fade-in so that the animation runs on a shown
			// view.
			layoutFloatPanel.setVisibility(View.VISIBLE);
			fillCitiesPanel(loc);
			YoYo.with(Techniques.FadeIn).duration(400).playOn(layoutFloatPanel);
			YoYo.with(Techniques.BounceInRight).duration(400).playOn(layoutCitiesPanel);
		}
	}
	
	private void fillCitiesPanel(final LocationObject province) {
		// The loader returns the child list directly, on the calling thread, before the panel is
		// filled.
		List<LocationObject> cities = db.loadChinaProvinceCities(this, province, true);
		
		// The entry with upper_id 3145728 and lower_id 0 shows a placeholder label and cannot be
		// picked from the header. Any other entry can be picked as a whole by tapping the header.
		tvSelectedProvince.setText(
				(province.upper_id == 3145728 && province.lower_id == 0)
				? getString(R.string.location_province_null)
				: province.name_zh_CN);
		tvSelectedProvince.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (province.upper_id != 3145728 || province.lower_id != 0) {
					insertLocationToContainer(province);
				}
			}
		});
		
		lvAdapterCities.update(cities);
	}
	
	private void insertLocationToContainer(final LocationObject loc) {
		// Duplicates by ID pair are ignored, so tapping an already picked entry changes nothing.
		if (!checkPickedLocation(loc)) {
			pickedLocations.add(loc);
			final TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_TV);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a label removes that pick and its view, and hides the container once
					// no picks remain.
					pickedLocations.remove(loc);
					pickedContainer.removeView(tv);
					
					pickedContainer.setVisibility(
							pickedLocations.size() > 0
							? View.VISIBLE
							: View.GONE);
				}
			});
			tv.setText(loc.name_zh_CN);
			pickedContainer.addView(tv);
			
			pickedContainer.setVisibility(
					pickedLocations.size() > 0
					? View.VISIBLE
					: View.GONE);
		}
	}
	
	/**
	 * Linear scan comparing upper_id and lower_id rather than object identity, so separately
	 * loaded copies of one location count as the same pick.
	 */
	private boolean checkPickedLocation(final LocationObject loc) {
		boolean exists = false;
		for (LocationObject l : pickedLocations) {
			if (l.upper_id == loc.upper_id && l.lower_id == loc.lower_id) {
				exists = true;
				break;
			}
		}
		
		return exists;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDBRequestTaskCompleted(int identify, List<?> list) {
		switch (identify) {
		case 1000:
			// Request 1000 delivers the location list, and filling again now takes the populated
			// branch.
			chinaProvinces = (List<LocationObject>) list;
			fillDataIntoViews();
			break;
			
		default:
			break;
		}
	}
}
