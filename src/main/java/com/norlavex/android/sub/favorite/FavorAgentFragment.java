/*
 * Shows the current account's favourite tour agents in a list, with a hint view standing in while
 * the list is empty. The view tree is built once and cached in a field. Loading reads the
 * favourites through a database handler built for the account ID and hands them to the adapter.
 * Tapping a row opens the search results screen in agent mode for that agent. loadFavoriteAgent is
 * public so the host screen can refresh the list, such as on resume.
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
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.system.library.view.CustomTextViewType1;

public class FavorAgentFragment extends Fragment{
    private View view;
    private CustomTextViewType1 tvEmptyHint;
    private ListView lvFavorAgents;
    private FavoriteAgentListAdapter lvAdapterFavorAgents;
    private TTAccount account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the adapter, listener and loaded rows when the view is
        // requested again.
        if(view!=null) return view;
        else{
            account = TTAccount.getInstance(getActivity());
            view = inflater.inflate(R.layout.activity_favorite_tab_agent, container, false);
            tvEmptyHint = (CustomTextViewType1)view.findViewById(R.id.favorite_agent_empty_hint);
            lvFavorAgents = (ListView)view.findViewById(R.id.favorite_agent_listview);
            lvAdapterFavorAgents = new FavoriteAgentListAdapter(getActivity());
            lvFavorAgents.setAdapter(lvAdapterFavorAgents);
            // Empty Hint
            lvFavorAgents.setEmptyView(tvEmptyHint);
            lvFavorAgents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's current list is read at click time, so the row matches the
                    // latest load.
                    TourAgentEntity agent = lvAdapterFavorAgents.getItem(position);
                    Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                    intent.putExtra("mode", SearchResultActivity.MODE.AGENT);
                    intent.putExtra("agent_name", agent.name);
                    intent.putExtra("agent_id", agent.id);
                    startActivity(intent);
                }
            });
            loadFavoriteAgent();
            return view;
        }
    }

    public void loadFavoriteAgent(){
        // The adapter and hint exist only after onCreateView has run. Before that the call does
        // nothing, and onCreateView then loads the list itself.
        if(lvAdapterFavorAgents!=null&&tvEmptyHint!=null) {
            // A new handler is built on each load, for whichever account ID is current.
            AccountDbHandler db = new AccountDbHandler(account.getID());
            lvAdapterFavorAgents.update(db.getFavoriteAgents(getActivity()));
        }
    }
}
