/*
 * Lets the user pick tourists from those stored for the signed-in account and returns their IDs to
 * the caller. onCreate reads the account ID from preferences before building the views, since
 * loading the list needs it. Tapping a row flips its onEdit flag and check icon. Save puts the
 * picked IDs in the "picked_tourists" extra with RESULT_OK, while return finishes without setting
 * a result.
 */
package com.norlavex.android.tourist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.system.database.TouristDbHandler;

public class TouristPickActivity extends Activity {

	private ImageButton btnReturn;
	private ImageButton btnSave;
	private ListView lvContractTourist;
	private TouristPickListAdapter lvTouristPickAdapater;
	
	private int selfID = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tourist_pick);
		
		SharedPreferences sp = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
		// A missing or empty stored ID falls back to -1; a non-numeric string makes parseInt
		// throw.
		String tempID = sp.getString("tt_account_userid", "-1");
		if (tempID.length() <= 0) { tempID = "-1"; }
		selfID = Integer.parseInt(tempID);

		// Must run after selfID is set, because it ends by loading tourists for that account.
		initiateViewComponents();
	}

	private void initiateViewComponents()
	{
		btnReturn = (ImageButton)findViewById(R.id.tourist_pick_return);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSave = (ImageButton)findViewById(R.id.tourist_pick_save);
		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// IDs come back in list order, and the array is empty when nothing is picked.
				int[] picked_tourists = lvTouristPickAdapater.getPicked();
				
				Intent intent = new Intent();
				intent.putExtra("picked_tourists", picked_tourists);
				TouristPickActivity.this.setResult(RESULT_OK, intent);
				
				finish();
			}
		});
		
		lvContractTourist = (ListView)findViewById(R.id.tourist_pick_list);
		lvTouristPickAdapater = new TouristPickListAdapter(this);
		lvContractTourist.setAdapter(lvTouristPickAdapater);
		lvContractTourist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) 
			{
				// Both the visible icon and the model flag change, so a row redrawn later by
				// getView shows the same state.
				ImageView ivPicked = (ImageView)view.findViewById(R.id.tourist_pick_listitem_picked);
				if(lvTouristPickAdapater.getOnEdit(position))
				{
					ivPicked.setVisibility(View.INVISIBLE);
					lvTouristPickAdapater.setOnEdit(position, false);
				}
				else
				{
					ivPicked.setVisibility(View.VISIBLE);
					lvTouristPickAdapater.setOnEdit(position, true);
				}
			}
		});
		
		// Runs after the adapter is attached, so update can redraw the list right away.
		loadTouristFromDB();
	}
	
	private void loadTouristFromDB()
	{
		TouristDbHandler dbh = new TouristDbHandler(selfID);
		lvTouristPickAdapater.update(dbh.loadTouristListByAccount(this));
	}
}
