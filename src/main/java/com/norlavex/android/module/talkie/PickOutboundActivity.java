/*
 * Lets the user pick outbound countries and cities and returns them to the caller as two parallel
 * id arrays. Country data is loaded once through an asynchronous LocationDbRequestTask. Its
 * completion callback stores the list and calls fillDataIntoViews again, which filters by the
 * chosen world region, feeds the country list and rebuilds the first-letter index. Tapping a
 * country opens a floating cities panel. Other entries and city rows are added to pickedLocations,
 * which is mirrored by removable labels in pickedContainer. The world map hides on downward scroll
 * or after a region pick, and comes back when the region label is tapped.
 */
package com.norlavex.android.module.talkie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.utils.PinYin;
import android.animation.Animator;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.module.location.LocationListAdapter;
import com.norlavex.android.module.location.LocationMapListAdapter;
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.service.data.sql.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.DirectionAwareListView;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.library.view.WorldMapContainer;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * The activity is handed to the country adapter and to the database task, and gets their results
 * back through pickMapLocation and onDBRequestTaskCompleted.
 */
public class PickOutboundActivity extends Activity implements LocationMapInterface, DBRequestInterface {

	private ImageButton btnReturn;
    private ImageButton btnSave;

	private WorldMapContainer containerRegionMap;
	private Button btnRegionAsia;
	private Button btnRegionNA;
	private Button btnRegionSA;
	private Button btnRegionOC;
	private Button btnRegionEURO;
    private TextView pickedRegionText;

	private LabelContainerView pickedContainer;

    private DirectionAwareListView lvCountries;
    private LocationMapListAdapter lvAdapterCountries;
    private LinearLayout lvCountriesIndexContainer;
    /**
     * Maps each upper-case first letter of a country's pinyin name to the adapter position of the
     * first country with that letter. It is rebuilt on every filter pass.
     */
    private HashMap<String, Integer> lvCountriesIndex;

	private LinearLayout layoutFloatPanel;
	private LinearLayout layoutCitiesPanel;
	private Button tvSelectedCountry;
	private ListView lvCities;
	private LocationListAdapter lvAdapterCities;

    private LocationDbHandler db = new LocationDbHandler();

    /**
     * Two-letter region code chosen on the map and compared with the values in countryRegionMap.
     * The empty string means no filter, so every loaded country is shown.
     */
    private String regionFilter = "";

