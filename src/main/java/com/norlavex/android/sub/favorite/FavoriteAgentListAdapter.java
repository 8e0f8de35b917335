/*
 * Feeds a list view with one row per tour agent, showing the agent's name and its code wrapped by
 * a bracket format string. Rows are recycled: a row is inflated only when none is offered, and its
 * child views are cached in a holder kept as the view's tag. The list starts empty and is swapped
 * whole by update, which triggers a redraw.
 */
package com.norlavex.android.sub.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourAgentEntity;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAgentListAdapter extends BaseAdapter {
    private Context ct;
    private LayoutInflater create_inflate;
    private List<TourAgentEntity> agents = new ArrayList<>();

    public FavoriteAgentListAdapter(Context context) {
        ct = context;
        create_inflate = LayoutInflater.from(context);
    }

    static class ViewHolder {
        private TextView name;
        private TextView description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        TourAgentEntity agent;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_agent_default, null);
            holder.name = (TextView) convertView.findViewById(R.id.agent_listitem_name);
            holder.description = (TextView) convertView.findViewById(R.id.agent_listitem_desc);
            convertView.setTag(holder);
        }else holder = (ViewHolder)convertView.getTag();

        agent = agents.get(position);
        holder.name.setText(agent.name);
        // The agent code fills the argument of the common_bracket string resource.
        holder.description.setText(ct.getString(R.string.common_bracket, agent.code));
        return convertView;
    }

    public void update(List<TourAgentEntity> agents){
        // Holds the caller's list directly rather than a copy.
        this.agents = agents;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return agents.size();
    }

    @Override
    public TourAgentEntity getItem(int position) {
        return agents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable across updates.
        return position;
    }
}
