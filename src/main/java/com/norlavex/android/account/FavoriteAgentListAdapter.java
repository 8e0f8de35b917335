/*
 * Adapts a list of agents to list rows showing each agent's name, with its code wrapped between
 * two bracket strings from resources. Rows are recycled through a ViewHolder kept in the view tag.
 * update swaps in a new list and notifies the list view.
 */
package com.norlavex.android.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.TourAgentObject;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAgentListAdapter extends BaseAdapter {

	private Context ct;
	private List<TourAgentObject> agents = new ArrayList<>();
	private LayoutInflater create_inflate;

	static class ViewHolder {
		private TextView name;
		private TextView description;
	}


	public FavoriteAgentListAdapter(Context context) {
		super();
		this.ct = context;
		create_inflate = LayoutInflater.from(context);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();			
			// Inflated only for new rows; recycled rows reuse the holder's cached TextViews.
			convertView = create_inflate.inflate(R.layout.listitem_favorite_agent, null);
			holder.name = (TextView) convertView.findViewById(R.id.agent_listitem_name);
			holder.description = (TextView) convertView.findViewById(R.id.agent_listitem_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TourAgentObject agent = agents.get(position);
		holder.name.setText(agent.name);
		// For example, a code of 42 shows as the pre-bracket string, then 42, then the
		// post-bracket string.
		holder.description.setText(ct.getString(R.string.app_bracket_pre) + agent.code + ct.getString(R.string.app_bracket_post));

		return convertView;
	}


	public void update (List<TourAgentObject> agents)
	{
		// The list is kept by reference and must not be null, since getCount calls size on it.
		this.agents = agents;
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return agents.size();
	}


	@Override
	public TourAgentObject getItem(int position) {
		return agents.get(position);
	}


	@Override
	public long getItemId(int position) {
		// Row position serves as the id, so ids change when the list is updated.
		return position;
	}

}
