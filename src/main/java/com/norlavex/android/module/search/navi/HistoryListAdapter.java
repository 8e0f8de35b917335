/*
 * Adapts a list of keyword strings to list rows, one text view per row. The list is held by
 * reference and replaced through update, which also tells the attached view to redraw; getCount,
 * getItem and getView all index into it.
 */
package com.norlavex.android.module.search.navi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of saved search keywords, newest first.
 */
public class HistoryListAdapter extends BaseAdapter {
    private LayoutInflater create_inflate;
    /**
     * Starts empty, so getCount is 0 before the first update.
     */
    private List<String> histories = new ArrayList<>();

    public HistoryListAdapter(Context context) {
        create_inflate = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // An inflated row keeps its text view in a ViewHolder tag, so a recycled row is only
        // rebound, not searched again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_search_history, parent, false);
            holder.keyword = (TextView) convertView.findViewById(R.id.search_history_item_keyword);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.keyword.setText(histories.get(position));
        return convertView;
    }

    /**
     * The list is kept by reference; data() hands the same list back, so the caller may change it
     * and pass it in again.
     */
    public void update(List<String> histories) {
        this.histories = histories;
        notifyDataSetChanged();
    }

    public List<String> data() {
        return histories;
    }

    static class ViewHolder {
        private TextView keyword;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public String getItem(int i) {
        return histories.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the current order rather than the
        // keywords.
        return position;
    }
}
