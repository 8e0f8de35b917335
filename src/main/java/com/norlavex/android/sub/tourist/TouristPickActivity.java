/*
 * Lets the user pick several of the account's saved tourists and returns their ids to the caller.
 * onCreate loads the rows through TouristDbHandler into a TouristPickListAdapter, and each tap
 * flips that row's onEdit flag and its check icon together. Save returns the adapter's getPicked
 * array as "picked_tourists" with RESULT_OK, while the return button finishes without setting a
 * result.
 */
package com.norlavex.android.sub.tourist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.TouristDbHandler;

public class TouristPickActivity extends Activity {
	
	private TTAccount account;
	
	private ImageButton btnReturn;
	private ListView lvContractTourist;
	private TouristPickListAdapter lvTouristPickAdapter;
	private ImageButton btnSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The account is set before initiateViewComponents, because loadTouristFromDB needs its
		// ID.
		account = TTAccount.getInstance(this);
		setContentView(R.layout.activity_tourist_pick);
		
		initiateViewComponents();
		
	}

	private void initiateViewComponents()
	{
		btnReturn = (ImageButton)findViewById(R.id.tourist_pick_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnSave = (ImageButton)findViewById(R.id.tourist_pick_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The result is whatever array getPicked builds from the adapter's current state.
				int[] picked_tids = lvTouristPickAdapter.getPicked();
				Intent intent = new Intent();
				intent.putExtra("picked_tourists", picked_tids);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		
		lvContractTourist = (ListView)findViewById(R.id.tourist_pick_list);
        lvTouristPickAdapter = new TouristPickListAdapter(this);
        lvContractTourist.setAdapter(lvTouristPickAdapter);
        lvContractTourist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				ImageView ivPicked = (ImageView)view.findViewById(R.id.tourist_pick_listitem_picked);
				// The flag and the icon are changed together, so the icon shows what save will
				// report for that row.
				if (lvTouristPickAdapter.getOnEdit(position)){
					ivPicked.setVisibility(View.INVISIBLE);
					lvTouristPickAdapter.setOnEdit(position,false);
				}
				else {
					ivPicked.setVisibility(View.VISIBLE);
					lvTouristPickAdapter.setOnEdit(position,true);
				}
			}
		});
        
        // Runs once per creation, after the adapter is attached, so the list is not reloaded while
        // the screen stays open.
        loadTouristFromDB();
	}
	
	private void loadTouristFromDB()
    {
    	TouristDbHandler db = new TouristDbHandler(account.getID());
    	lvTouristPickAdapter.update(db.loadTouristListByAccount(this));
    }

}
