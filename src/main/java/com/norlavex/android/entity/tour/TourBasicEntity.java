/*
 * Holds a tour summary that can be filled either from a JSON object by decode or from a database
 * row by readCursor. readCursor reads columns named exactly like the JSON keys decode uses.
 * categories is a list in memory but a single comma-joined string in the database: categoryString
 * builds that string and readCursor splits it back. translatedCategoryString turns each category
 * into a #label# tag through TourDbHandler.
 */
package com.norlavex.android.entity.tour;

import android.content.Context;
import android.database.Cursor;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.service.data.sql.TourDbHandler;

import java.util.ArrayList;
import java.util.List;

public class TourBasicEntity{
	// ------------------------------------------------------------
	// Main properties
	// ------------------------------------------------------------
	public int id = -1;
	public String name = "";
	public int num_days = -1;
	public int priority = -1;
	public String description = "";
	public String keywords = "";
	/**
	 * Starts null, so both category string methods return the empty string until decode or
	 * readCursor sets it.
	 */
	public List<String> categories;
	public String image_thumb = "";

	public int agent_id = -1;
	public String agent_name = "";

	public String currency = "";
	/**
	 * Both prices start at -1, which is also the value decode falls back to when a price key is
	 * missing.
	 */
	public double min_price = -1;
	public double max_price = -1;
	public int status = -1;
	public String update_dt = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.num_days = obj.getInteger("num_days", -1);
		this.name = obj.getString("name_zh_CN", "");
		this.priority = obj.getInteger("priority", -1);

		this.agent_id = obj.getInteger("agent_id", -1);
		this.agent_name = obj.getString("agent_name", "");
		this.image_thumb = obj.getString("image_thumb", "");

		this.description = obj.getString("short_desc", "");
		this.keywords = obj.getString("keywords", "");
		this.currency = obj.getString("currency", "");
		// getFloat's result is widened to double here, while readCursor reads the same values with
		// getDouble.
		this.max_price = obj.getFloat("max_price", -1);
		this.min_price = obj.getFloat("min_price", -1);
		this.status = obj.getInteger("status", -1);
		this.update_dt = obj.getString("update_dt", "");

		// The list is replaced by a new reference, so categories left over from an earlier decode
		// or readCursor call are dropped.
		categories = obj.getJSONArray("categories").toStringArray();
	}

	// ==============================
	// From DB
	// ==============================
	public void readCursor(Cursor cursor){
		// Any exception, such as a null categories value reaching split, is printed and swallowed.
		// Fields assigned before the failure keep their new values, and the rest keep their old
		// ones.
		try{
			int index = 0;
			// The cursor must already be positioned on a row; this method reads the current row
			// and never moves the cursor.
			id = cursor.getInt(cursor.getColumnIndex("id"));
			name = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
			num_days = cursor.getInt(cursor.getColumnIndex("num_days"));
			description = cursor.getString(cursor.getColumnIndex("short_desc"));
			priority = cursor.getInt(cursor.getColumnIndex("priority"));
			keywords = cursor.getString(cursor.getColumnIndex("keywords"));
			image_thumb = cursor.getString(cursor.getColumnIndex("image_thumb"));

			agent_id = cursor.getInt(cursor.getColumnIndex("agent_id"));
			agent_name = cursor.getString(cursor.getColumnIndex("agent_name"));
			currency = cursor.getString(cursor.getColumnIndex("currency"));
			max_price = cursor.getDouble(cursor.getColumnIndex("max_price"));
			min_price = cursor.getDouble(cursor.getColumnIndex("min_price"));
			status = cursor.getInt(cursor.getColumnIndex("status"));
			update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));

			String catString = cursor.getString(cursor.getColumnIndex("categories"));
			// split drops trailing empty strings, so "a,b," gives [a, b], while an empty column
			// gives one empty entry [""].
			String[] catParts = catString.split(",");
			categories = new ArrayList<String>();
			for(index=0; index<catParts.length; index++){
				categories.add(catParts[index]);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Joins categories with commas and no spaces: [a, b] gives "a,b", and an empty list gives "",
	 * which readCursor would read back as one empty entry.
	 */
	public String categoryString(){
		String result = "";
		if(categories == null){
			return result;
		}
		for(int i=0 ; i<categories.size(); i++){
			result += categories.get(i);
			if(i < categories.size()-1){
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Wraps each translated category in # marks and separates the tags with single spaces; for
	 * example, [a, b] gives "#A# #B#" when translateFilter maps a to A and b to B.
	 */
	public String translatedCategoryString(Context ct){
		String result = "";
		if(categories == null){
			return result;
		}

		// One handler is created per call and reused for every category in the loop.
		TourDbHandler dbHandler = new TourDbHandler();
		for(int i=0 ; i<categories.size(); i++){
			result += "#" + dbHandler.translateFilter(ct, categories.get(i)) + "#";
			if(i < categories.size()-1){
				result += " ";
			}
		}
		return result;
	}
}