	/**
	 * Current picks in insertion order. An entry counts as already picked when both upper_id and
	 * lower_id match an existing one. The save handler turns this list into the result arrays.
	 */
	private List<LocationEntity> pickedLocations = new ArrayList<LocationEntity>();
    /**
     * Every active country from the database, or null until the asynchronous load completes.
     * fillDataIntoViews uses null to decide whether to start that load.
     */
    private List<LocationEntity> countriesFull;
    /**
     * What the country list shows. With no region chosen it is the same list object as
     * countriesFull; otherwise it is a new filtered list.
     */
    private List<LocationEntity> countriesDisplay;
    /**
     * Maps a country's upper_id to its region code and is loaded lazily by setCountryRegionMap.
     */
    private HashMap<Integer, String> countryRegionMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_talkie_pick_outbound);

        // Views and listeners must exist before fillDataIntoViews runs, because its later pass and
        // the load callback reach layoutFloatPanel and the adapters.
        initiateViewComponents();
        fillDataIntoViews();
	}

    private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.talkie_pick_outbound_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSave = (ImageButton) findViewById(R.id.talkie_pick_outbound_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds two parallel arrays in which index i of each holds the upper and lower id
                // of the same pick, so a caller must read them together. With no picks both arrays
                // are empty and RESULT_OK is still sent.
                int[] pickedLocUpperIDs = new int[pickedLocations.size()];
                int[] pickedLocLowerIDs = new int[pickedLocations.size()];
                for (int i = 0; i < pickedLocations.size(); i++) {
                    pickedLocUpperIDs[i] = pickedLocations.get(i).upper_id;
                    pickedLocLowerIDs[i] = pickedLocations.get(i).lower_id;
                }

                // The extras are written onto the intent that started this activity, which is then
                // handed back as the result.
                Intent intent = getIntent();
                intent.putExtra("picked_loc_uppers", pickedLocUpperIDs);
                intent.putExtra("picked_loc_lowers", pickedLocLowerIDs);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

		//-- World Map Region Selection

        containerRegionMap = (WorldMapContainer) findViewById(R.id.outbound_map);

		btnRegionAsia = (Button) findViewById(R.id.outbound_map_asia);
		// Each region button gets its own listener instance. The listener reads the region from
		// the tapped view's tag, not from which button field it belongs to.
		btnRegionAsia.setOnClickListener(new OnWorldRegionClickListener());

		btnRegionNA = (Button) findViewById(R.id.outbound_map_na);
		btnRegionNA.setOnClickListener(new OnWorldRegionClickListener());

		btnRegionSA = (Button) findViewById(R.id.outbound_map_sa);
        btnRegionSA.setOnClickListener(new OnWorldRegionClickListener());

		btnRegionOC = (Button) findViewById(R.id.outbound_map_oc);
        btnRegionOC.setOnClickListener(new OnWorldRegionClickListener());

		btnRegionEURO = (Button) findViewById(R.id.outbound_map_euro);
        btnRegionEURO.setOnClickListener(new OnWorldRegionClickListener());

        pickedRegionText = (TextView) findViewById(R.id.outbound_map_indicator);
        pickedRegionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Brings the map back with a short fade-in after scrolling or a region pick has
                // hidden it.
                YoYo.with(Techniques.FadeInDown)
                        .duration(200)
                        .playOn(containerRegionMap);
                containerRegionMap.setVisibility(View.VISIBLE);
            }
        });
        //-- Picked Locations

		pickedContainer = (LabelContainerView) findViewById(R.id.talkie_pick_outbound_picked);

        //-- Location List and Map

        lvCountriesIndexContainer = (LinearLayout) findViewById(R.id.talkie_pick_outbound_country_index);
        lvCountries = (DirectionAwareListView) findViewById(R.id.talkie_pick_outbound_country_list);
        lvAdapterCountries = new LocationMapListAdapter(this, this, true);
        lvCountries.setAdapter(lvAdapterCountries);
        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LocationEntity country = lvAdapterCountries.getItem(i);
                // A tapped row takes the same path as a map pick: a country opens the cities panel
                // and anything else is added directly.
                pickMapLocation(country);
            }
        });
        lvCountries.setOnDetectScrollListener(new DirectionAwareListView.OnDetectScrollListener() {

            // Set while the fade-out runs, so repeated down-scroll events do not start it again.
            // It is cleared when the animation ends.
            boolean triggering = false;

            @Override
            public void onUpScrolling() {}

            @Override
            public void onDownScrolling() {

                // Acts only while the map is visible, so a downward scroll collapses the map once.
                if (containerRegionMap.getVisibility() == View.VISIBLE && !triggering) {
                    triggering = true;
                    YoYo.with(Techniques.FadeOutUp)
                            .withListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    // The map is set GONE only after the animation finishes;
                                    // hiding it earlier would cut the fade short.
                                    containerRegionMap.setVisibility(View.GONE);
                                    triggering = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            }).duration(200)
                            .playOn(containerRegionMap);
                }
            }
        });

        //-- City List and Cities Panel

		layoutFloatPanel = (LinearLayout) findViewById(R.id.talkie_pick_outbound_float_panel);
		layoutFloatPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the float panel closes it. Its visibility changes at once while the
				// fade-out is started.
				YoYo.with(Techniques.FadeOut)
						.duration(400)
						.playOn(layoutFloatPanel);
				layoutFloatPanel.setVisibility(View.GONE);
			}
		});

		layoutCitiesPanel = (LinearLayout) findViewById(R.id.talkie_pick_outbound_city_container);
		// The empty listener makes the cities panel clickable, so taps on it are consumed there
		// instead of reaching views beneath it, such as the float panel with its close handler.
		layoutCitiesPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {}
		});

		tvSelectedCountry = (Button) findViewById(R.id.talkie_pick_outbound_country);

		lvCities = (ListView) findViewById(R.id.talkie_pick_outbound_city_list);
		lvAdapterCities = new LocationListAdapter(this);
		lvCities.setAdapter(lvAdapterCities);
		lvCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				LocationEntity city = lvAdapterCities.getItem(i);
				// A city row is picked straight away, and insertLocationToContainer ignores
				// duplicates.
				insertLocationToContainer(city);
			}
		});
	}

	/**
	 * Runs in two phases. While countriesFull is null it only starts the asynchronous load. Once
	 * the callback has stored the data, it filters, updates the list and rebuilds the index.
	 */
	public void fillDataIntoViews() {

        if (countriesFull == null) {

            //-- Reload all active uppers

            JSONObject dbPara = new JSONObject();
            // Only active countries are requested.
            dbPara.put("active", 1);

            // The task reports back through onDBRequestTaskCompleted, which stores countriesFull
            // and calls this method again to reach the else branch.
            LocationDbRequestTask dbTask = new LocationDbRequestTask(this, this, LocationDbRequestTask.LOAD_OUTBOUND_COUNTRY, dbPara, getString(R.string.msg_request));
            dbTask.execute();

        } else {

            // Any open cities panel is closed because the country list under it is about to
            // change.
            if (layoutFloatPanel.getVisibility() != View.GONE) {
                layoutFloatPanel.setVisibility(View.GONE);
            }

            //-- Filtering

            setCountryRegionMap();
            if (regionFilter.length() == 0) {
                countriesDisplay = countriesFull;
            } else {

                countriesDisplay = new ArrayList<LocationEntity>();

                for (LocationEntity loc : countriesFull) {
                    // The containsKey check drops countries with no region entry, so they never
                    // show under any filter. The region map is loaded above, before filtering.
                    if (countryRegionMap.containsKey(loc.upper_id) && countryRegionMap.get(loc.upper_id).equals(regionFilter)) {
                        countriesDisplay.add(loc);
                    }
                }
            }

            // Every later step reads positions from the adapter, so it must hold the filtered list
            // first.
            lvAdapterCountries.update(countriesDisplay);

            // The letter index reads adapter positions, so it is rebuilt after each update.
            setLocationMapIndexList();
        }
    }

    /**
     * Loads the region map on first use, and loads it again whenever the stored map is empty.
     */
    private void setCountryRegionMap() {
        if (countryRegionMap == null || countryRegionMap.size() <= 0) {
            countryRegionMap = db.loadOutboundCountryRegions(this);
        }
    }

    /**
     * Rebuilds the letter index from the adapter's current rows and replaces the index labels,
     * each of which scrolls the list to its letter.
     */
    private void setLocationMapIndexList() {

        lvCountriesIndex = new LinkedHashMap<String, Integer>();

        for (int i=0; i<lvAdapterCountries.getCount(); i++) {

            LocationEntity loc = lvAdapterCountries.getItem(i);
            if (loc.name_pinyin.length() == 0) {
                // A missing pinyin name is computed from the Chinese name and written back into
                // the entity, so later rebuilds reuse it.
                loc.name_pinyin = PinYin.getPinYin(loc.name_zh_CN);
            }

            String index = loc.name_pinyin.toUpperCase().substring(0, 1);

            // Only the first position for each letter is kept, and LinkedHashMap keeps letters in
            // order of first appearance. For example, names starting A, A, B at positions 0, 1, 2
            // give A→0 and B→2.
            if (lvCountriesIndex.get(index) == null) {
                lvCountriesIndex.put(index, i);
            }
        }

        // Old index labels are cleared before the new ones are added.
        lvCountriesIndexContainer.removeAllViewsInLayout();

        List<String> indexList = new ArrayList<String>(lvCountriesIndex.keySet());
        for (final String index : indexList) {
            TextView textView = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
            textView.setText(index);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 2, 0, 3);
            textView.setLayoutParams(lp);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView selectedIndex = (TextView) v;
                    // Jumps the list to the first country whose name starts with the tapped
                    // letter.
                    lvCountries.setSelection(lvCountriesIndex.get(selectedIndex.getText()));
                }
            });
            lvCountriesIndexContainer.addView(textView);
        }
    }

	@Override
	public void pickMapLocation(LocationEntity loc) {
		if (loc.lower_id == 0 && Tool.getIntegerHexRight(loc.upper_id).equals("0000")) {

            // The panel is made visible before the fade-in and bounce animations so that they play
            // on a shown view.
            layoutFloatPanel.setVisibility(View.VISIBLE);
			fillCitiesPanel(loc);

            YoYo.with(Techniques.FadeIn)
                    .duration(400)
                    .playOn(layoutFloatPanel);
            YoYo.with(Techniques.BounceInRight)
                    .duration(400)
                    .playOn(layoutCitiesPanel);

		} else {
			insertLocationToContainer(loc);
		}
	}

	/**
	 * Cities are loaded synchronously on the calling thread. The country button's listener is
	 * replaced on each call, so it always adds the country now shown and lets a whole country be
	 * picked instead of a city.
	 */
	private void fillCitiesPanel(final LocationEntity country) {
		List<LocationEntity> cities = db.loadOutboundCountryCities(this, country, true);
		tvSelectedCountry.setText(country.name_zh_CN);
		tvSelectedCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				insertLocationToContainer(country);
			}
		});

		lvAdapterCities.update(cities);
	}

	/**
	 * Adds a pick and its label unless an entry with the same ids is already picked; tapping the
	 * label removes both again. The container is shown only while at least one pick exists.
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
	                pickedContainer.setVisibility(pickedLocations.size() > 0 ? View.VISIBLE : View.GONE);
				}
			});
			tv.setText(loc.name_zh_CN);
			pickedContainer.addView(tv);
	        pickedContainer.setVisibility(pickedLocations.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Linear scan comparing both ids; the first match ends it.
	 */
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

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list) {
        // Only the country load is handled, and results for other identifiers are ignored.
        switch (identify) {
            case LocationDbRequestTask.LOAD_OUTBOUND_COUNTRY:
                // Unchecked cast: list is assumed to hold LocationEntity for LOAD_OUTBOUND_COUNTRY.
                countriesFull = (List<LocationEntity>) list;
                fillDataIntoViews();
                break;
        }
    }

    /**
     * Class of world region button on-click event handler
     * */

	private class OnWorldRegionClickListener implements View.OnClickListener {

        @Override
		public void onClick(View view) {

			// Views without a tag are ignored. The tag is mapped to a region code that is compared
			// with countryRegionMap values, and to a label for pickedRegionText; for example, tag
			// "euro" sets regionFilter to "eu". An unrecognized tag leaves regionFilter as it was
			// and clears the label.
			if (view.getTag() != null) {

				String tag = view.getTag().toString();
                String picked = "";

				if (tag.equals("asia")) {
                    regionFilter = "as";
                    picked = "亚洲";
				} else if (tag.equals("oc")) {
                    regionFilter = "oc";
                    picked = "大洋洲";
                } else if (tag.equals("na")) {
                    regionFilter = "na";
                    picked = "北美州";
                } else if (tag.equals("sa")) {
                    regionFilter = "sa";
                    picked = "南美州";
                } else if (tag.equals("euro")) {
                    regionFilter = "eu";
                    picked = "欧洲";
                }

                // The map fades out and is set GONE when the animation ends.
                YoYo.with(Techniques.FadeOutUp)
                        .duration(400)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                containerRegionMap.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        })
                        .playOn(containerRegionMap);

                pickedRegionText.setText(picked);

                // Refilters the countries with the new region. If the load has not finished yet,
                // this starts another load instead.
                fillDataIntoViews();
			}
		}
	}

}
