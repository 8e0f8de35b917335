/*
 * Runs a fixed sequence of sync steps that bring the local tour and location databases and some
 * shared-preference values up to date with a server API. checkMandatoryData reports progress, then
 * starts the POST request for one step. onTaskCompleted routes each response, by the identify
 * string given to the request, to the matching process method. That method stores the data and
 * calls checkMandatoryData with the next step's index, or with the same index to fetch another
 * page. Resume points (the last update time and page offset for each paged table) live in the
 * "tt_account" preferences, so an interrupted paged step continues from its saved offset on the
 * next run.
 */
package com.norlavex.android.system.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.database.LocationDbHandler;
import com.norlavex.android.system.database.TourDbHandler;
import com.norlavex.android.system.object.AdvertisementObject;
import com.norlavex.android.system.object.LocationObject;
import com.norlavex.android.system.object.LocationSpotObject;
import com.norlavex.android.system.object.ThemeBasicObject;
import com.norlavex.android.system.object.TourAgentObject;
import com.norlavex.android.system.object.TourBasicObject;
import com.norlavex.android.system.object.TourRateObject;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Receives every server response through onTaskCompleted, which is what moves the step chain
 * forward after each request.
 */
public class UpdateDBTask implements Network.AsyncNetworkTaskInterface
{
			
	/**
	 * Page size the paged steps compare against: a reply shorter than this is taken as the last
	 * page of that table.
	 */
	public static int UPDATE_DATE_BATCH = 100;
	
	/**
	 * Fallback "update" value, in the same 14-digit layout that sdf2 produces, sent when no stored
	 * or database time is available.
	 */
	public static String UPDATE_DATE_DEFAULT = "20000101000000";
	/**
	 * The rate step has no offset key because its reply is not paged.
	 */
	public static String UPDATE_RATE_DATE = "tt_account_data_update_rate";
	
	/**
	 * Each paged table has a date key and an offset key. The offset only moves while pages are
	 * full and resets to 0 once the date is advanced.
	 */
	public static String UPDATE_AGENT_DATE = "tt_account_data_update_agent";
	public static String UPDATE_AGENT_OFFSET = "tt_account_data_update_agent_offset";
	
	public static String UPDATE_DIVISION_DATE = "tt_account_data_update_division";
	public static String UPDATE_DIVISION_OFFSET = "tt_account_data_update_division_offset";
	
	public static String UPDATE_SPOT_DATE = "tt_account_data_update_spot";
	public static String UPDATE_SPOT_OFFSET = "tt_account_data_update_spot_offset";
	
	public static String UPDATE_PRODUCT_DATE = "tt_account_data_update_product";
	public static String UPDATE_PRODUCT_OFFSET = "tt_account_data_update_product_offset";
	
	/**
	 * Step indices in the order they run. Each process method hands control to the next index, and
	 * DATA_CHECK_COUNT is the divisor that spreads progress over the ten steps.
	 */
	public static final int DATA_CHECK_RATE = 0;
	public static final int DATA_CHECK_AGENT = 1;
	public static final int DATA_CHECK_DIVISION = 2;
	public static final int DATA_CHECK_SPOT = 3;
	public static final int DATA_CHECK_PRODUCT = 4;
	public static final int DATA_CHECK_AD = 5;
	public static final int DATA_CHECK_THEME = 6;
	public static final int DATA_CHECK_RECOMMENDATION = 7;
	public static final int DATA_CHECK_RECOMMENDATION_MONTH = 8;
	public static final int DATA_CHECK_HOMEPAGE_STYLE = 9;
	public static final int DATA_CHECK_COUNT = 10;
	/**
	 * Passed to checkMandatoryData to finish the chain, whether it succeeded, failed or was cut
	 * short.
	 */
	public static final int DATA_CHECK_DONE = -1;
		
	private Context ct;
	private DataUpdateInterface listener;
	/**
	 * Holds the resume dates, the offsets and the downloaded recommendation and color values, and
	 * is read and written throughout the chain.
	 */
	private SharedPreferences sp;
	
