/*
 * Shows stored tourist records as list rows with name, gender, birthday, ID type and number,
 * contact, an ID-picture icon and favor, edit and delete buttons. The owning TouristActivity
 * supplies the inflater context, strings and preferences, and handles edit and delete requests.
 * The favor button flips the record's favored flag, saves it through TouristDbHandler for this
 * account and redraws the list. update() swaps in a new list and redraws, and the onEdit accessors
 * let callers read or set a per-row flag.
 */
package com.norlavex.android.tourist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.database.TouristDbHandler;
import com.norlavex.android.system.object.TouristBasicObject;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.List;

public class TouristListAdapter extends BaseAdapter {

	private LayoutInflater create_inflate;
	/**
	 * Starts empty, so getCount returns 0 until update is called; update stores the caller's list
	 * reference, so the adapter reads that list directly afterwards.
	 */
	private List<TouristBasicObject> tourists = new ArrayList<TouristBasicObject>();
	/**
	 * Serves as the context for inflating, strings and preferences, and as the target of the edit
	 * and delete callbacks.
	 */
	private TouristActivity owner;
	/**
	 * Account ID, used both in the picture URL and to scope the database handler.
	 */
	private int selfID;
	
	public TouristListAdapter(TouristActivity tourist_act, int account_ID)
	{
		owner = tourist_act;
		selfID = account_ID;
		create_inflate = LayoutInflater.from(owner);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A new holder and a new row are built on every call, so the listeners set below belong
		// only to this position's row.
		ViewHolder holder = new ViewHolder();
		convertView = create_inflate.inflate(R.layout.listitem_tourist, null);
		
		holder.tvName = (TextView)convertView.findViewById(R.id.tourist_listitem_name);
		holder.tvGender = (TextView)convertView.findViewById(R.id.tourist_listitem_gender);
		holder.tvBirthday = (TextView)convertView.findViewById(R.id.tourist_listitem_birthday);
		holder.tvIDType = (TextView)convertView.findViewById(R.id.tourist_listitem_idtype);
		holder.tvIDNo = (TextView)convertView.findViewById(R.id.tourist_listitem_idno);
		holder.tvContact = (TextView)convertView.findViewById(R.id.tourist_listitem_contact);
		holder.ivIDPic = (ImageView)convertView.findViewById(R.id.tourist_listitem_idpic);
		holder.btnFavored = (ImageButton)convertView.findViewById(R.id.tourist_listitem_favor);
		holder.btnEdit = (ImageButton)convertView.findViewById(R.id.tourist_listitem_edit);
		holder.btnDelete = (ImageButton)convertView.findViewById(R.id.tourist_listitem_delete);
		convertView.setTag(holder);
		
		// Kept final so the click listeners can use the record shown in this row.
		final TouristBasicObject tourist = tourists.get(position);
		holder.tvName.setText(tourist.surname + tourist.firstname);
		// Only "M" maps to the male label; any other value gets the female label, and a null
		// gender throws here.
		holder.tvGender.setText(tourist.gender.equals("M") ? owner.getString(R.string.app_gender_m) : owner.getString(R.string.app_gender_f));
		holder.tvBirthday.setText(tourist.birthday);
		holder.tvIDType.setText(owner.getString(R.string.tourist_id) + tourist.idtype);
		holder.tvIDNo.setText(tourist.idno);
		holder.tvContact.setText(owner.getString(R.string.tourist_contract) + tourist.contact);
		
		// The uploaded icon and its click listener are set only when idpic is non-empty; otherwise
		// the image view keeps the layout's own state.
		if (tourist.idpic != null && tourist.idpic.length() > 0) 
		{
			holder.ivIDPic.setVisibility(android.view.View.VISIBLE);
			holder.ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);
			
			//find the full url of this picture file
			SharedPreferences sp = owner.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
			String token = sp.getString("tt_account_token", "");
			
			// The URL ends with the account id and the first ten characters of the stored token.
			// If the token is shorter than ten characters, including the empty default, the whole
			// token is used.
			final String url = owner.getString(R.string.sys_api_root) + owner.getString(R.string.api_order_traveller_pic_load) + tourist.idpic + "/" + selfID + "-" + token.substring(0, Math.min(10, token.length()));
			
			//click on the picture to view it full size
			holder.ivIDPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The built URL reaches FullImageActivity under the "image_url" extra.
					Intent intent_picture = new Intent(owner, FullImageActivity.class);
					intent_picture.putExtra("image_url", url);
					owner.startActivity(intent_picture);
				}
			});
		}
		
		//favored image
		holder.btnFavored.setImageResource(tourist.favored > 0 ? R.mipmap.menu_favored_w : R.mipmap.menu_favor_w);
		holder.btnFavored.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A positive value becomes 0 and anything else becomes 1, so favored 3 turns into
				// 0 and the next tap sets 1.
				if (tourist.favored > 0) 
				{
					tourist.favored = 0;
					String message = owner.getString(R.string.msg_tourist_favor_remove);
					MyToast.showToastMessage(owner.getApplicationContext(), message, Toast.LENGTH_SHORT);
				}
				else
				{
					tourist.favored = 1;
					String favor_add = owner.getString(R.string.msg_tourist_favor_add);
					MyToast.showToastMessage(owner.getApplicationContext(), favor_add, Toast.LENGTH_SHORT);
				}
				
				// The record at this position is saved through a handler scoped to the account ID
				// after the flag changes.
				TouristDbHandler dbh = new TouristDbHandler(selfID);
				dbh.updateTourist(owner, tourists.get(position));
				
				// Redrawing rebuilds the row, so the favor icon is set again from the new flag.
				TouristListAdapter.this.notifyDataSetChanged();
			}
		});
		
		holder.btnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit passes only the tourist ID, while delete passes the whole record; any list
				// refresh after either is up to the activity.
				owner.touristEdit(tourist.id);
			}
		});
		holder.btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.touristDelete(tourist);
			}
		});
		
		return convertView;
	}

	/**
	 * Replaces the list and asks attached views to redraw.
	 */
	public void update(List<TouristBasicObject> tourists) 
	{
		this.tourists = tourists;
		notifyDataSetChanged();
	}
	
	/**
	 * Both accessors throw if position is outside the current list.
	 */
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
		// The row ID is the position, not tourist.id, so it changes when the list order changes.
		return position;
	}
	
	static class ViewHolder
	{
		private TextView tvName;
		private TextView tvGender;
		private TextView tvBirthday;
		private TextView tvIDType;
		private TextView tvIDNo;
		private TextView tvContact;
		private ImageView ivIDPic;
		private ImageButton btnFavored;
		private ImageButton btnEdit;
		private ImageButton btnDelete;
	}
}
