/*
 * Shows the domestic location tab: a list of provinces, each with clickable city labels, plus a
 * column of index labels that jump the list to a row. onCreateView inflates and wires the view
 * once, then fillDataIntoViews starts an async database request. Its callback,
 * onDBRequestTaskCompleted, stores the provinces and calls fillDataIntoViews again, which fills
 * the map adapter and builds the index column. Picking a province row, a city label or the spot
 * location button opens MainSearchActivity in location mode with the division's name and ids.
 * Picking a spot row opens it in spot mode.
 */
package com.norlavex.android.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.main.MainSearchActivity;
import com.norlavex.android.system.database.LocationDbHandler;
import com.norlavex.android.system.database.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.object.LocationObject;
import com.norlavex.android.system.object.LocationSpotObject;
import com.norlavex.android.system.tool.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class InboundFragment extends Fragment implements LocationMapInterface, DBRequestInterface {

	private View view;
	private LinearLayout layoutSpotPanel;
	private LinearLayout layoutFloatPanel;
	private Button tvLocationSpotLoc;
	private ListView lvLocationSpots;
	private LocationSpotListAdapter lvAdapterLocationSpots;
	private ListView lvLocationMap;
	private LocationMapListAdapter lvAdapterLocationMap;
	private LinearLayout lvLocationMapIndexContainer;
	/**
	 * Maps each index label to the first list position whose province yields that label. It is
	 * rebuilt by setLocationMapIndexList and read by the label click handlers.
	 */
	private HashMap<String, Integer> lvLocationMapIndex;
	/**
	 * Null until the database task returns; fillDataIntoViews uses null to decide whether to query
	 * or to display.
	 */
	private List<LocationObject> chinaProvinces;
	private LocationDbHandler db = new LocationDbHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept when the view is destroyed, so a returning fragment reuses it and skips
		// inflation, wiring and loading.
		if (view != null) {
			return view;
		}
		view = inflater.inflate(R.layout.activity_main_tab_location_inbound, container, false);
		initiateViewComponents();
		fillDataIntoViews();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (view != null) {
			// The cached view must be removed from its old parent because onCreateView hands the
			// same view back, and Android refuses to add a view that still has a parent.
			ViewGroup parentViewGroup = (ViewGroup) view.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(view);
			}
		}
	}

	private void initiateViewComponents() {
		// Initiate all the UI components
		this.tvLocationSpotLoc = (Button) view.findViewById(R.id.inbound_spot_loc);
		this.lvLocationSpots = (ListView) view.findViewById(R.id.inbound_spot_list);
		this.lvAdapterLocationSpots = new LocationSpotListAdapter(getActivity());
		this.lvLocationSpots.setAdapter(lvAdapterLocationSpots);
		this.lvLocationSpots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent intent = new Intent(getActivity(), MainSearchActivity.class);
				intent.putExtra("mode", MainSearchActivity.MODE.SPOT);
				intent.putExtra("spot_id", lvAdapterLocationSpots.getItem(position).id);
				intent.putExtra("spot_name", lvAdapterLocationSpots.getItem(position).name_zh_CN);
				startActivity(intent);
			}
		});
		
		this.layoutSpotPanel = (LinearLayout) view.findViewById(R.id.inbound_spot_container);
		// An empty listener still makes the panel clickable, so taps on it are consumed instead of
		// reaching views underneath.
		this.layoutSpotPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
			}
		});
		this.layoutFloatPanel = (LinearLayout) view.findViewById(R.id.inbound_float_panel);
		this.layoutFloatPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// Visibility is set to GONE right after the fade starts, so the panel stops taking
				// space at once.
				YoYo.with(Techniques.FadeOut).duration(400).playOn(layoutFloatPanel);
				layoutFloatPanel.setVisibility(View.GONE);
			}
		});
		this.lvLocationMapIndexContainer = (LinearLayout) view.findViewById(R.id.inbound_map_index);
		this.lvLocationMap = (ListView) view.findViewById(R.id.inbound_map_list);
		// true is the adapter's active flag, so every city of a province is shown rather than at
		// most ten. This fragment receives city label clicks through pickMapLocation.
		this.lvAdapterLocationMap = new LocationMapListAdapter(getActivity(), this, true);
		this.lvLocationMap.setAdapter(lvAdapterLocationMap);
		this.lvLocationMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LocationObject loc = lvAdapterLocationMap.getItem(position);

				// A row with upper_id 3145728 and lower_id 0 opens nothing; the adapter shows that
				// same pair with the location_province_null string instead of a name.
				if (loc.lower_id != 0 || loc.upper_id != 3145728) {
					pickMapLocation(loc);
				}
			}
		});
	}

	/**
	 * Must run after initiateViewComponents, since the else branch uses the map adapter and the
	 * float panel. On the first call it starts request 1000 with active=1 and returns, and the
	 * list arrives later through onDBRequestTaskCompleted, which calls back here.
	 */
	public void fillDataIntoViews() {
		if (chinaProvinces == null) {
			JSONObject paras = new JSONObject();
			paras.put("active", 1);
			LocationDbRequestTask dbTask = new LocationDbRequestTask(this, getActivity(), 1000, paras, "");
			dbTask.execute();
		} else {
			// Once data is loaded, the float panel is hidden before the provinces are shown.
			if (layoutFloatPanel.getVisibility() != View.GONE) {
				layoutFloatPanel.setVisibility(View.GONE);
			}
			this.lvAdapterLocationMap.update(chinaProvinces);
			setLocationMapIndexList();
		}
	}

	/**
	 * Builds the index column in two passes: an asset CSV supplies labels keyed by upper_id, then
	 * each adapter row contributes its label, and the first row that used a label is kept.
	 */
	private void setLocationMapIndexList() {
		lvLocationMapIndex = new LinkedHashMap<String, Integer>();
		InputStream inPro;
		BufferedReader readerPro;
		String strLine;
		SparseArray<String> indexMap = new SparseArray<String>();

		try {
			inPro = getActivity().getAssets().open("db_province_abbr.csv");
			readerPro = new BufferedReader(new InputStreamReader(inPro));
			// Every line must hold an integer, a comma and a label, since only IOException is
			// caught here.
			strLine = readerPro.readLine();

			while (strLine != null) {
				indexMap.put(Integer.parseInt(strLine.split(",")[0]), strLine.split(",")[1]);
				strLine = readerPro.readLine();
			}
		} catch (IOException e1) {
			// If the asset can't be read, the index map stays empty and the labels already in the
			// column are left in place.
			return;
		}

		for (int i = 0; i < this.lvAdapterLocationMap.getCount(); i++) {
			LocationObject loc = this.lvAdapterLocationMap.getItem(i);
			// Rows without a CSV entry fall back to the first two characters of their name, so the
			// name must have at least two.
			String index = indexMap.get(loc.upper_id, loc.name_zh_CN.substring(0, 2));

			// Only the first position per label is kept. For example, labels A, B, A at rows 0, 1,
			// 2 give A→0 and B→1, and the LinkedHashMap keeps that order for the column.
			if (lvLocationMapIndex.get(index) == null) {
				lvLocationMapIndex.put(index, i);
			}
		}

		// Old labels are removed before new ones are added, so repeated calls don't stack
		// duplicate columns.
		this.lvLocationMapIndexContainer.removeAllViewsInLayout();
		List<String> indexList = new ArrayList<String>(lvLocationMapIndex.keySet());

		for (String index : indexList) {
			TextView textView = ViewCreator.createTextView(getActivity(), ViewCreator.LABEL_BORDER);
			textView.setText(index);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 2, 0, 3);
			textView.setLayoutParams(lp);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView selectedIndex = (TextView) v;
					// The label's text is the key back into lvLocationMapIndex and gives the row
					// to scroll to.
					lvLocationMap.setSelection(lvLocationMapIndex.get(selectedIndex.getText()));
				}
			});
			this.lvLocationMapIndexContainer.addView(textView);
		}
	}

	@Override
	public void pickMapLocation(LocationObject loc) {
		Intent intent = new Intent(getActivity(), MainSearchActivity.class);
		intent.putExtra("mode", MainSearchActivity.MODE.LOCATION);
		intent.putExtra("division_name", loc.name_zh_CN);
		intent.putExtra("division_upper", loc.upper_id);
		intent.putExtra("division_lower", loc.lower_id);
		startActivity(intent);
	}

	/**
	 * Chooses the spot query from lower_id: when getIntegerHexLeft gives "0000", spots are loaded
	 * by upper location, otherwise with loadSpotsByD3Location. The result replaces the spot list.
	 */
	private void fillSpotPanel(final LocationObject pickedLocation) {
		List<LocationSpotObject> spots;

		if (Tool.getIntegerHexLeft(pickedLocation.lower_id).equals("0000")) {
			spots = db.loadSpotsByUpperLocation(getActivity(), pickedLocation, true);
		} else {
			spots = db.loadSpotsByD3Location(getActivity(), pickedLocation, true);
		}

		// This is the same special pair as in the map list: upper_id 3145728 with lower_id 0 shows
		// the location_province_null string.
		tvLocationSpotLoc.setText(pickedLocation.upper_id == 3145728 && pickedLocation.lower_id == 0 ? getString(R.string.location_province_null) : pickedLocation.name_zh_CN);
		tvLocationSpotLoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				Intent intent = new Intent(getActivity(), MainSearchActivity.class);
				intent.putExtra("mode", MainSearchActivity.MODE.LOCATION);
				intent.putExtra("division_name", pickedLocation.name_zh_CN);
				intent.putExtra("division_upper", pickedLocation.upper_id);
				intent.putExtra("division_lower", pickedLocation.lower_id);
				startActivity(intent);
			}

		});
		lvAdapterLocationSpots.update(spots);
	}

	@Override
	public void onDBRequestTaskCompleted(int identify, List<?> list) {
		switch (identify) {
		case 1000:
			this.chinaProvinces = (List<LocationObject>) list;
			fillDataIntoViews();
			break;
		}
	}
}
