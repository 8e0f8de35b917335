/*
 * Shows the outbound location tab: a list of countries, each with clickable city labels, and a
 * column of letter labels that jump to the first country under that letter. onCreateView inflates
 * and wires the view once, then fillDataIntoViews starts database request 1001.
 * onDBRequestTaskCompleted stores the countries and calls fillDataIntoViews again to fill the
 * adapter and build the letter index. Tapping a country row or a city label opens
 * MainSearchActivity in location mode with the division name, upper_id and lower_id.
 */
package com.norlavex.android.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.main.MainSearchActivity;
import com.norlavex.android.system.database.LocationDbHandler;
import com.norlavex.android.system.database.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.object.LocationObject;
import com.norlavex.android.system.tool.PinYin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class OutboundFragment extends Fragment implements LocationMapInterface, DBRequestInterface {
	private View view;

	private ListView lvLocationLabel;
	private LocationMapListAdapter lvAdapterLocationLabel;
	private ListView lvLocationMap;
	private LocationMapListAdapter lvAdapterLocationMap;
	private LinearLayout lvLocationMapIndexContainer;
	/**
	 * Maps each letter to its first row position, in list order; it is rebuilt on every fill.
	 */
	private HashMap<String, Integer> lvLocationMapIndex;
	/**
	 * Null until request 1001 returns, which makes fillDataIntoViews query instead of display.
	 */
	private List<LocationObject> outBoundCountries;
	private LocationDbHandler db = new LocationDbHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view survives view destruction, so a returning fragment gets the same view
		// without reloading. onDestroyView detaches it from its old parent so it can be added
		// again.
		if (this.view != null) {
			return this.view;
		}
		this.view = inflater.inflate(R.layout.activity_main_tab_location_outbound, container, false);
		this.initiateViewComponents();

		this.fillDataIntoViews();
		return this.view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (view != null) {
			ViewGroup parentViewGroup = (ViewGroup) view.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(view);
			}
		}
	}

	private void initiateViewComponents() {
		this.lvLocationMapIndexContainer = (LinearLayout) view.findViewById(R.id.outbound_map_index);
		this.lvLocationMap = (ListView) view.findViewById(R.id.outbound_map_list);
		// The active flag is true, so every city label is shown per country, and label taps come
		// back through pickMapLocation.
		this.lvAdapterLocationMap = new LocationMapListAdapter(getActivity(), this, true);
		this.lvLocationMap.setAdapter(lvAdapterLocationMap);
		this.lvLocationMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LocationObject loc = lvAdapterLocationMap.getItem(position);
				pickMapLocation(loc);
			}
		});
	}

	/**
	 * Must follow initiateViewComponents, since the else branch uses the adapter. The first call
	 * sends request 1001 with active=1 and returns, and the callback calls back here with the list
	 * set.
	 */
	public void fillDataIntoViews() {
		if (outBoundCountries == null) {
			JSONObject paras = new JSONObject();
			paras.put("active", 1);
			LocationDbRequestTask dbTask = new LocationDbRequestTask(this, getActivity(), 1001, paras, "");
			dbTask.execute();
		} else {
			this.lvAdapterLocationMap.update(outBoundCountries);
			setLocationMapIndexList();
		}
	}

	private void setLocationMapIndexList() {
		lvLocationMapIndex = new LinkedHashMap<String, Integer>();

		for (int i = 0; i < this.lvAdapterLocationMap.getCount(); i++) {
			LocationObject loc = this.lvAdapterLocationMap.getItem(i);
			// The index letter is the first letter of the name's PinYin, upper-cased; for example,
			// a name whose PinYin starts with "fa" files under F.
			String index = PinYin.getPinYin(loc.name_zh_CN).toUpperCase().substring(0, 1);

			// Only the first row per letter is kept. If the list isn't ordered by letter, a letter
			// jumps to its first occurrence: rows B, A, B give B→0 and A→1.
			if (lvLocationMapIndex.get(index) == null) {
				lvLocationMapIndex.put(index, i);
			}
		}

		// Clearing first keeps repeated fills from stacking a second set of letters.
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
					// The tapped label's text is looked up in lvLocationMapIndex to find the row
					// to select.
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

	@Override
	public void onDBRequestTaskCompleted(int identify, List<?> list) {
		switch (identify) {
		case 1001:
			this.outBoundCountries = (List<LocationObject>) list;
			this.fillDataIntoViews();
			break;
		}
	}
}
