/*
 * Runs one tour lookup off the UI thread and hands the list back to the listener on the UI thread,
 * with the lookup chosen by the request code given at construction. onPreExecute shows a progress
 * dialog that cannot be dismissed, but only when the load string is non-empty. doInBackground
 * reads typed arguments out of the JSON parameter object and stores the query result in a field.
 * onPostExecute closes the dialog and passes the request code and that field to the listener,
 * because the AsyncTask return value is null.
 */
package com.norlavex.android.service.data.sql;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norlavex.android.system.library.interfaces.DBRequestInterface;

import java.util.List;

import org.json.simple.JSONObject;

public class TourDbRequestTask extends AsyncTask<Object, Object, Object>{
	
	/**
	 * Request codes for the switch in doInBackground; any other code matches no case, so the
	 * listener receives a null result.
	 */
	public static final int LOAD_TOUR_BY_LOCATION			= 3000;
	public static final int LOAD_TOUR_BY_SPOT				= 3001;
	public static final int LOAD_TOUR_BY_AGENT				= 3002;
	public static final int LOAD_TOUR_BY_KEYWORD			= 3003;
	
	private DBRequestInterface listener;
	/**
	 * Echoed back to the listener so one listener can tell several tasks apart.
	 */
	private int identify= -1;
	private JSONObject paras= new JSONObject();
	private Context ct;
	private ProgressDialog progressDialog;
	private String loadString;
	/**
	 * Stays null when the code is unknown or a required key is absent.
	 */
	private List<?> result;

	public TourDbRequestTask(DBRequestInterface listener, Context ct, int id, JSONObject paras, String load_string) {
		this.listener 	= listener;
		this.identify	= id;
		this.ct			= ct;
		this.paras		= paras;
		this.loadString	= load_string;
	}
	
	@Override
    protected void onPreExecute() {
		// loadString must not be null; an empty string means no dialog is created.
		if (!this.loadString.isEmpty()) {
			progressDialog = new ProgressDialog(this.ct);
			progressDialog.setMessage(this.loadString);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}	
        super.onPreExecute();
    }
	
	@Override
	protected Object doInBackground(Object... params) {
		TourDbHandler db = new TourDbHandler();
		switch (identify){
		case LOAD_TOUR_BY_LOCATION:
			// Both keys are required. Values go through toString, so a number or numeric text both
			// parse; non-numeric text or a value beyond int range makes parseInt throw.
			if (paras.containsKey("upper") && paras.containsKey("lower")) {
				int upper 	= Integer.parseInt(paras.get("upper").toString());
				int lower 	= Integer.parseInt(paras.get("lower").toString());
				this.result	= db.loadTourBasicByLocation(this.ct, upper, lower);
			}
			break;
		case LOAD_TOUR_BY_SPOT:
			if (paras.containsKey("spot")){
				int     spot= Integer.parseInt(paras.get("spot").toString());
				this.result	= db.loadTourBasicBySpot(this.ct, spot);
			}
			break;
		case LOAD_TOUR_BY_AGENT:
			if (paras.containsKey("agent")){
				int     agent= Integer.parseInt(paras.get("agent").toString());
				this.result	 = db.loadTourBasicByAgent(this.ct, agent);
			}
			break;
		case LOAD_TOUR_BY_KEYWORD:
			if (paras.containsKey("keyword")){
				String keyword= paras.get("keyword").toString();
				this.result	  = db.loadTourBasicByKeyword(this.ct, keyword);
			} 
			break;
		default:
			break;
		}
		// The list travels through the result field, not this return value.
		return null;
	}
	
	@Override
    protected void onPostExecute(Object result) {
		// Same test as onPreExecute, so cancel is only reached when a dialog was created.
		if (!loadString.isEmpty()) {
			progressDialog.cancel();
		}
		
		this.listener.onDBRequestTaskCompleted(this.identify, this.result);

	    super.onPostExecute(result);
	}
	
}