	/**
	 * sdf1 and sdf2 are both handed to the database handlers when reading last-update times. sdf2
	 * also formats the "dt" timestamp sent with every request.
	 */
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public UpdateDBTask(Context ct, DataUpdateInterface listener)
	{
		this.ct = ct;
		this.listener = listener;
		
		// Every key this class reads or writes lives in this single private preferences file.
		sp = ct.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
	}
	
	/**
	 * Entry point for each step and the only place that calls the listener. Start with
	 * DATA_CHECK_RATE to run the whole chain.
	 */
	public void checkMandatoryData(int index)
	{
		if (index  == DATA_CHECK_DONE)
		{
			listener.onUpdateProgress(100);
			listener.onUpdateCompeleted();
			
			return;
		}
		else if (Network.isNetworkAvailable(ct) == false || Network.getNetworkClass(ct).equals("2G"))
		{
			listener.onUpdateProgress(100);
			listener.onUpdateCompeleted();
			
			return;
		}
		
		// progress sits in the middle of the current step's share
		int progress = (index * 100 / DATA_CHECK_COUNT) + (100 / DATA_CHECK_COUNT / 2);
		// Uses integer math: 100 / 10 / 2 is 5, so index 3 reports 35 and index 9 reports 95.
		// DATA_CHECK_DONE later reports 100.
		listener.onUpdateProgress(progress);
			
		// An index outside 0 to 9, other than -1, matches no case, so nothing is sent and no
		// further listener call follows.
		switch(index)
		{
			case DATA_CHECK_RATE : 
				updateRateDB();
				break;
				
			case DATA_CHECK_AGENT : 
				updateAgentDB();
				break;
				
			case DATA_CHECK_DIVISION : 
				updateDivisionDB();
				break;
				
			case DATA_CHECK_SPOT : 
				updateSpotDB();
				break;
				
			case DATA_CHECK_PRODUCT : 
				updateProductDB();
				break;
				
			case DATA_CHECK_AD : 
				updateADDB();
				break;			
				
			case DATA_CHECK_THEME: 
				updateThemeDB();
				break;
				
			case DATA_CHECK_RECOMMENDATION: 
				updateRecommendation();
				break;
				
			case DATA_CHECK_RECOMMENDATION_MONTH : 
				updateRecommendationMonth();
				break;
				
			case DATA_CHECK_HOMEPAGE_STYLE : 
				updateHomepageStyle();
				break;
		}
	}
	
	/**
	 * Asks the server for rate records newer than the stored time in one unpaged request.
	 */
	private void updateRateDB() 
	{		
		// On the first run there is no stored time, so it is seeded from the newest rate already
		// in the local database.
		if (sp.contains(UPDATE_RATE_DATE) == false)
		{
			TourDbHandler t_db = new TourDbHandler();
			
			Editor editor = sp.edit();
			editor.putString(UPDATE_RATE_DATE, t_db.getRateLastUpdateTime(ct, sdf1, sdf2));
			editor.commit();
		}
		
		String update = sp.getString(UPDATE_RATE_DATE, "");
		// Covers a seed that came back empty, for example from an empty local table, so the server
		// always receives a time.
		if (update == null || update.length() == 0)
			update = UPDATE_DATE_DEFAULT;
		
		// "dt" is the current device time in sdf2's compact form, sent alongside the update
		// marker.
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_rate);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		data.put("update", update);
		
