/*
 * Lays out tours, then agents, then locations as one scrolling list, mapping each position to a
 * list and an index by subtracting the sizes of the lists before it. getItemViewType picks the
 * type from those ranges, and onCreateViewHolder inflates a matching row layout. onBindViewHolder
 * fills the row and sets a click that opens tour details or a search results screen with matching
 * extras. Tour prices are converted with a rate table read from the database when the adapter is
 * built. The update methods replace one list at a time and redraw every row.
 */
package com.norlavex.android.module.search.navi;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationPickObject;
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CandidateRecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The container is the whole row and serves as its click target; the other two holders follow
     * the same pattern.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView desc;
        public View container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            name = (TextView) itemView.findViewById(R.id.location_listitem_name);
            desc = (TextView) itemView.findViewById(R.id.location_listitem_desc);
        }
    }

    public static class AgentViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView desc;
        public View container;

        public AgentViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            name = (TextView) itemView.findViewById(R.id.agent_listitem_name);
            desc = (TextView) itemView.findViewById(R.id.agent_listitem_desc);
        }
    }

    /**
     * price_cny and price_up are shown only next to a converted price and are hidden when the
     * price is invalid.
     */
    public static class TourViewHolder extends RecyclerView.ViewHolder {
        public ImageView photo;
        public TextView name;
        public TextView description;
        public TextView price;
        public ImageView price_cny;
        public TextView price_up;
        public View container;

        public TourViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            photo = (ImageView) itemView.findViewById(R.id.tour_listitem_image);
            name = (TextView) itemView.findViewById(R.id.tour_listitem_name);
            description = (TextView) itemView.findViewById(R.id.tour_listitem_desc);
            price = (TextView) itemView.findViewById(R.id.tour_listitem_price);
            price_cny = (ImageView) itemView.findViewById(R.id.tour_listitem_price_cny);
            price_up = (TextView) itemView.findViewById(R.id.tour_listitem_price_up);
        }
    }

    /**
     * The ordinals of these constants are the view type ints. onCreateViewHolder treats any value
     * other than tour or agent as a location.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_TOUR,
        ITEM_TYPE_AGENT,
        ITEM_TYPE_LOCATION
    }

    private Context ct;
    /**
     * Maps a currency key to the rate applied to tour.min_price; the constructor replaces this
     * empty map.
     */
    private HashMap<String, Double> rates = new HashMap<String, Double>();
    private List<TourBasicEntity> tours = new ArrayList();
    private List<TourAgentEntity> agents = new ArrayList();
    private List<LocationPickObject> locations = new ArrayList();
    private TourDbHandler db = new TourDbHandler();

    public CandidateRecyclerViewAdapter(Context context){
        ct=context;
        // The table is read once, at construction, and every later bind uses this map.
        rates = db.loadRateMapping(ct);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ITEM_TYPE.ITEM_TYPE_TOUR.ordinal()){
            return new TourViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tour_default, parent, false));
        }else if(viewType == ITEM_TYPE.ITEM_TYPE_AGENT.ordinal()){
            return new AgentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_agent_default, parent, false));
        }else{
            return new LocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_location_default, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TourViewHolder){
            TourViewHolder h = (TourViewHolder) holder;
            final TourBasicEntity tour = tours.get(position);

            // Set the default image first, because a recycled holder may still show the previous
            // tour's picture until the new image has loaded.
            h.photo.setImageResource(R.mipmap.default_tour);
            String url = HttpRequestHelper.genImageURL(ct,ct.getString(R.string.api_system_image_cat_product) + tour.image_thumb);
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(h.photo, false));
            h.name.setText(tour.name);
            h.description.setText(tour.description);

            // A negative min_price, or a currency absent from rates, shows the price as invalid
            // with both price markers hidden.
            if(tour.min_price < 0 || !rates.containsKey(tour.currency)){
                h.price.setText(ct.getString(R.string.tour_price_invalid));
                h.price_cny.setVisibility(View.GONE);
                h.price_up.setVisibility(View.GONE);
            }else{
                double rate = rates.get(tour.currency);
                // For example, min_price 12000 with rate 0.5 gives 12000 * 0.5 / 100 = 60.0, which
                // is displayed with one decimal.
                double price = tour.min_price * rate/100;
                h.price.setText(String.format("%.1f",price));
                h.price_cny.setVisibility(View.VISIBLE);
                h.price_up.setVisibility(View.VISIBLE);
            }

            // The listener is set on every bind and captures this position's entity, so a recycled
            // row opens the item it now shows.
            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ct,TourDetailsActivity.class);
                    intent.putExtra("tour_id",tour.id);
                    ct.startActivity(intent);
                }
            });
        }else if(holder instanceof AgentViewHolder){
            AgentViewHolder h = (AgentViewHolder) holder;
            // Agent rows start after the tours; for example, with 3 tours, position 4 reads agents
            // index 1.
            final TourAgentEntity agent = agents.get(position-tours.size());

            h.name.setText(agent.name);
            // The agent code is passed as the format argument of the bracket string.
            h.desc.setText(ct.getString(R.string.common_bracket, agent.code));

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ct,SearchResultActivity.class);
                    intent.putExtra("mode", SearchResultActivity.MODE.AGENT);
                    intent.putExtra("agent_name",agent.name);
                    intent.putExtra("agent_id",agent.id);
                    ct.startActivity(intent);
                }
            });
        }else if(holder instanceof LocationViewHolder){
            LocationViewHolder h = (LocationViewHolder) holder;
            // Location rows start after both earlier lists; for example, with 3 tours and 2
            // agents, position 6 reads locations index 1.
            final LocationPickObject loc = locations.get(position-tours.size()-agents.size());

            h.name.setText(loc.name);
            h.desc.setText(loc.desc);

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ct,SearchResultActivity.class);
                    // A positive spot_id opens a spot search. Otherwise (0 or negative), the
                    // location is searched as a division by its upper and lower ids.
                    if(loc.spot_id > 0){
                        intent.putExtra("mode", SearchResultActivity.MODE.SPOT);
                        intent.putExtra("spot_name",loc.name);
                        intent.putExtra("spot_id",loc.spot_id);
                    }else{
                        intent.putExtra("mode", SearchResultActivity.MODE.LOCATION);
                        intent.putExtra("division_name",loc.name);
                        intent.putExtra("division_upper",loc.upper_id);
                        intent.putExtra("division_lower",loc.lower_id);
                    }
                    ct.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 tours and 2 agents, positions 0 to 2 are tours, 3 to 4 are agents,
        // and 5 onward are locations.
        return position < tours.size() ? ITEM_TYPE.ITEM_TYPE_TOUR.ordinal() :
                (position < tours.size() + agents.size() ? ITEM_TYPE.ITEM_TYPE_AGENT.ordinal() : ITEM_TYPE.ITEM_TYPE_LOCATION.ordinal());
    }

    @Override
    public int getItemCount() {
        // For example, 3 tours, 2 agents and 4 locations give 9 rows.
        return tours.size() + agents.size() + locations.size();
    }

    /**
     * A null list is ignored and the previous one is kept. Otherwise the given list is held
     * without copying, so the caller's later changes appear on the next bind. notifyDataSetChanged
     * rebinds every row because the positions of the later sections shift with this list's size.
     */
    public void updateTours(List<TourBasicEntity> tours){
        if(tours != null){
            this.tours = tours;
            notifyDataSetChanged();
        }
    }

    /**
     * Same null rule as updateTours; a change in the agent count moves every location row's
     * position.
     */
    public void updateAgents(List<TourAgentEntity> agents){
        if(agents != null){
            this.agents = agents;
            notifyDataSetChanged();
        }
    }

    /**
     * Same null rule as updateTours; locations come last, so only their own rows change position.
     */
    public void updateLocations(List<LocationPickObject> locations){
        if(locations != null){
            this.locations = locations;
            notifyDataSetChanged();
        }
    }
}
