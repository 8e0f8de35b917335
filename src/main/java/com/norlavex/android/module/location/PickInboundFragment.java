/*
 * Shows a list of location entries that one of seven region buttons can narrow, and opens a
 * location search when an entry is tapped. onCreateView builds the views once and calls
 * fillDataIntoViews, which on first use starts an asynchronous LocationDbRequestTask.
 * onDBRequestTaskCompleted stores the result and calls fillDataIntoViews again, which then hides
 * the loading text and fills the list. The mapping from entry to region is read lazily from a CSV
 * asset into inboundMapFilterPair. The selected region code lives in inboundMapFilter, which the
 * button listener writes and the filtering step reads.
 */
package com.norlavex.android.module.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher;
import com.felipecsl.quickreturn.library.QuickReturnAttacher;
import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.service.data.sql.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class PickInboundFragment extends Fragment implements AdapterView.OnItemClickListener, LocationMapInterface, DBRequestInterface
{
    /**
     * The root view is kept across onCreateView calls, so the fragment reuses the same hierarchy
     * and the selected region instead of inflating again.
     */
    private View view;
    private TextView panelSysInfo;
    private FrameLayout panelInboundMap;
    private FrameLayout inboundMapContainer;
    private ListView lvInboundMap;
    private LocationMapListAdapter lvAdapterInboundMap;
    /**
     * Null until the database task reports back; fillDataIntoViews uses null as its signal to
     * start loading rather than to render.
     */
    private List<LocationEntity> inboundProvinces;
    /**
     * Region code of the selected button, one of hb, hn, hz, hd, db, xn or xb; the empty string
     * means no filter and shows every entry.
     */
    private String inboundMapFilter = "";
    /**
     * Maps "upper-lower" keys, built from the first two CSV columns, to the region code in the
     * third column; built once, on the first render after data arrives.
     */
    private HashMap<String, String> inboundMapFilterPair;
    private TextView tvEmptyHint;

    private QuickReturnAttacher quickReturnAttacher;

    private Button btnRegionHB;
    private Button btnRegionHN;
    private Button btnRegionHZ;
    private Button btnRegionHD;
    private Button btnRegionDB;
    private Button btnRegionXN;
    private Button btnRegionXB;

    public PickInboundFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A cached view is returned as is, which skips initialization and a second database
        // request.
        if(view != null)
            return view;

        view = inflater.inflate(R.layout.system_map_inbound_pick, container, false);
        initiateViewComponents();
        fillDataIntoViews();
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaches the cached view from its old container; a view that still has a parent cannot
        // be added to another one, so returning it from onCreateView would fail when the fragment
        // is shown again.
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    private void initiateViewComponents()
    {
        panelSysInfo = (TextView)view.findViewById(R.id.system_loading_tv);
        // The loading text pulses until fillDataIntoViews clears the animation once data is
        // present.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.system_anim_loading);
        panelSysInfo.startAnimation(animation);

        panelInboundMap = (FrameLayout)view.findViewById(R.id.inbound_map_panel);
        inboundMapContainer = (FrameLayout)view.findViewById(R.id.inbound_map_container);
        lvAdapterInboundMap = new LocationMapListAdapter(getActivity(), this, true);
        lvInboundMap = (ListView)view.findViewById(R.id.inbound_map_list);
        tvEmptyHint = (TextView)view.findViewById(R.id.inbound_map_list_empty_hint);
        // The list adapter is wrapped for the quick-return library, and the container is later
        // registered as the view that slides with scrolling.
        lvInboundMap.setAdapter(new QuickReturnAdapter(lvAdapterInboundMap));
        lvInboundMap.setEmptyView(tvEmptyHint);

        // Where the attacher is the list variant, item clicks are registered on it, so this
        // fragment's onItemClick receives them.
        quickReturnAttacher = QuickReturnAttacher.forView(lvInboundMap);
        if(quickReturnAttacher instanceof AbsListViewQuickReturnAttacher)
        {
            AbsListViewQuickReturnAttacher absListViewQuickReturnAttacher = (AbsListViewQuickReturnAttacher) quickReturnAttacher;
            absListViewQuickReturnAttacher.setOnItemClickListener(this);
        }
        // The container's height is only known after layout, so the target view is registered on
        // the first global layout pass; the triggered flag keeps later passes, which still reach
        // this listener, from registering it again.
        inboundMapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean triggered = false;
            @Override
            public void onGlobalLayout() {
                if (triggered) {
                    return;
                }
                triggered = true;
                quickReturnAttacher.addTargetView(inboundMapContainer, 0, inboundMapContainer.getHeight());
            }
        });

        btnRegionDB = (Button)view.findViewById(R.id.inbound_map_db);
        btnRegionDB.setOnClickListener(new OnInboundMapClickListener());
        btnRegionHB = (Button)view.findViewById(R.id.inbound_map_hb);
        btnRegionHB.setOnClickListener(new OnInboundMapClickListener());
        btnRegionHN = (Button)view.findViewById(R.id.inbound_map_hn);
        btnRegionHN.setOnClickListener(new OnInboundMapClickListener());
        btnRegionHD = (Button)view.findViewById(R.id.inbound_map_hd);
        btnRegionHD.setOnClickListener(new OnInboundMapClickListener());
        btnRegionHZ = (Button)view.findViewById(R.id.inbound_map_hz);
        btnRegionHZ.setOnClickListener(new OnInboundMapClickListener());
        btnRegionXN = (Button)view.findViewById(R.id.inbound_map_xn);
        btnRegionXN.setOnClickListener(new OnInboundMapClickListener());
        btnRegionXB = (Button)view.findViewById(R.id.inbound_map_xb);
        btnRegionXB.setOnClickListener(new OnInboundMapClickListener());
    }

    /**
     * Every region button shares this listener: it clears all selections, marks the tapped button
     * and stores its tag as the filter, so only one region is active at a time. A tag outside the
     * seven codes leaves no button selected but keeps the previous filter, and a button without a
     * tag is ignored.
     */
    private class OnInboundMapClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            if(v.getTag() != null)
            {
                btnRegionHB.setSelected(false);
                btnRegionHN.setSelected(false);
                btnRegionHZ.setSelected(false);
                btnRegionHD.setSelected(false);
                btnRegionDB.setSelected(false);
                btnRegionXN.setSelected(false);
                btnRegionXB.setSelected(false);
                String tag = v.getTag().toString();
                if(tag.equals("hb")) {
                    inboundMapFilter = "hb";
                    btnRegionHB.setSelected(true)  ;
                }else if(tag.equals("hn")) {
                    inboundMapFilter = "hn";
                    btnRegionHN.setSelected(true)  ;
                }else if(tag.equals("hz")) {
                    inboundMapFilter = "hz";
                    btnRegionHZ.setSelected(true)  ;
                }else if(tag.equals("hd")) {
                    inboundMapFilter = "hd";
                    btnRegionHD.setSelected(true)  ;
                }else if(tag.equals("db")) {
                    inboundMapFilter = "db";
                    btnRegionDB.setSelected(true)  ;
                }else if(tag.equals("xn")) {
                    inboundMapFilter = "xn";
                    btnRegionXN.setSelected(true)  ;
                }else if(tag.equals("xb")) {
                    inboundMapFilter = "xb";
                    btnRegionXB.setSelected(true)  ;
                }
                // Re-renders with the new filter; if the entries have not loaded yet, this starts
                // another database request instead.
                fillDataIntoViews();
            }
        }
    }

    /**
     * Rendering happens in two phases: with no data this only requests it, and the task's callback
     * calls back here to draw.
     */
    public void fillDataIntoViews()
    {
        if(inboundProvinces == null)
        {
            JSONObject paras = new JSONObject();
            // The request asks for active entries only.
            paras.put("active", 1);
            LocationDbRequestTask dbTask = new LocationDbRequestTask(this, getActivity(), LocationDbRequestTask.LOAD_INBOUND_PROVINCE, paras, "");
            dbTask.execute();
        }
        else
        {
            panelSysInfo.clearAnimation();
            panelSysInfo.setVisibility(View.GONE);
            panelInboundMap.setVisibility(View.VISIBLE);

            // The asset is read once per fragment. On IOException the stack trace is printed and
            // the map keeps the lines read so far, so entries without a mapped key disappear under
            // any region filter.
            if(inboundMapFilterPair == null)
            {
                inboundMapFilterPair = new HashMap<>();
                InputStream inputStream;
                try {
                    inputStream = getActivity().getAssets().open("db_province_region.csv");
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String line = in.readLine();
                    while(line != null){
                        // Example: the line "12,3,hd" yields the key "12-3" mapped to "hd".
                        String temp = line.split(",")[0] + "-" + line.split(",")[1];
                        inboundMapFilterPair.put(temp, line.split(",")[2]);
                        line = in.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(inboundMapFilter.length() == 0) {
                lvAdapterInboundMap.update(inboundProvinces);
            }else{
                List<LocationEntity> filteredProvinces = new ArrayList<>();
                for(LocationEntity loc : inboundProvinces)
                {
                    // The key uses the same format as the CSV; an entry with upper_id 12 and
                    // lower_id 3 passes the "hd" filter only if the CSV maps "12-3" to "hd".
                    String temp = loc.upper_id + "-" + loc.lower_id;
                    // Entry 3145728-0 is kept under every region filter
                    if(temp.equals("3145728-0")) {
                        filteredProvinces.add(loc);
                        continue;
                    }

                    if(inboundMapFilterPair.containsKey(temp))
                    {
                        if(inboundMapFilterPair.get(temp).equals(inboundMapFilter))
                            filteredProvinces.add(loc);
                    }
                }
                lvAdapterInboundMap.update(filteredProvinces);
            }
        }
    }

    /**
     * Opens SearchResultActivity in location mode, passing the entry's name and both ids as
     * extras.
     */
    public void pickMapLocation(LocationEntity loc)
    {
        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
        intent.putExtra("mode", SearchResultActivity.MODE.LOCATION);
        intent.putExtra("division_name", loc.name_zh_CN);
        intent.putExtra("division_upper", loc.upper_id);
        intent.putExtra("division_lower", loc.lower_id);
        startActivity(intent);
    }

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list)
    {
        // Results for other request ids are ignored; the unchecked cast assumes
        // LOAD_INBOUND_PROVINCE always returns LocationEntity items.
        if(identify == LocationDbRequestTask.LOAD_INBOUND_PROVINCE)
        {
            inboundProvinces = (List<LocationEntity>)list;
            fillDataIntoViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Taps on the entry with upper_id 3145728 and lower_id 0 are ignored; every other non-null
        // entry is opened.
        LocationEntity loc = lvAdapterInboundMap.getItem(position);
        if(loc != null && (loc.lower_id != 0 || loc.upper_id != 3145728))
            pickMapLocation(loc);
    }
}
