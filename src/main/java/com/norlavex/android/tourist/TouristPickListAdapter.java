/*
 * Adapter for the pick list: each row shows a tourist's name, ID type and number, plus a check
 * icon that follows the record's onEdit flag. Rows are reused through convertView, with a holder
 * kept in the view tag. update replaces the list, the onEdit accessors let the activity toggle
 * picks, and getPicked collects the IDs of picked records.
 */
package com.norlavex.android.tourist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.TouristBasicObject;

import java.util.ArrayList;
import java.util.List;

public class TouristPickListAdapter extends BaseAdapter {

	private LayoutInflater create_inflate;
	private List<TouristBasicObject> tourists = new ArrayList<TouristBasicObject>();
	private Context ct;
	
	public TouristPickListAdapter(Context context)
	{
		ct = context;
		create_inflate = LayoutInflater.from(ct);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		// Only a new row is inflated and looked up; a reused row gets its holder back from the
		// tag.
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = create_inflate.inflate(R.layout.listitem_tourist_pick, null);
			holder.tvName = (TextView)convertView.findViewById(R.id.tourist_pick_listitem_name);
			holder.tvIDType = (TextView)convertView.findViewById(R.id.tourist_pick_listitem_idtype);
			holder.tvIDNo = (TextView)convertView.findViewById(R.id.tourist_pick_listitem_idno);
			holder.ivPicked = (ImageView)convertView.findViewById(R.id.tourist_pick_listitem_picked);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		TouristBasicObject tourist = tourists.get(position);
		holder.tvName.setText(tourist.surname + tourist.firstname);
		holder.tvIDType.setText(tourist.idtype);
		holder.tvIDNo.setText(tourist.idno);
		// INVISIBLE keeps the icon's space, so rows don't shift when picked or unpicked.
		holder.ivPicked.setVisibility(tourist.onEdit ? View.VISIBLE : View.INVISIBLE);
		
		return convertView;
	}

	public void update(List<TouristBasicObject> tourists) 
	{
		this.tourists = tourists;
		notifyDataSetChanged();
	}
	
	/**
	 * Scans in list order and keeps the IDs whose onEdit is true; for IDs 7, 9 and 12 with the
	 * first and third picked, it returns {7, 12}, and with an empty list, {}.
	 */
	public int[] getPicked()
	{
		List<Integer> temp = new ArrayList<Integer>();
		for(int i = 0; i < tourists.size(); i ++)
		{
			if(tourists.get(i).onEdit)
			{
				temp.add(tourists.get(i).id);
			}
		}
		
		// The collected Integers are copied into a plain int array because the activity sends an
		// int array back in its result.
		int[] result = new int[temp.size()];
		for(int i = 0; i < temp.size(); i ++)
		{
			result[i] = temp.get(i);
		}
		
		return result;
	}
	public boolean getOnEdit(int position) { return tourists.get(position).onEdit; }
	public void setOnEdit(int position, boolean flag) { tourists.get(position).onEdit = flag; }
	
	@Override
	public int getCount() {
		return tourists.size();
	}

	@Override
	public TouristBasicObject getItem(int position) {
		return tourists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row ID is the position, not the tourist's own ID.
		return position;
	}
	
	static class ViewHolder
	{
		private TextView tvName;
		private TextView tvIDType;
		private TextView tvIDNo;
		private ImageView ivPicked;
	}
}
