/*
 * Lets the user build a list of picked locations from a province list, optionally narrowed by one
 * of seven region buttons on a map panel, and returns them to the caller. Startup runs a database
 * task for the province list, and the callback calls fillDataIntoViews again to filter the list,
 * fill the adapter and rebuild the letter-style index buttons from a CSV asset. An entry whose
 * lower_id is nonzero is picked at once. An entry whose lower_id is 0 opens a cities panel
 * instead, whose rows, and usually its header, can be picked. Picks go into pickedLocations with
 * duplicates (same upper_id and lower_id) ignored, and Save returns them as two parallel int
 * arrays.
 */
package com.norlavex.android.module.talkie;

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
import android.animation.Animator;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.module.location.LocationListAdapter;
import com.norlavex.android.module.location.LocationMapListAdapter;
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.service.data.sql.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;
import com.norlavex.android.system.library.view.ChinaMapContainer;
import com.norlavex.android.system.library.view.DirectionAwareListView;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;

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

    private LabelContainerView pickedContainer;
    private ImageButton btnSave;
    private ImageButton btnReturn;
    private TextView chinaMapIndicator;
    private ChinaMapContainer chinaMapContainer;
    private DirectionAwareListView lvProvinces;
    private LocationMapListAdapter lvAdapterProvinces;
    private LinearLayout lvProvinceIndexContainer;
    private LinearLayout layoutFloatPanel;
    private LinearLayout layoutCitiesPanel;
    private Button tvSelectedProvince;
    private ListView lvCities;
    private LocationListAdapter lvAdapterCities;

    private LocationDbHandler db;
    /**
     * Maps each index label to the position of the first province in the current adapter that
     * carries that label; rebuilt on every list refresh.
     */
    private HashMap<String, Integer> lvProvinceIndex;
    /**
     * Empty means no region filter; otherwise holds one of the region tags set by
     * OnChinaRegionClickListener and compared against the third CSV column.
     */
    private String chinaMapFilter = "";
    /**
     * Stays null until the database task reports back, which is what makes fillDataIntoViews start
     * the task on its first call and filter on later ones.
     */
    private List<LocationEntity> chinaProvincesFull;
    private List<LocationEntity> chinaProvincesDisplay;
    /**
     * Kept in pick order, which is also the order of the arrays returned on save.
     */
    private List<LocationEntity> pickedLocations = new ArrayList<>();
    /**
     * Keyed by "upper-lower" id text, for example upper_id 5 and lower_id 0 give "5-0", with the
     * region tag as value; loaded once from an asset on first use.
     */
    private HashMap<String, String> chinaMapFilterMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_talkie_pick_inbound);

        this.db = new LocationDbHandler();
        // Views must be bound before fillDataIntoViews, since its second branch touches the float
        // panel and both adapters.
        initiateViewComponents();
        fillDataIntoViews();
    }

    private void initiateViewComponents() {
        this.btnReturn = (ImageButton)findViewById(R.id.talkie_pick_inbound_return);
        this.btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickInboundActivity.this.finish();
            }
        });

        this.btnSave = (ImageButton)findViewById(R.id.talkie_pick_inbound_save);
        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two arrays are parallel: index i of each holds the two ids of the i-th
                // picked location, and both are empty when nothing was picked.
                int[] pickedLocUpperIDs = new int[pickedLocations.size()];
                int[] pickedLocLowerIDs = new int[pickedLocations.size()];
                for (int i = 0;i < pickedLocations.size();i++) {
                    pickedLocUpperIDs[i] = pickedLocations.get(i).upper_id;
                    pickedLocLowerIDs[i] = pickedLocations.get(i).lower_id;
                }
                // The extras go onto the intent that launched this activity, which is then handed
                // back as the result.
                Intent intent = getIntent();
                intent.putExtra("picked_loc_uppers", pickedLocUpperIDs);
                intent.putExtra("picked_loc_lowers", pickedLocLowerIDs);
                PickInboundActivity.this.setResult(RESULT_OK, intent);

                PickInboundActivity.this.finish();
            }
        });

        this.chinaMapIndicator = (TextView)findViewById(R.id.inbound_map_indicator);
        this.chinaMapIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reopens the map when it is fully hidden, so a tap while it is visible does
                // nothing.
                if (PickInboundActivity.this.chinaMapContainer.getVisibility() == View.GONE) {
                    PickInboundActivity.this.chinaMapContainer.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInDown).duration(200).playOn(PickInboundActivity.this.chinaMapContainer);
                }
            }
        });
        this.chinaMapContainer = (ChinaMapContainer)findViewById(R.id.inbound_map);

        Button chinaMapDB = (Button)findViewById(R.id.inbound_map_db);
        // Each region button gets its own listener instance, but the handler reads the button's
        // tag, so the layout must give each button one of the seven expected tag strings.
        chinaMapDB.setOnClickListener(new OnChinaRegionClickListener());

        Button chinaMapHB = (Button)findViewById(R.id.inbound_map_hb);
        chinaMapHB.setOnClickListener(new OnChinaRegionClickListener());

        Button chinaMapHN = (Button)findViewById(R.id.inbound_map_hn);
        chinaMapHN.setOnClickListener(new OnChinaRegionClickListener());

        Button chinaMapHD = (Button)findViewById(R.id.inbound_map_hd);
        chinaMapHD.setOnClickListener(new OnChinaRegionClickListener());

        Button chinaMapHZ = (Button)findViewById(R.id.inbound_map_hz);
        chinaMapHZ.setOnClickListener(new OnChinaRegionClickListener());

        Button chinaMapXN = (Button)findViewById(R.id.inbound_map_xn);
        chinaMapXN.setOnClickListener(new OnChinaRegionClickListener());

        Button chinaMapXB = (Button)findViewById(R.id.inbound_map_xb);
        chinaMapXB.setOnClickListener(new OnChinaRegionClickListener());


        this.pickedContainer = (LabelContainerView)findViewById(R.id.talkie_pick_inbound_picked);
        this.lvProvinceIndexContainer = (LinearLayout)findViewById(R.id.talkie_pick_inbound_province_index);
        this.lvProvinces = (DirectionAwareListView)findViewById(R.id.talkie_pick_inbound_province_list);
        this.lvAdapterProvinces = new LocationMapListAdapter(this, this, true);
        this.lvProvinces.setAdapter(this.lvAdapterProvinces);
        this.lvProvinces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationEntity province = PickInboundActivity.this.lvAdapterProvinces.getItem(position);
                PickInboundActivity.this.pickMapLocation(province);
            }
        });
        this.lvProvinces.setOnDetectScrollListener(new DirectionAwareListView.OnDetectScrollListener() {
            // Set while the fade-out runs, so repeated downward scroll callbacks during those 200
            // ms don't restart the animation; cleared only when the animation ends.
            boolean triggering = false;

            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                // Scrolling the province list down hides the map panel so the list gets the room.
                if (PickInboundActivity.this.chinaMapContainer.getVisibility() == View.VISIBLE && !triggering) {
                    triggering = true;
                    YoYo
                        .with(Techniques.FadeOutUp)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                PickInboundActivity.this.chinaMapContainer.setVisibility(View.GONE);
                                triggering = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .duration(200).playOn(PickInboundActivity.this.chinaMapContainer);

                }
            }
        });

        this.layoutFloatPanel = (LinearLayout)findViewById(R.id.talkie_pick_inbound_float_panel);
        this.layoutFloatPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo
                    .with(Techniques.FadeOut)
                    .duration(400)
                    .playOn(PickInboundActivity.this.layoutFloatPanel);
                // Visibility is set to GONE right away, in the same call that starts the fade.
                PickInboundActivity.this.layoutFloatPanel.setVisibility(View.GONE);
            }
        });

        this.layoutCitiesPanel = (LinearLayout)findViewById(R.id.talkie_pick_inbound_city_container);
        // The empty listener makes the cities panel clickable, so a tap on it is consumed there
        // and does not reach the float panel's tap-to-dismiss handler.
        this.layoutCitiesPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        this.tvSelectedProvince = (Button)findViewById(R.id.talkie_pick_inbound_province);
        this.lvCities = (ListView)findViewById(R.id.talkie_pick_inbound_city_list);
        this.lvAdapterCities = new LocationListAdapter(this);
        this.lvCities.setAdapter(this.lvAdapterCities);
        this.lvCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationEntity city = PickInboundActivity.this.lvAdapterCities.getItem(position);
                PickInboundActivity.this.insertLocationToContainer(city);
            }
        });
    }

    /**
     * Called once from onCreate, then again from the database callback and after every region
     * pick; only the second and later calls reach the else branch.
     */
    public void fillDataIntoViews() {
        if (this.chinaProvincesFull == null) {
            JSONObject paras = new JSONObject();
            // Asks the task for active records only; the result arrives later in
            // onDBRequestTaskCompleted.
            paras.put("active", 1);

            LocationDbRequestTask dbTask = new LocationDbRequestTask(
                    this, this, LocationDbRequestTask.LOAD_INBOUND_PROVINCE,
                    paras, getString(R.string.msg_request));
            dbTask.execute();
        }
        else {
            //hide cities panel first
            if (this.layoutFloatPanel.getVisibility() != View.GONE) {
                this.layoutFloatPanel.setVisibility(View.GONE);
            }

            //fill data source
            if (this.chinaMapFilterMap == null) {
                this.chinaMapFilterMap = new HashMap<>();
                try {
                    InputStream in = getAssets().open("db_province_region.csv");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = reader.readLine();
                    // Each CSV line needs at least three comma-separated fields: upper id, lower
                    // id and region tag, the first two joined with a dash to match the key built
                    // from a LocationEntity below.
                    while (line != null) {
                        String temp = line.split(",")[0] + "-" + line.split(",")[1];
                        this.chinaMapFilterMap.put(temp, line.split(",")[2]);
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (this.chinaMapFilter.length() == 0)
                this.chinaProvincesDisplay = this.chinaProvincesFull;
            else {
                this.chinaProvincesDisplay = new ArrayList<>();
                for (LocationEntity loc : this.chinaProvincesFull) {
                    String temp = loc.upper_id + "-" + loc.lower_id;
                    // The entry with upper_id 3145728 and lower_id 0 is kept under every region
                    // filter; any other entry must appear in the CSV map with a tag equal to the
                    // current filter.
                    if ((temp.equals("3145728-0") ||
                            (this.chinaMapFilterMap.containsKey(temp) && this.chinaMapFilterMap.get(temp).equals(this.chinaMapFilter))))
                        this.chinaProvincesDisplay.add(loc);
                }
            }
            this.lvAdapterProvinces.update(this.chinaProvincesDisplay);
            // Must run after the adapter update, because index positions are read back from the
            // adapter's current items.
            setLocationMapIndexList();
        }
    }

    private void setLocationMapIndexList() {
        // A LinkedHashMap keeps labels in first-seen order, so the index buttons follow the list
        // order top to bottom.
        this.lvProvinceIndex = new LinkedHashMap<>();
        SparseArray<String> indexMap = new SparseArray<>();
        try {
            InputStream in = getAssets().open("db_province_abbr.csv");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line = reader.readLine();
            while (line != null) {
                // Each line of the abbreviation asset maps an integer upper_id (first field) to a
                // label (second field); a non-numeric first field throws NumberFormatException,
                // which this catch does not handle.
                indexMap.put(Integer.parseInt(line.split(",")[0]), line.split(",")[1]);
                line = reader.readLine();
            }

            for (int i = 0;i < this.lvAdapterProvinces.getCount(); i++) {
                LocationEntity loc = this.lvAdapterProvinces.getItem(i);
                // Provinces whose upper_id is missing from the asset fall back to the first two
                // characters of their name_zh_CN, so every name must be at least two characters
                // long.
                String index = indexMap.get(loc.upper_id, loc.name_zh_CN.substring(0, 2));
                // Only the first position per label is stored; for example, if positions 3 and 4
                // share a label, the button jumps to 3.
                if (this.lvProvinceIndex.get(index) == null)
                    this.lvProvinceIndex.put(index, i);
            }

            // Old index buttons are cleared only after the asset has been read in full, so a read
            // failure leaves the previous buttons on screen.
            this.lvProvinceIndexContainer.removeAllViewsInLayout();
            List<String> indexList = new ArrayList<>(this.lvProvinceIndex.keySet());
            for (String index : indexList) {
                TextView textView = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
                textView.setText(index);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 2, 0, 3);
                textView.setLayoutParams(lp);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView selectedIndex = (TextView)v;
                        // Scrolls the province list to the stored first position for the tapped
                        // button's label text.
                        PickInboundActivity.this.lvProvinces.setSelection(PickInboundActivity.this.lvProvinceIndex.get(selectedIndex.getText()));
                    }
                });
                this.lvProvinceIndexContainer.addView(textView);
            }
        } catch (IOException e) {
            //leave the index list untouched if the abbreviation asset can't be read
            return;
        }
    }

    @Override
    public void pickMapLocation(LocationEntity loc) {
        // A nonzero lower_id marks a leaf location that is picked directly; 0 marks a province
        // whose cities must be chosen from the panel.
        if (loc.lower_id != 0)
            insertLocationToContainer(loc);
        else {
            // The panel is made visible before the fade-in so the animation has something to play
            // on.
            this.layoutFloatPanel.setVisibility(View.VISIBLE);
            fillCitiesPanel(loc);
            YoYo.with(Techniques.FadeIn).duration(400).playOn(this.layoutFloatPanel);
            YoYo.with(Techniques.BounceInRight).duration(400).playOn(this.layoutCitiesPanel);
        }
    }

    private void fillCitiesPanel(final LocationEntity province) {
        // The cities are loaded in this call, and the adapter is updated with them only after the
        // header button is set up.
        List<LocationEntity> cities = this.db.loadChinaProvinceCities(this, province, true);
        // For the entry with upper_id 3145728 and lower_id 0, the header shows a fixed string
        // resource instead of the entity name.
        this.tvSelectedProvince.setText((province.upper_id == 3145728 && province.lower_id == 0) ?
                getString(R.string.location_province_null): province.name_zh_CN);
        this.tvSelectedProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header picks the province as a whole, except for that same special
                // entry, which cannot be picked this way.
                if (!(province.upper_id == 3145728 && province.lower_id == 0))
                    PickInboundActivity.this.insertLocationToContainer(province);
            }
        });
        this.lvAdapterCities.update(cities);
    }

    /**
     * Adds a location once, both to pickedLocations and as a removable label in the picked
     * container; a repeat pick of the same id pair changes nothing.
     */
    private void insertLocationToContainer(final LocationEntity loc) {
        if (!checkPickedLocation(loc)) {
            this.pickedLocations.add(loc);

            final TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_TV);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The closure holds this exact object, so remove finds the same instance that
                    // was added; the label view and list entry are removed together to keep them
                    // in step.
                    PickInboundActivity.this.pickedLocations.remove(loc);
                    PickInboundActivity.this.pickedContainer.removeView(tv);
                    // The container is hidden again once the last label is removed.
                    PickInboundActivity.this.pickedContainer.setVisibility(
                            (PickInboundActivity.this.pickedLocations.size() > 0) ? View.VISIBLE : View.GONE);
                }
            });
            tv.setText(loc.name_zh_CN);
            this.pickedContainer.addView(tv);

            this.pickedContainer.setVisibility((this.pickedLocations.size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Duplicates are judged by the pair (upper_id, lower_id), not by object identity, so two
     * distinct entities with equal ids count as the same pick; the scan is linear in the number of
     * picks.
     */
    private boolean checkPickedLocation(LocationEntity loc) {
        boolean repeated = false;
        for (LocationEntity l : this.pickedLocations) {
            if (l.upper_id == loc.upper_id && l.lower_id == loc.lower_id) {
                repeated = true;
                break;
            }
        }
        return repeated;
    }

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list) {
        // Results for any other request id are ignored.
        if (identify == LocationDbRequestTask.LOAD_INBOUND_PROVINCE) {
            // Storing the list before calling fillDataIntoViews is what sends that call into its
            // filtering branch instead of starting another request.
            this.chinaProvincesFull = (List<LocationEntity>) list;
            fillDataIntoViews();
        }
    }

    private class OnChinaRegionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // A button without a tag is ignored: no filter change, no animation, no reload.
            if (view.getTag() != null) {
                String tag = view.getTag().toString();
                // An unrecognised tag leaves chinaMapFilter unchanged but still hides the map,
                // sets the indicator to this empty text and reloads.
                String picked = "";
                if (tag.equals("hb")) {
                    PickInboundActivity.this.chinaMapFilter = "hb";
                    picked = "华北";
                }
                else if (tag.equals("hn")) {
                    PickInboundActivity.this.chinaMapFilter = "hn";
                    picked = "华南";
                }
                else if (tag.equals("hz")) {
                    PickInboundActivity.this.chinaMapFilter = "hz";
                    picked = "华中";
                }
                else if (tag.equals("hd")) {
                    PickInboundActivity.this.chinaMapFilter = "hd";
                    picked = "华东";
                }
                else if (tag.equals("db")) {
                    PickInboundActivity.this.chinaMapFilter = "db";
                    picked = "东北";
                }
                else if (tag.equals("xn")) {
                    PickInboundActivity.this.chinaMapFilter = "xn";
                    picked = "西南";
                }
                else if (tag.equals("xb")) {
                    PickInboundActivity.this.chinaMapFilter = "xb";
                    picked = "西北";
                }

                // The map is set to GONE only when the fade-out ends, while the list reload below
                // runs right away.
                YoYo.with(Techniques.FadeOutUp).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        PickInboundActivity.this.chinaMapContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(200).playOn(PickInboundActivity.this.chinaMapContainer);
                PickInboundActivity.this.chinaMapIndicator.setText(picked);
                // Re-runs filtering, the adapter update and the index rebuild with the new
                // chinaMapFilter.
                PickInboundActivity.this.fillDataIntoViews();
            }
        }
    }
}
