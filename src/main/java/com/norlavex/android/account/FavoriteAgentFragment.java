/*
 * Shows the user's favorite agents as a list read from the local account database, with an
 * empty-state hint when there are none. The view is built once and kept in a field, and the
 * fragment is retained across configuration changes. onDestroyView detaches that view from its old
 * parent and drops it only while the activity is being recreated. Tapping a row opens the search
 * screen in agent mode for that agent.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.main.MainSearchActivity;
import com.norlavex.android.system.database.AccountDbHandler;
import com.norlavex.android.system.library.view.CustomTextViewType1;
import com.norlavex.android.system.object.TourAgentObject;

public class FavoriteAgentFragment extends Fragment {

	private int selfID = -1;
	
	private View view;
	private CustomTextViewType1 tvEmptyHint;
	private ListView lvFavoriteAgent;
	private FavoriteAgentListAdapter lvAdpaterFavoriteAgent;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view kept from an earlier call is returned as is; onDestroyView already removed it
		// from its previous parent.
		if (view != null) return view;

		// The user id is stored as a string; an empty value falls back to -1, the same default
		// used when the key is missing.
		String tempID = getActivity().getSharedPreferences("tt_account", 0).getString("tt_account_userid", "-1");
		if (tempID.length() <= 0)
			tempID = "-1";
		selfID = Integer.parseInt(tempID);

		view = inflater.inflate(R.layout.activity_favorite_tab_agent, container, false);

		tvEmptyHint = (CustomTextViewType1) view.findViewById(R.id.favorite_agent_empty_hint);

		lvFavoriteAgent = (ListView) view.findViewById(R.id.favorite_agent_listview);
		lvAdpaterFavoriteAgent = new FavoriteAgentListAdapter(getActivity());
		lvFavoriteAgent.setAdapter(lvAdpaterFavoriteAgent);
		lvFavoriteAgent.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TourAgentObject agent = lvAdpaterFavoriteAgent.getItem(position);
				
				Intent intent = new Intent(getActivity(), MainSearchActivity.class);
				intent.putExtra("mode", MainSearchActivity.MODE.AGENT);
				intent.putExtra("agent_name", agent.name);
				intent.putExtra("agent_id", agent.id);
				startActivity(intent);
			}
		});

		loadFavoriteAgent();

		return view;
	}


	public void loadFavoriteAgent ()
	{
		// Guards calls from the activity's onResume that arrive before onCreateView has built the
		// list and hint.
		if (lvAdpaterFavoriteAgent == null || tvEmptyHint == null)
			return;

		AccountDbHandler db = new AccountDbHandler(selfID);
		lvAdpaterFavoriteAgent.update(db.getFavoriteAgents(getActivity()));

		// The hint is shown only when the database returned no agents.
		tvEmptyHint.setVisibility(lvAdpaterFavoriteAgent.getCount() == 0 ? View.VISIBLE : View.GONE);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (view != null) {
			// Detaching here lets onCreateView hand the same view back later without it still
			// having a parent.
			ViewGroup parentViewGroup = (ViewGroup) view.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(view);
			}
		}
		// The retained fragment's view uses the old activity as context, so it is rebuilt for the new one.
		if (getActivity() != null && getActivity().isChangingConfigurations()) {
			view = null;
		}
	}

}
