/*
 * Backs a ListView of tourists the user can pick, one row per TouristEntity showing name, ID type,
 * ID number and a picked marker. The entity's onEdit flag holds the selection state: getView draws
 * it, setOnEdit writes it, and getPicked gathers the ids of the flagged entries. update swaps in a
 * new list and asks for a redraw. The adapter keeps that list object itself, so later changes the
 * caller makes to it show on the next redraw.
 */
package com.norlavex.android.sub.tourist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.TouristEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Listview Adapter for Picking Tourists
 *
 */
public class TouristPickListAdapter extends BaseAdapter {
    //  Data Container
    private List<TouristEntity> tourists = new ArrayList<>();

    //  Context
    private Context ct;
    /**
     * Built once from the constructor's context and reused for every row inflated in getView.
     */
    private LayoutInflater create_inflate;

    //  Init
    public TouristPickListAdapter(Context context) {
        ct = context;
        create_inflate = LayoutInflater.from(ct);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView tvName;
        private TextView tvIDType;
        private TextView tvIDNo;
        private ImageView ivPicked;
    }

    @Override
    public int getCount() {
        return tourists.size();
    }

    @Override
    public TouristEntity getItem(int position) {
        return tourists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids here are row positions, not tourist ids; getPicked returns the entity ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder stored as the tag; otherwise the stored holder is reused and only the data below
        // is rebound.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_tourist_pick, null);

            // Text views
            holder.tvName = (TextView) convertView.findViewById(R.id.tourist_pick_listitem_name);
            holder.tvIDType = (TextView) convertView.findViewById(R.id.tourist_pick_listitem_idtype);
            holder.tvIDNo = (TextView) convertView.findViewById(R.id.tourist_pick_listitem_idno);
            holder.ivPicked = (ImageView) convertView.findViewById(R.id.tourist_pick_listitem_picked);

            // Parent view
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Put data into object
        TouristEntity tourist = tourists.get(position);
        // Shown surname first, separated by one space.
        holder.tvName.setText(tourist.surname + " " + tourist.firstname);
        holder.tvIDType.setText(tourist.idtype);
        holder.tvIDNo.setText(tourist.idno);
        // INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned whether or not
        // they are picked.
        holder.ivPicked.setVisibility(tourist.onEdit ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    public void update(List<TouristEntity> tourists) {
        // Stores the given list reference, not a copy, then asks the ListView to redraw.
        this.tourists = tourists;
        notifyDataSetChanged();
    }

    /**
     *
     * @return Selected items ids array
     */
    public int[] getPicked() {
        // The first pass collects the ids of entries whose onEdit is set, in list order, and the
        // second unboxes them into an array. For example, flags true, false, true on ids 7, 8, 9
        // give {7, 9}. An empty list or no picks gives an empty array.
        List<Integer> temp = new ArrayList<>();
        for (int i = 0; i < tourists.size(); i++) {
            if (tourists.get(i).onEdit) {
                temp.add(tourists.get(i).id);
            }
        }

        int[] result = new int[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            result[i] = temp.get(i).intValue();
        }

        return result;
    }

    public boolean getOnEdit(int pos) {
        return tourists.get(pos).onEdit;
    }

    public void setOnEdit(int pos, boolean onEdit) {
        // Changes only the entity and requests no redraw, so a visible marker changes only when
        // that row is next bound or notifyDataSetChanged runs.
        tourists.get(pos).onEdit = onEdit;
    }
}
