/*
 * Lists outbound location entries, lets one of five region buttons narrow the list, and opens a
 * location search for a tapped entry. onCreateView builds the views once and calls
 * fillDataIntoViews, which with no data starts an asynchronous LocationDbRequestTask. The task's
 * result arrives in onDBRequestTaskCompleted and is stored in outboundCountries, and that triggers
 * a second fillDataIntoViews that hides the loading text and shows the list. Region membership
 * comes from LocationDbHandler.loadOutboundCountryRegions, fetched once and keyed by each entry's
 * upper_id. The button listener writes the selected code into outboundMapFilter, which the
 * filtering step reads on every render.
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
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.service.data.sql.LocationDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.interfaces.LocationMapInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class PickOutboundFragment extends Fragment implements AdapterView.OnItemClickListener, LocationMapInterface, DBRequestInterface
{
    /**
     * Kept so that later onCreateView calls reuse the same hierarchy and selected region rather
     * than inflating anew.
     */
    private View view;
    private TextView panelSysInfo;
    private FrameLayout panelOutboundMap;
    private FrameLayout outboundMapContainer;
    private ListView lvOutboundMap;
    private LocationMapListAdapter lvAdapterOutboundMap;
    /**
     * Null until the task reports back; fillDataIntoViews treats null as the cue to load instead
     * of to render.
     */
    private List<LocationEntity> outboundCountries;
    /**
     * Maps an entry's upper_id to its region code; filled on the first render after data arrives
     * and reused afterwards.
     */
    private HashMap<Integer, String> outboundMapFilterPair;
    /**
     * Holds as, eu, oc, na or sa, or the empty string, which means no filter.
     */
    private String outboundMapFilter = "";
    private TextView tvEmptyHint;

    private QuickReturnAttacher quickReturnAttacher;

    private Button btnRegionAS;
    private Button btnRegionEU;
    private Button btnRegionOC;
    private Button btnRegionNA;
    private Button btnRegionSA;

    public PickOutboundFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning the cached view skips re-initialization and a repeated database request.
        if(view != null)
            return view;

        view = inflater.inflate(R.layout.system_map_outbound_pick, container, false);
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
        // Removes the cached view from its former parent, since a view that still has a parent
        // cannot be attached to the new container on the next onCreateView.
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
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.system_anim_loading);
        panelSysInfo.startAnimation(animation);

        panelOutboundMap = (FrameLayout)view.findViewById(R.id.outbound_map_panel);
        outboundMapContainer = (FrameLayout)view.findViewById(R.id.outbound_map_container);
        lvAdapterOutboundMap = new LocationMapListAdapter(getActivity(), this, true);
        lvOutboundMap = (ListView)view.findViewById(R.id.outbound_map_list);
        tvEmptyHint = (TextView)view.findViewById(R.id.outbound_map_list_empty_hint);
        lvOutboundMap.setAdapter(new QuickReturnAdapter(lvAdapterOutboundMap));
        lvOutboundMap.setEmptyView(tvEmptyHint);

        // For the list variant of the attacher, item clicks are registered on it so they reach
        // onItemClick here.
        quickReturnAttacher = QuickReturnAttacher.forView(lvOutboundMap);
        if(quickReturnAttacher instanceof AbsListViewQuickReturnAttacher) {
            AbsListViewQuickReturnAttacher absListViewQuickReturnAttacher = (AbsListViewQuickReturnAttacher) quickReturnAttacher;
            absListViewQuickReturnAttacher.setOnItemClickListener(this);
        }
        // Waits for the first layout pass, when the container's height is known, to register the
        // container as the quick-return target; the flag makes later passes do nothing.
        outboundMapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean triggered = false;
            @Override
            public void onGlobalLayout() {
                if (triggered) {
                    return;
                }
                triggered = true;
                quickReturnAttacher.addTargetView(outboundMapContainer, 0, outboundMapContainer.getHeight());
            }
        });

        btnRegionAS = (Button)view.findViewById(R.id.outbound_map_asia);
        btnRegionAS.setOnClickListener(new OnOutboundMapClickListener());
        btnRegionEU = (Button)view.findViewById(R.id.outbound_map_euro);
        btnRegionEU.setOnClickListener(new OnOutboundMapClickListener());
        btnRegionNA = (Button)view.findViewById(R.id.outbound_map_na);
        btnRegionNA.setOnClickListener(new OnOutboundMapClickListener());
        btnRegionOC = (Button)view.findViewById(R.id.outbound_map_oc);
        btnRegionOC.setOnClickListener(new OnOutboundMapClickListener());
        btnRegionSA = (Button)view.findViewById(R.id.outbound_map_sa);
        btnRegionSA.setOnClickListener(new OnOutboundMapClickListener());
    }

    /**
     * All five buttons share this listener: it clears every selection, then selects the tapped
     * button and sets the filter. Button tags differ from filter codes, so "asia" becomes "as" and
     * "euro" becomes "eu", and the filter must match the codes held in outboundMapFilterPair.
     * Unknown tags select nothing and keep the previous filter.
     */
    private class OnOutboundMapClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            if(v.getTag() != null)
            {
                btnRegionAS.setSelected(false);
                btnRegionEU.setSelected(false);
                btnRegionOC.setSelected(false);
                btnRegionNA.setSelected(false);
                btnRegionSA.setSelected(false);
                String tag = v.getTag().toString();
                if(tag.equals("asia")) {
                    outboundMapFilter = "as";
                    btnRegionAS.setSelected(true)  ;
                }else if(tag.equals("oc")) {
                    outboundMapFilter = "oc";
                    btnRegionOC.setSelected(true)  ;
                }else if(tag.equals("na")) {
                    outboundMapFilter = "na";
                    btnRegionNA.setSelected(true)  ;
                }else if(tag.equals("sa")) {
                    outboundMapFilter = "sa";
                    btnRegionSA.setSelected(true)  ;
                }else if(tag.equals("euro")) {
                    outboundMapFilter = "eu";
                    btnRegionEU.setSelected(true)  ;
                }
                // If the entries are still loading, this issues another request rather than
                // filtering.
                fillDataIntoViews();
            }
        }
    }

    public void fillDataIntoViews()
    {
        if(outboundCountries == null)
        {
            JSONObject paras = new JSONObject();
            paras.put("active", 1);
            LocationDbRequestTask dbTask = new LocationDbRequestTask(this, getActivity(), LocationDbRequestTask.LOAD_OUTBOUND_COUNTRY, paras, "");
            dbTask.execute();
        }
        else
        {
            panelSysInfo.clearAnimation();
            panelSysInfo.setVisibility(View.GONE);
            panelOutboundMap.setVisibility(View.VISIBLE);

            if(outboundMapFilterPair == null)
            {
                // The region map is loaded by a direct call on the current thread, not through the
                // asynchronous task.
                LocationDbHandler db = new LocationDbHandler();
                outboundMapFilterPair = db.loadOutboundCountryRegions(getActivity());
            }

            if(outboundMapFilter.length() == 0) {
                lvAdapterOutboundMap.update(outboundCountries);
            }else{
                List<LocationEntity> filteredCountries = new ArrayList<>();
                for(LocationEntity loc : outboundCountries)
                {
                    // Only upper_id decides membership, and entries whose upper_id has no mapped
                    // region are left out under any filter. Example: with filter "eu", an entry
                    // whose upper_id maps to "eu" is kept and one that maps to "as" is dropped.
                    int temp = loc.upper_id;
                    if(outboundMapFilterPair.containsKey(temp))
                    {
                        if(outboundMapFilterPair.get(temp).equals(outboundMapFilter))
                            filteredCountries.add(loc);
                    }
                }
                lvAdapterOutboundMap.update(filteredCountries);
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
        // Only results tagged LOAD_OUTBOUND_COUNTRY are taken; the unchecked cast assumes that
        // request returns LocationEntity items.
        if(identify == LocationDbRequestTask.LOAD_OUTBOUND_COUNTRY)
        {
            outboundCountries = (List<LocationEntity>)list;
            fillDataIntoViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Every non-null item is opened; no entry is held back here.
        LocationEntity loc = lvAdapterOutboundMap.getItem(position);
        if(loc != null)
            pickMapLocation(loc);
    }
}