		// The identify string "updateRate" must match the one tested in onTaskCompleted, or the
		// reply is never processed.
		HttpPostRequest request = new HttpPostRequest(this, "updateRate", false, ct, url, data, "");
		request.execute();
	}

	/**
	 * Requests one page of agent records newer than the stored time, starting at the stored
	 * offset. processAgentUpdate decides whether to request another page.
	 */
	private void updateAgentDB() 
	{		
		if (sp.contains(UPDATE_AGENT_DATE) == false)
		{
			TourDbHandler t_db = new TourDbHandler();
			
			Editor editor = sp.edit();
			editor.putString(UPDATE_AGENT_DATE, t_db.getAgentLastUpdateTime(ct, sdf1, sdf2));
			// Seeding also resets the offset, so a fresh start always begins at the first page.
			editor.putInt(UPDATE_AGENT_OFFSET, 0);
			editor.commit();
		}
		
		String update = sp.getString(UPDATE_AGENT_DATE, "");
		int offset = sp.getInt(UPDATE_AGENT_OFFSET, 0);
		
		if (update == null || update.length() == 0)
			update = UPDATE_DATE_DEFAULT;
		
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_agent);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		data.put("update", update);
		// The offset is read before any page is processed, so a resumed run asks for the page
		// after the last one that was fully stored.
		data.put("offset", offset);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateAgent", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * Division counterpart of updateAgentDB, using LocationDbHandler for the seed time and the
	 * "updateDivision" identify.
	 */
	private void updateDivisionDB() 
	{		
		if (sp.contains(UPDATE_DIVISION_DATE) == false)
		{
			LocationDbHandler d_db = new LocationDbHandler();
			
			Editor editor = sp.edit();
			editor.putString(UPDATE_DIVISION_DATE, d_db.getDivisionLastUpdateTime(ct, sdf1, sdf2));
			editor.putInt(UPDATE_DIVISION_OFFSET, 0);
			editor.commit();
		}
				
		String update = sp.getString(UPDATE_DIVISION_DATE, "");
		if (update == null || update.length() == 0)
			update = UPDATE_DATE_DEFAULT;
		
		int offset = sp.getInt(UPDATE_DIVISION_OFFSET, 0);
		
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_division);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		data.put("update", update);
		data.put("offset", offset);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateDivision", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * Spot counterpart of updateAgentDB, paged the same way and handled by processSpotUpdate.
	 */
	private void updateSpotDB() 
	{		
		if (sp.contains(UPDATE_SPOT_DATE) == false)
		{
			LocationDbHandler d_db = new LocationDbHandler();
			
			Editor editor = sp.edit();
			editor.putString(UPDATE_SPOT_DATE, d_db.getSpotLastUpdateTime(ct, sdf1, sdf2));
			editor.putInt(UPDATE_SPOT_OFFSET, 0);
			editor.commit();
		}
				
		String update = sp.getString(UPDATE_SPOT_DATE, "");
		int offset = sp.getInt(UPDATE_SPOT_OFFSET, 0);
		
		if (update == null || update.length() == 0)
			update = UPDATE_DATE_DEFAULT;
		
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_spot);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		data.put("update", update);
		data.put("offset", offset);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateSpot", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * Product counterpart of updateAgentDB. Each returned product can also carry the division and
	 * spot links that processProductUpdate stores.
	 */
	private void updateProductDB() 
	{		
		if (sp.contains(UPDATE_PRODUCT_DATE) == false)
		{
			TourDbHandler t_db = new TourDbHandler();
			
			Editor editor = sp.edit();
			editor.putString(UPDATE_PRODUCT_DATE, t_db.getProductsLastUpdateTime(ct, sdf1, sdf2));
			editor.putInt(UPDATE_PRODUCT_OFFSET, 0);
			editor.commit();
		}
				
		String update = sp.getString(UPDATE_PRODUCT_DATE, "");
		int offset = sp.getInt(UPDATE_PRODUCT_OFFSET, 0);
		
		if (update == null || update.length() == 0)
			update = UPDATE_DATE_DEFAULT;
		
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_product);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		data.put("update", update);
		data.put("offset", offset);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateProduct", false, ct, url, data, "");
		request.execute();
	}

	/**
	 * Advertisements, themes, recommendations and homepage style are fetched in full each run,
	 * with no update marker or offset. This request passes true where the others pass false.
	 */
	private void updateADDB() 
	{
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_advertisement);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateAD", true, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * Full theme list. processThemeUpdate hands the whole list to TourDbHandler.
	 */
	private void updateThemeDB() 
	{
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_theme);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateTheme", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * The reply's msgDesc is an object, and onTaskCompleted extracts its "products" array before
	 * processing.
	 */
	private void updateRecommendation() 
	{
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_recommendation);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateRecommendation", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * The reply's msgDesc is an object read for "banner" and "products" keys.
	 */
	private void updateRecommendationMonth() 
	{
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_recommendation_month);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateRecommendationMonth", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * Sends a fixed "theme" value of 1 with the timestamp.
	 */
	private void updateHomepageStyle() 
	{
		String dt = sdf2.format(new Date());
		String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_update_homepage_style);
		JSONObject data = new JSONObject();
		
		data.put("dt", dt);
		data.put("theme", 1);
		
		HttpPostRequest request = new HttpPostRequest(this, "updateHomepageStyle", false, ct, url, data, "");
		request.execute();
	}
	
	/**
	 * Decodes every record, stores them, and only then reads the new latest rate time back from
	 * the database.
	 */
	private void processRateUpdate(JSONArray data)
	{
		List<TourRateObject> items = new ArrayList<TourRateObject>();
		
		System.out.println("insert rates ---> " + data.size());
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			TourRateObject item = new TourRateObject();
			
			item.decode(record);
			items.add(item);
		}
		
		TourDbHandler t_db = new TourDbHandler();
		t_db.updateDBRates(ct, items);
		
		Editor editor = sp.edit();
		// An empty reply keeps the previous time, so the next run asks from the same point again.
		if (data.size() > 0)
		{
			String date = t_db.getRateLastUpdateTime(ct, sdf1, sdf2);
			editor.putString(UPDATE_RATE_DATE, date);
			editor.commit();
		}
		
		// Always moves on to agents, whatever the reply size.
		checkMandatoryData(DATA_CHECK_AGENT);
	}
	
	/**
	 * Stores one page of agents, then either finishes the agent step or requests the next page.
	 */
	private void processAgentUpdate(JSONArray data)
	{
		List<TourAgentObject> items = new ArrayList<TourAgentObject>();
		
		System.out.println("insert agents ---> " + data.size());
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			TourAgentObject item = new TourAgentObject();
			
			item.decode(record);
			items.add(item);
		}
		
		TourDbHandler t_db = new TourDbHandler();
		t_db.updateDBAgents(ct, items);
		
		Editor editor = sp.edit();
		// With 250 new agents, pages arrive as 100, 100 and 50 at offsets 0, 100 and 200. Only the
		// 50 is short, which saves the new date and resets the offset. If the total were exactly
		// 200, a third request would return 0 rows and end the step.
		if (data.size() < UpdateDBTask.UPDATE_DATE_BATCH)
		{
			String date = t_db.getAgentLastUpdateTime(ct, sdf1, sdf2);
			editor.putString(UPDATE_AGENT_DATE, date);
			editor.putInt(UPDATE_AGENT_OFFSET, 0);
			editor.commit();
			
			checkMandatoryData(DATA_CHECK_DIVISION);
		}
		else
		{
			// Adding the count actually stored keeps the offset in line with the rows already
			// written.
			int offset = sp.getInt(UPDATE_AGENT_OFFSET, 0);
			editor.putInt(UPDATE_AGENT_OFFSET, offset + items.size());
			editor.commit();
				
			checkMandatoryData(DATA_CHECK_AGENT);
		}
	}
	
	/**
	 * Same page-or-advance logic as processAgentUpdate, applied to divisions and leading to the
	 * spot step.
	 */
	private void processDivisionUpdate(JSONArray data)
	{
		List<LocationObject> items = new ArrayList<LocationObject>();
		
		System.out.println("insert divisions ---> " + data.size());
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			LocationObject item = new LocationObject();
			
			item.decode(record);
			items.add(item);
		}
		
		LocationDbHandler d_db = new LocationDbHandler();
		d_db.updateDBDivision(ct, items);
		
		Editor editor = sp.edit();
		if (data.size() < UpdateDBTask.UPDATE_DATE_BATCH)
		{
			String date = d_db.getDivisionLastUpdateTime(ct, sdf1, sdf2);
			editor.putString(UPDATE_DIVISION_DATE, date);
			editor.putInt(UPDATE_DIVISION_OFFSET, 0);
			editor.commit();
			
			checkMandatoryData(DATA_CHECK_SPOT);
		}
		else
		{
			int offset = sp.getInt(UPDATE_DIVISION_OFFSET, 0);
			editor.putInt(UPDATE_DIVISION_OFFSET, offset + items.size());
			editor.commit();
				
			checkMandatoryData(DATA_CHECK_DIVISION);
		}
	}
	
	/**
	 * Same page-or-advance logic as processAgentUpdate, applied to spots and leading to the
	 * product step.
	 */
	private void processSpotUpdate(JSONArray data)
	{
		List<LocationSpotObject> items = new ArrayList<LocationSpotObject>();
		
		System.out.println("insert spots ---> " + data.size());
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			LocationSpotObject item = new LocationSpotObject();
			
			item.decode(record);
			items.add(item);
		}
		
		LocationDbHandler d_db = new LocationDbHandler();
		d_db.updateDBSpot(ct, items);
		
		Editor editor = sp.edit();
		if (data.size() < UpdateDBTask.UPDATE_DATE_BATCH)
		{
			String date = d_db.getSpotLastUpdateTime(ct, sdf1, sdf2);
			editor.putString(UPDATE_SPOT_DATE, date);
			editor.putInt(UPDATE_SPOT_OFFSET, 0);
			editor.commit();
			
			checkMandatoryData(DATA_CHECK_PRODUCT);
		}
		else
		{
			int offset = sp.getInt(UPDATE_SPOT_OFFSET, 0);
			editor.putInt(UPDATE_SPOT_OFFSET, offset + items.size());
			editor.commit();
				
			checkMandatoryData(DATA_CHECK_SPOT);
		}
	}
	
	/**
	 * Stores one page of products and splits out their nested division and spot links into
	 * separate flat lists. Then it pages or advances exactly like processAgentUpdate.
	 */
	@SuppressWarnings("unchecked")
	private void processProductUpdate(JSONArray data)
	{
		List<TourBasicObject> tours = new ArrayList<TourBasicObject>();
		
		System.out.println("insert products ---> " + data.size());
		JSONArray product_division_array = new JSONArray();
		JSONArray product_spot_array = new JSONArray();
		
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			
			TourBasicObject t_item = new TourBasicObject();
			t_item.decode(record);
			tours.add(t_item);
			
			// Each division entry is reused as-is and tagged with its owning product id.
			// processProductDivisionUpdate later reads "division_upper", "division_lower" and
			// "product" from it.
			if (record.containsKey("divisions") == true)
			{
				JSONArray divisions = (JSONArray) record.get("divisions");
				
				for (int j = 0; j < divisions.size(); j++)
				{
					JSONObject sub_record = (JSONObject) divisions.get(j);
					// Writes the product id into the reply's own JSON object rather than a copy.
					sub_record.put("product", t_item.id);
					
					product_division_array.add(sub_record);
				}
			}
			
			// Spots arrive as bare ids, so each one is wrapped in a new object with the product
			// id, for example 42 under product 7 becomes product 7, spot "42".
			if (record.containsKey("spots") == true)
			{
				JSONArray spots = (JSONArray) record.get("spots");
				
				for (int j = 0; j < spots.size(); j++)
				{
					String sub_record = spots.get(j).toString();
				
					JSONObject item = new JSONObject();
					item.put("product", t_item.id);
					item.put("spot", sub_record);
					
					product_spot_array.add(item);
				}
			}
		}
		
		// Products are written before their links. Both link lists cover only this page's
		// products.
		TourDbHandler t_db = new TourDbHandler();
		t_db.updateDBProducts(ct, tours);
		
		processProductDivisionUpdate(product_division_array);
		processProductSpotUpdate(product_spot_array);
		
		Editor editor = sp.edit();
		if (data.size() < UpdateDBTask.UPDATE_DATE_BATCH)
		{
			String date = t_db.getProductsLastUpdateTime(ct, sdf1, sdf2);
			editor.putString(UPDATE_PRODUCT_DATE, date);
			editor.putInt(UPDATE_PRODUCT_OFFSET, 0);
			editor.commit();
			
			checkMandatoryData(DATA_CHECK_AD);
		}
		else
		{
			int offset = sp.getInt(UPDATE_PRODUCT_OFFSET, 0);
			// tours gets one entry per record, so this adds the same count as data.size().
			editor.putInt(UPDATE_PRODUCT_OFFSET, offset + tours.size());
			editor.commit();
						
			checkMandatoryData(DATA_CHECK_PRODUCT);
		}
	}
	
	/**
	 * Builds three parallel arrays where index i describes one link. Integer.parseInt throws
	 * NumberFormatException on a non-numeric value, and a missing key fails on toString.
	 */
	@SuppressWarnings("unchecked")
	private void processProductDivisionUpdate(JSONArray data)
	{
		int[] upper_array = new int[data.size()];
		int[] lower_array = new int[data.size()];
		int[] product_array = new int[data.size()];
		
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			
			upper_array[i] = Integer.parseInt(record.get("division_upper").toString());
			lower_array[i] = Integer.parseInt(record.get("division_lower").toString());
			product_array[i] = Integer.parseInt(record.get("product").toString());
		}
		
		System.out.println("insert product division mapping ---> " + data.size());
		LocationDbHandler l_db = new LocationDbHandler();
		l_db.updateDBProductDivision(ct, upper_array, lower_array, product_array);
	}
	
	/**
	 * Same parallel-array approach for product and spot links. An empty list produces zero-length
	 * arrays and still calls the handler.
	 */
	@SuppressWarnings("unchecked")
	private void processProductSpotUpdate(JSONArray data)
	{
		int[] spot_array = new int[data.size()];
		int[] product_array = new int[data.size()];
		
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			
			spot_array[i] = Integer.parseInt(record.get("spot").toString());
			product_array[i] = Integer.parseInt(record.get("product").toString());
		}
		
		System.out.println("insert product spot mapping ---> " + data.size());
		LocationDbHandler l_db = new LocationDbHandler();
		l_db.updateDBProductSpot(ct, spot_array, product_array);
	}
	
	/**
	 * Replaces advertisements with the full list just received, then moves on to themes.
	 */
	private void processADUpdate(JSONArray data)
	{
		List<AdvertisementObject> items = new ArrayList<AdvertisementObject>();
		
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			AdvertisementObject item = new AdvertisementObject();
			
			item.decode(record);
			items.add(item);
		}
		
		TourDbHandler t_db = new TourDbHandler();
		t_db.updateDBADs(ct, items);
		
		checkMandatoryData(DATA_CHECK_THEME);
	}
	
	/**
	 * Stores the full theme list, then moves on to recommendations.
	 */
	private void processThemeUpdate(JSONArray data)
	{
		List<ThemeBasicObject> items = new ArrayList<ThemeBasicObject>();
		
		for (int i = 0; i < data.size(); i++)
		{
			JSONObject record = (JSONObject) data.get(i);
			ThemeBasicObject item = new ThemeBasicObject();
			
			item.decode(record);
			items.add(item);
		}
		
		TourDbHandler t_db = new TourDbHandler();
		t_db.updateDBThemes(ct, items);
		
		checkMandatoryData(DATA_CHECK_RECOMMENDATION);
	}
	
	/**
	 * Joins the ids with a trailing comma, so [3, 7] is saved as "3,7," and an empty list as "".
	 * Readers of this preference must allow for the final comma.
	 */
	private void processRecommendationUpdate(JSONArray data)
	{
		String recommendations = "";
		
		for (int i = 0; i < data.size(); i++)
			recommendations += data.get(i).toString() + ",";
		
		Editor editor = sp.edit();
		editor.putString("tt_account_recommendation", recommendations);
		editor.commit();
		
		checkMandatoryData(DATA_CHECK_RECOMMENDATION_MONTH);
	}
	
	/**
	 * Saves the banner and the product ids in the same trailing-comma form, but only when both
	 * keys are present. Otherwise the old values stay, and the chain advances either way.
	 */
	private void processRecommendationMonthUpdate(JSONObject data)
	{
		if (data.containsKey("banner") && data.containsKey("products"))
		{
			Editor editor = sp.edit();
			editor.putString("tt_account_recommendation_month_banner", data.get("banner").toString());
			
			JSONArray tours = (JSONArray) data.get("products");
			
			String recommendations = "";
			for (int i = 0; i < tours.size(); i++)
				recommendations += tours.get(i).toString() + ",";
			
			editor.putString("tt_account_recommendation_month_products", recommendations);
			editor.commit();
		}
		
		checkMandatoryData(DATA_CHECK_HOMEPAGE_STYLE);
	}
	
	/**
	 * Last step. A reply without "maincolor" leaves the stored colors unchanged and ends the
	 * chain.
	 */
	private void processHomepageStyleUpdate(JSONObject data)
	{
		if (data.containsKey("maincolor") == false)
		{
			checkMandatoryData(DATA_CHECK_DONE);
			return;
		}
		
		JSONObject color = (JSONObject) data.get("maincolor");
		Editor editor = sp.edit();
		// Each color entry is itself a JSON object that Tool.decodeColor converts to the int
		// stored here.
		editor.putInt("tt_homepage_color_bg", Tool.decodeColor((JSONObject) color.get("background")));
		editor.putInt("tt_homepage_color_panel", Tool.decodeColor((JSONObject) color.get("subline")));
		editor.putInt("tt_homepage_color_text", Tool.decodeColor((JSONObject) color.get("topiccolor")));
		editor.putInt("tt_homepage_color_title", Tool.decodeColor((JSONObject) color.get("textcolor")));
		
		editor.commit();
		
		checkMandatoryData(DATA_CHECK_DONE);
	}
	
	/**
	 * Any failed reply ends the whole chain with DATA_CHECK_DONE rather than skipping to the next
	 * step, so later steps wait for the next run.
	 */
	@Override
	public void onTaskCompleted(String identify, JSONObject response) 
	{
		// An "error" reply must also carry "msg", which is shown as a long toast.
		if (response.containsKey("error"))
		{
			String msg = response.get("msg").toString();
			Toast.makeText(ct.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			
			checkMandatoryData(DATA_CHECK_DONE);
			return;
		}
		else if (response.containsKey("msgCode") == false || response.get("msgCode").toString().equals("0") == false)
		{
			checkMandatoryData(DATA_CHECK_DONE);
			return;
		}
				
		// Routes msgDesc by identify. Most steps expect a JSON array there, while recommendation
		// month and homepage style expect an object.
		if (response.containsKey("msgCode") && response.get("msgCode").toString().equals("0"))
		{
			// This test stands apart from the else-if chain below. Since the identify strings all
			// differ, at most one process method still runs per reply.
			if (identify.equals("updateRate"))
				processRateUpdate((JSONArray) response.get("msgDesc"));
			
			if (identify.equals("updateAgent"))
				processAgentUpdate((JSONArray) response.get("msgDesc"));
			else if (identify.equals("updateDivision"))
				processDivisionUpdate((JSONArray) response.get("msgDesc"));
			else if (identify.equals("updateSpot"))
				processSpotUpdate((JSONArray) response.get("msgDesc"));
			else if (identify.equals("updateProduct"))
				processProductUpdate((JSONArray) response.get("msgDesc"));
			else if (identify.equals("updateAD"))
				processADUpdate((JSONArray) response.get("msgDesc"));
			else if (identify.equals("updateTheme"))
				processThemeUpdate((JSONArray) response.get("msgDesc"));
			else if (identify.equals("updateRecommendation"))
				processRecommendationUpdate((JSONArray) ((JSONObject) response.get("msgDesc")).get("products"));
			else if (identify.equals("updateRecommendationMonth"))
				processRecommendationMonthUpdate((JSONObject) response.get("msgDesc"));
			else if (identify.equals("updateHomepageStyle"))
				processHomepageStyleUpdate((JSONObject) response.get("msgDesc"));
		}
	}
}
