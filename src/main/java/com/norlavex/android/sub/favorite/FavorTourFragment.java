/*
 * Lists the current account's favourite tours, shows a hint view while the list has no rows, and
 * opens a tour's details screen when a row is tapped. The inflated view is built once and reused.
 * loadFavoriteTour reads favourites through a database handler built for the account ID and passes
 * them to the adapter. It can be called again from outside to refresh the list.
 */
package com.norlavex.android.sub.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.module.tour.TourListAdapter;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.system.library.view.CustomTextViewType1;

public class FavorTourFragment extends Fragment{
    private View view;
    private CustomTextViewType1 tvEmptyHint;
    private ListView lvFavorTours;
    private TourListAdapter lvAdapterFavorTours;
    private TTAccount account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps its adapter, listener and data instead of rebuilding
        // them.
        if(view!=null) return view;
        else{
            account = TTAccount.getInstance(getActivity());
            view = inflater.inflate(R.layout.activity_favorite_tab_tour, container, false);
            tvEmptyHint = (CustomTextViewType1)view.findViewById(R.id.favorite_tour_empty_hint);
            lvFavorTours = (ListView)view.findViewById(R.id.favorite_tour_listview);
            lvAdapterFavorTours = new TourListAdapter(getActivity());
            lvFavorTours.setEmptyView(tvEmptyHint);
            lvFavorTours.setAdapter(lvAdapterFavorTours);
            lvFavorTours.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // redirect to tour profile page
                    Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                    // Only the tour's id is passed on to the details screen.
                    intent.putExtra("tour_id", lvAdapterFavorTours.getItem(position).id);
                    startActivity(intent);
                }
            });
            loadFavoriteTour();
            return view;
        }
    }

    public void loadFavoriteTour(){
        // Does nothing until onCreateView has created the adapter and hint. onCreateView then runs
        // the first load itself.
        if(lvAdapterFavorTours!=null&&tvEmptyHint!=null) {
            // A new handler is built on each load, for whichever account ID is current.
            AccountDbHandler db = new AccountDbHandler(account.getID());
            lvAdapterFavorTours.update(db.getFavoriteTour(getActivity()));
        }
    }
}
