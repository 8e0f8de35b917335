/*
 * Supplies the rows of the tourist list shown by TouristActivity. Each row shows one entity's
 * name, gender, birthday, ID type and number and contact, plus an ID-picture icon that opens the
 * full image when a picture key exists. The favour button flips the entity's flag, writes it
 * through TouristDbHandler and redraws the list; the edit and delete buttons hand the tourist to
 * the owning activity. update swaps in a whole new list, and getOnEdit and setOnEdit keep a
 * per-entity flag that this adapter never persists.
 */
package com.norlavex.android.sub.tourist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.TouristDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.List;

public class TouristListAdapter extends BaseAdapter {
	
	private LayoutInflater create_inflate;
	private TouristActivity owner;
	/**
	 * Replaced as a whole by update; entities are shared with the caller, so favour toggles change
	 * the caller's objects too.
	 */
	private List<TouristEntity> tourists = new ArrayList<TouristEntity>();
	private TTAccount account;
	
	public TouristListAdapter(TouristActivity owner){
		this.owner = owner;
		create_inflate = LayoutInflater.from(owner);
		account = TTAccount.getInstance(owner);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		// A new row is inflated on every call instead of reusing convertView, so each row gets
		// fresh listeners bound to its own position and entity.
		final ViewHolder holder = new ViewHolder();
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
		
		final TouristEntity tourist = tourists.get(position);
		holder.tvName.setText(tourist.surname + " " + tourist.firstname);
		// Any gender other than "M", including an empty one, is shown with the female label.
		holder.tvGender.setText(tourist.gender.equals("M") ? owner.getString(R.string.common_gender_m) : 
			owner.getString(R.string.common_gender_f));
		holder.tvBirthday.setText(tourist.birthday);
		holder.tvIDType.setText(owner.getString(R.string.tourist_id) + tourist.idtype);
		holder.tvIDNo.setText(tourist.idno);
		holder.tvContact.setText(owner.getString(R.string.tourist_contract) + tourist.contact);
		// Without a picture key the icon keeps whatever visibility the layout gives it and gets no
		// click handler.
		if (tourist.idpic!=null && tourist.idpic.length()>0){
			holder.ivIDPic.setVisibility(View.VISIBLE);
			holder.ivIDPic.setImageResource(R.mipmap.icon_passport_uploaded);
			SharedPreferences sp = owner.getSharedPreferences("tt_account", Activity.MODE_PRIVATE);
			// The token is read here from preferences, not through TTAccount, and at most its first
			// 10 characters go into the URL.
			final String token = sp.getString("tt_account_token", "");
			final String url = HttpRequestHelper.getRootHttps(owner) + 
					owner.getString(R.string.api_order_traveller_pic_load) + tourist.idpic + "/" +
					account.getID() + "-" + token.substring(0,Math.min(10, token.length())); 
			holder.ivIDPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(owner,FullImageActivity.class);
					intent.putExtra("image_url", url);
					owner.startActivity(intent);
				}
			});
		}
		holder.btnFavored.setImageResource(tourist.favored>0 ? R.mipmap.menu_favored_w : R.mipmap.menu_favor_w);
		holder.btnFavored.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag changes on the entity at this position, so the database update and the
				// redraw both see the new value.
				if (tourist.favored > 0){
					tourist.favored = 0;
					String msg = owner.getString(R.string.msg_tourist_favor_remove);
					MyToast.showToastMessage(owner.getApplicationContext(), msg, Toast.LENGTH_SHORT);
				}
				else {
					tourist.favored = 1;
					String msg = owner.getString(R.string.msg_tourist_favor_add);
					MyToast.showToastMessage(owner.getApplicationContext(), msg, Toast.LENGTH_SHORT);
				}
				// save into database
				TouristDbHandler db = new TouristDbHandler(account.getID());
				db.updateTourist(owner,tourists.get(position));
				notifyDataSetChanged();
			}
		});
		holder.btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing is handed to the owner, which receives only the entity's id.
				owner.touristEdit(tourist.id);
			}
		});
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is handed to the owner with the whole entity.
				owner.touristDelete(tourist);
			}
		});
		return convertView;
	}
	
	static class ViewHolder {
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
	
	/**
	 * Takes the list by reference and redraws; later changes to that list show up on the next
	 * redraw.
	 */
	public void update(List<TouristEntity> tourists){
		this.tourists = tourists;
		notifyDataSetChanged();
	}
	
	/**
	 * onEdit is a flag kept only on the entity in memory; the database is not touched.
	 */
	public boolean getOnEdit(int position){
		return tourists.get(position).onEdit;
	}
	
	public void setOnEdit(int position,boolean onEdit){
		tourists.get(position).onEdit = onEdit;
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
		// The item id is the row position, not the tourist's database id.
		return position;
	}
}
