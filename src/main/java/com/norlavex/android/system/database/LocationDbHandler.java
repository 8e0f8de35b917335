/*
 * Reads and writes a local SQLite catalogue of divisions, spots and their links to products,
 * reaching the database each time through the PublicSQLiteOpenHelper instance for dbName.
 * getDivisionLastUpdateTime and getSpotLastUpdateTime report the newest stored timestamp, and the
 * updateDB methods write rows: plain rows replace clashing ones, and product links are rebuilt by
 * deleting each listed product's old links and inserting the new ones. The load methods walk from
 * top-level divisions down to lower divisions and their spots, can keep only entries linked to a
 * product whose status is at least 1, and sort division lists by pinyin. Levels are compared as
 * the string codes d1 to d4 that Tool derives from the upper and lower ids, and the last two
 * methods turn those codes into labels and keyword search results.
 */
package com.norlavex.android.system.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.android.R;
import com.norlavex.android.system.object.LocationObject;
import com.norlavex.android.system.object.LocationPickObject;
import com.norlavex.android.system.object.LocationSpotObject;
import com.norlavex.android.system.tool.PinYin;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocationDbHandler {
	
	/**
	 * Every method passes this name to PublicSQLiteOpenHelper.getInstance, so all reads and writes
	 * go to the same database file.
	 */
	private String dbName = "talkieTourDB.db3";
	
	/**
	 * Returns the update_dt of the top row when tb_divisions is ordered by update_dt descending,
	 * parsed with formatInput and rewritten with formatOutput. It returns an empty string if the
	 * table is empty, the value is null or empty, or parsing throws, since every exception is
	 * caught here.
	 */
	public String getDivisionLastUpdateTime(Context ct, SimpleDateFormat formatInput, SimpleDateFormat formatOutput){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		String lastUpdateTime = "";
		try {			
			
			sql = "SELECT * FROM tb_divisions ORDER BY update_dt DESC LIMIT 1";			
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if(cursor.moveToNext()) {
								
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));				
				if(temp != null && temp.length() > 0){
					
					cursor.close();
					
					// A ParseException from here skips the assignment, so the caller gets the
					// empty string rather than the raw stored text.
					Date date = formatInput.parse(temp);
					temp = formatOutput.format(date);
					lastUpdateTime = temp;
				}				
				
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 
		
		return lastUpdateTime;		
	}

	/**
	 * Writes each LocationObject as one row of tb_divisions and returns true only after the whole
	 * list is written. Rows are not wrapped in a transaction, so if an insert throws, the rows
	 * written before it stay and the method returns false. An empty list writes nothing and
	 * returns true.
	 */
	public boolean updateDBDivision( Context ct, List<LocationObject> locs){		
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		boolean flag = false;
		try {			
			
			SQLiteDatabase database = helper.getWritableDatabase();
			
			for(LocationObject loc : locs){				
				ContentValues values = new ContentValues();
					
				values.put("upper_id", loc.upper_id);
				values.put("lower_id", loc.lower_id);				
				values.put("d1", loc.d1);
				values.put("d2", loc.d2);
				values.put("d3", loc.d3);
				values.put("d4", loc.d4);
				values.put("name_zh_TW", loc.name_zh_TW);
				values.put("name_zh_CN", loc.name_zh_CN);
				values.put("name_en_US", loc.name_en_US);
				values.put("name_pinyin", loc.name_pinyin);
				
				values.put("update_dt", loc.update_dt);
				// CONFLICT_REPLACE makes a row that breaks a uniqueness constraint of tb_divisions
				// replace the stored row, so sending a division again updates it instead of
				// failing.
				database.insertWithOnConflict("tb_divisions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			flag = true;

		} catch (Exception e) {
			e.printStackTrace();			
		} 
		
		return flag;		
	}

	/**
	 * Works like getDivisionLastUpdateTime, but over tb_spots, with the same empty-string result
	 * when no usable timestamp exists.
	 */
	public String getSpotLastUpdateTime(Context ct, SimpleDateFormat formatInput, SimpleDateFormat formatOutput){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		String lastUpdateTime = "";
		try {			
			
			sql = "SELECT * FROM tb_spots ORDER BY update_dt DESC LIMIT 1";			
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if(cursor.moveToNext()) {
								
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));				
				if(temp != null && temp.length() > 0){
					
					cursor.close();
					
					Date date = formatInput.parse(temp);
					temp = formatOutput.format(date);
					lastUpdateTime = temp;
				}				
				
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 
		
		return lastUpdateTime;		
	}

	/**
	 * Upserts each spot into tb_spots with CONFLICT_REPLACE and returns true once all are written.
	 * Only id, both division ids, the simplified Chinese name and update_dt are stored. A failure
	 * part way leaves earlier rows written and returns false.
	 */
	public boolean updateDBSpot( Context ct, List<LocationSpotObject> spots){		
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		boolean flag = false;
		try {			
			
			SQLiteDatabase database = helper.getWritableDatabase();
			
			for(LocationSpotObject spot : spots){
				
				ContentValues values = new ContentValues();
				
				values.put("id", spot.id);				
				values.put("division_upper", spot.division_upper);
				values.put("division_lower", spot.division_lower);
				values.put("name_zh_CN", spot.name_zh_CN);				
				values.put("update_dt", spot.update_dt);
				database.insertWithOnConflict("tb_spots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			flag = true;

		} catch (Exception e) {
			e.printStackTrace();			
		} 
		
		return flag;		
	}
	
	
	/**
	 * Treats spots[i] and products[i] as one link. Arrays of different length return false without
	 * touching the database. Empty arrays run no statements and return true.
	 */
	public boolean updateDBProductSpot( Context ct, int[] spots, int[] products){
		boolean flag = false;
		
		if( spots.length == products.length ){
			PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 			
			try {
				//delete old product rows
				for(int i=0; i < products.length; i++){
					String sql = "DELETE FROM tb_spot_product WHERE product=" + products[i];
					
					helper.getWritableDatabase().execSQL(sql);
				}
				
				// Links are inserted in batches of up to 21 rows per statement, each batch being
				// one INSERT ... SELECT joined by UNION SELECT. For 45 links, p goes 0, 21, 42 and
				// then 45, with batches of 21, 21 and 3 rows. UNION also drops identical pairs
				// within one batch.
				int p=0;
								
				while( p< spots.length ){

					String sql;
					int max;

					sql = "INSERT INTO 'tb_spot_product' ";
					
					sql += "SELECT " + spots[p] + " AS 'spot', " + products[p] + " AS 'product' ";
					
					max = 0;
					
					// The first row of the batch is already in the SELECT above, so this loop adds
					// at most 20 more; max counts them and p then moves past max + 1 rows.
					for(int i=p+1; i < Math.min(spots.length, p+21); i++){	
						max++;
						sql += "UNION SELECT " + spots[i] + ", " + products[i] + " ";					
					}

					helper.getWritableDatabase().execSQL(sql);
					p += max+1;
				}
				
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
		
		return flag;		
	}
	
	/**
	 * Same delete-then-batch-insert scheme as updateDBProductSpot, but each link is an (upper,
	 * lower, product) triple taken from the same index of the three arrays. It returns false with
	 * no change unless all three arrays have the same length.
	 */
	public boolean updateDBProductDivision( Context ct, int[] uppers, int[] lowers, int[] products){		
		boolean flag = false;
		
		if( uppers.length == products.length && lowers.length == uppers.length ){
			PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 			
			try {
				//delete old product rows
				for(int i=0; i < products.length; i++){
					String sql = "DELETE FROM tb_division_product WHERE product=" + products[i];
					
					helper.getWritableDatabase().execSQL(sql);
				}
				
				int p=0;
								
				while( p<uppers.length ){

					String sql;
					int max;

					sql = "INSERT INTO 'tb_division_product' ";
					
					sql += "SELECT " + uppers[p] + " AS 'division_upper', " + lowers[p] + " AS 'division_lower', " + products[p] + " AS 'product' ";
					
					max = 0;
					
					// As in the spot version, each statement holds the first triple plus at most
					// 20 more, and p advances by the number written.
					for(int i=p+1; i < Math.min(uppers.length, p+21); i++){	
						max++;
						sql += "UNION SELECT " + uppers[i] + ", " + lowers[i] + ", " + products[i] + " ";					
					}

					helper.getWritableDatabase().execSQL(sql);
					p += max+1;
				}
				
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
		
		return flag;		
	}
	
	/**
	 * Returns the divisions with lower_id 0 and d1 '0030'. When active is true, a division is kept
	 * only if its upper_id appears as division_upper in a link to a product with status at least
	 * 1. Rows with an empty stored pinyin get one from PinYin so the sort has a key. Any exception
	 * ends the method with whatever was collected so far.
	 */
	public List<LocationObject> loadChinaProvinces(Context ct, boolean active){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 		
		String sql;
		List<LocationObject> result = new ArrayList<LocationObject>();
		try {			

			
			String chinaD1 = "0030";
			List<Integer> upperIDs = new ArrayList<Integer>();
			
			if( active ){
				
				// The LEFT JOIN with the WHERE on tb_products.status drops links whose product has
				// no row, so only links to existing products with status at least 1 count.
				sql = "SELECT DISTINCT division_upper FROM tb_division_product";
						
				sql += " LEFT JOIN tb_products ON tb_division_product.product=tb_products.id ";			
				sql += "WHERE tb_products.status>=1";
				
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while(cursor.moveToNext()) {
					int upperID = cursor.getInt(cursor.getColumnIndex("division_upper")); 
					
					// Only active upper ids whose d1 is '0030' are kept, since the query below
					// returns no other d1.
					if( Tool.getIntegerHexLeft(upperID).equals(chinaD1) )
						upperIDs.add( upperID );
				}								
			}			
			
			sql = "SELECT * FROM tb_divisions ";			
			sql += "WHERE lower_id=0 AND d1='" + chinaD1 + "'";
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				
				int upperID = cursor.getInt(cursor.getColumnIndex("upper_id"));				
				if( active && !upperIDs.contains(upperID) )
					continue;
				
				LocationObject loc = new LocationObject();
				
				loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				loc.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				loc.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				loc.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				loc.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				
				if( loc.name_pinyin.length() == 0 )
					loc.name_pinyin = PinYin.getPinYin(loc.name_zh_CN);
				
				result.add(loc);
			}
			
			// An upper_id equal to 0x30 << 16 (0x300000) always sorts first; every other pair is
			// ordered by pinyin.
			Collections.sort(result, new Comparator<LocationObject>() {

	    		public int compare(LocationObject c1, LocationObject c2) {
	    			if(c1.upper_id == (0x30<<16))
	    				return -1;
	    			else if(c2.upper_id == (0x30<<16))
	    				return 1;
	    			else    				
	    				return c1.name_pinyin.compareTo(c2.name_pinyin);
	            }
	        });
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Maps each upper_id in tb_continents to its code. If two rows share an upper_id, the later
	 * row read wins. An error returns the entries read so far.
	 */
	public HashMap<Integer,String> loadOutboundCountryRegions(Context ct){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 		
		String sql;
		HashMap<Integer,String> result = new HashMap<Integer,String>();
		try {			
			
			sql = "SELECT * FROM tb_continents";
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {				
				int upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				String code = cursor.getString(cursor.getColumnIndex("code"));
				
				result.put(upper_id, code);
				
			}			
			
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Returns top-level divisions (lower_id 0, d2 '0000') whose d1 is not '0030', sorted by
	 * pinyin. When active is true, only those whose d1 appears among the d1 codes of active
	 * product links are kept.
	 */
	public List<LocationObject> loadOutboundCountries(Context ct, boolean active){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 		
		String sql;
		List<LocationObject> result = new ArrayList<LocationObject>();
		try {			

			List<String> d1s = new ArrayList<String>();
			
			if( active ){
				
				sql = "SELECT DISTINCT division_upper FROM tb_division_product";
						
				sql += " LEFT JOIN tb_products ON tb_division_product.product=tb_products.id ";			
				sql += "WHERE tb_products.status>=1";
				
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while(cursor.moveToNext()) {
					
					int upper = cursor.getInt(cursor.getColumnIndex("division_upper"));					
					// Every active link adds its d1 here, so the list can hold repeats; it is only
					// used for contains checks.
					d1s.add(Tool.getIntegerHexLeft(upper));					
				}								
			}			
			
			sql = "SELECT * FROM tb_divisions ";			
			sql += "WHERE lower_id=0 AND d2='0000' AND d1!='0030'";
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				
				// The stored d1 is lowercased before the lookup in d1s, so it compares with Tool's
				// output regardless of the case used in the table.
				if( active && !d1s.contains(cursor.getString(cursor.getColumnIndex("d1")).toLowerCase()))
						continue;
				
				LocationObject loc = new LocationObject();
				
				loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				loc.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				loc.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				loc.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				loc.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				
				if( loc.name_pinyin.length() == 0 )
					loc.name_pinyin = PinYin.getPinYin(loc.name_zh_CN);
				
				result.add(loc);
			}
			
			Collections.sort(result, new Comparator<LocationObject>() {

	    		public int compare(LocationObject c1, LocationObject c2) {	    			
	    				return c1.name_pinyin.compareTo(c2.name_pinyin);	    			
	            }
	        });
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Returns the rows under province.upper_id with d3 set and d4 '0000', sorted by pinyin. With
	 * active set, a row is kept only if its lowercased d3 matches the d3 that Tool derives from
	 * some division_lower among active links with the same division_upper.
	 */
	public List<LocationObject> loadChinaProvinceCities(Context ct, LocationObject province, boolean active ){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		List<LocationObject> result = new ArrayList<LocationObject>();
		try {			
			
			List<String> d3s = new ArrayList<String>();
			
			if( active ){
				
				sql = "SELECT DISTINCT division_lower FROM tb_division_product";
				sql += " LEFT JOIN tb_products ON tb_division_product.product=tb_products.id ";			
				sql += "WHERE tb_products.status>=1 AND division_upper=" + province.upper_id;
				
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while(cursor.moveToNext()) {
					
					int lower = cursor.getInt(cursor.getColumnIndex("division_lower"));					
					d3s.add(Tool.getIntegerHexLeft(lower));										
				}								
			}			
			
			sql = "SELECT * FROM tb_divisions WHERE upper_id=" + province.upper_id + " AND d4='0000' AND d3!='0000'";
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {				
				
				if( active && !d3s.contains(cursor.getString(cursor.getColumnIndex("d3")).toLowerCase()))
						continue;
				
				LocationObject city = new LocationObject();
				
				city.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));				
				city.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				city.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				city.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				city.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				city.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				
				if( city.name_pinyin.length() == 0 )
					city.name_pinyin = PinYin.getPinYin(city.name_zh_CN);
				
				result.add(city);
			}
			
			Collections.sort(result, new Comparator<LocationObject>() {

	    		public int compare(LocationObject c1, LocationObject c2) {	    			
	    				return c1.name_pinyin.compareTo(c2.name_pinyin);	    			
	            }
	        });
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Returns every division under the country's d1 with d4 '0000', except the country row itself,
	 * sorted by pinyin. Unlike loadChinaProvinceCities, rows with any d2 are included, so both
	 * second-level rows (d3 '0000') and third-level rows are listed.
	 */
	public List<LocationObject> loadOutboundCountryCities(Context ct, LocationObject country, boolean active ){
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		List<LocationObject> result = new ArrayList<LocationObject>();
		try {			

			List<String> d2s = new ArrayList<String>();
			List<String> d3s = new ArrayList<String>();
			
			if( active ){
				
				// Builds two filters from active links with the same d1 as the country. d2s holds
				// their d2 codes, and d3s holds d2 and d3 joined. A link whose d2 is '0001' and d3
				// is '0002' adds '0001' and '00010002'.
				sql = "SELECT DISTINCT division_upper, division_lower FROM tb_division_product";
				sql += " LEFT JOIN tb_products ON tb_division_product.product=tb_products.id ";			
				sql += "WHERE tb_products.status>=1";
				
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while(cursor.moveToNext()) {
					
					int upper = cursor.getInt(cursor.getColumnIndex("division_upper"));	
					
					String d1 = Tool.getIntegerHexLeft(upper);
					
					if( d1.equals(Tool.getIntegerHexLeft(country.upper_id))){
						
						String tempD2 = Tool.getIntegerHexRight(cursor.getInt(cursor.getColumnIndex("division_upper")));
						String tempD3 = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_lower")));
						
						d2s.add(tempD2);
						d3s.add(tempD2+tempD3);
					}					
				}								
			}			
			
			// d1 is uppercased here to build the query, while values read back from rows are
			// lowercased before comparing.
			String d1 = Tool.getIntegerHexLeft(country.upper_id).toUpperCase();
			
			sql = "SELECT * FROM tb_divisions WHERE d1='" + d1 + "' AND d4='0000'";
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				
				String d2 = cursor.getString(cursor.getColumnIndex("d2")).toLowerCase();
				String d3 = cursor.getString(cursor.getColumnIndex("d3")).toLowerCase();
				
				// d2 and d3 both '0000' means the country row itself, which is skipped whether or
				// not active is set.
				if( d2.equals("0000") && d3.equals("0000")){
					continue;
				} else if( active ){					
					// A third-level row needs its exact d2 and d3 pair in d3s, and a second-level
					// row needs only its d2 in d2s. With the example link above, rows with d2
					// '0001' and d3 '0000' or '0002' pass, but d3 '0003' is skipped.
					if( (!d3.equals("0000") && !d3s.contains(d2+d3)) ||  ( d3.equals("0000") && !d2s.contains(d2)) )
						continue;
				}
				
				
				LocationObject city = new LocationObject();
				
				city.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));				
				city.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				city.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				city.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				city.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				city.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				
				if( city.name_pinyin.length() == 0 )
					city.name_pinyin = PinYin.getPinYin(city.name_zh_CN);
				
				result.add(city);
			}
			
			Collections.sort(result, new Comparator<LocationObject>() {

	    		public int compare(LocationObject c1, LocationObject c2) {	    			
	    				return c1.name_pinyin.compareTo(c2.name_pinyin);	    			
	            }
	        });
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Picks the province-city loader when the location's d1 is '0030' and the country-city loader
	 * otherwise, then gathers the spots of each returned division in that order. active is passed
	 * on to both steps.
	 */
	public List<LocationSpotObject> loadSpotsByUpperLocation(Context ct, LocationObject loc, boolean active ){
		List<LocationSpotObject> result = new ArrayList<LocationSpotObject>();
		try {
			String d1 = Tool.getIntegerHexLeft(loc.upper_id);			
			List<LocationObject> d3s = new ArrayList<LocationObject>();
			if( d1.equals("0030")){
				d3s = loadChinaProvinceCities(ct, loc, active);
			}	else {
				d3s = loadOutboundCountryCities(ct, loc, active);
			}
			
			for( LocationObject d3 : d3s ){
				List<LocationSpotObject> spots = loadSpotsByD3Location(ct, d3, active);
				result.addAll(spots);
			}

		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		return result;		
	}
	
	/**
	 * Returns spots whose division_upper equals loc.upper_id and whose division_lower has the same
	 * hex digits as loc.lower_id apart from its last four. With active set, the JOIN keeps only
	 * spots that have at least one row in tb_spot_product; product status is not checked here.
	 */
	public List<LocationSpotObject> loadSpotsByD3Location(Context ct, LocationObject loc, boolean active ){
		List<LocationSpotObject> result = new ArrayList<LocationSpotObject>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		try {		

			if( active ){
				sql = "SELECT DISTINCT tb_spots.* FROM tb_spots JOIN tb_spot_product ON tb_spots.id=tb_spot_product.spot ";
				sql += "WHERE tb_spots.division_upper=" + loc.upper_id;	
			} else {
				sql = "SELECT * FROM tb_spots WHERE division_upper=" + loc.upper_id;
			}			
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				
				String lower = Integer.toHexString(cursor.getInt(cursor.getColumnIndex("division_lower")));				
				// The last four hex digits are replaced by zeros, so division_lower 0x20005
				// becomes '20000' and matches a loc.lower_id of 0x20000. A value with fewer than
				// four hex digits makes substring throw, which ends the loop with the spots found
				// so far.
				lower = lower.substring(0, lower.length()-4)+"0000";
				
				if(lower.equals(Integer.toHexString(loc.lower_id))){
				
					LocationSpotObject spot = new LocationSpotObject();							
				
					spot.id = cursor.getInt(cursor.getColumnIndex("id"));				
					spot.division_upper = cursor.getInt(cursor.getColumnIndex("division_upper"));				
					spot.division_lower = cursor.getInt(cursor.getColumnIndex("division_lower"));
					spot.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));					
					
					result.add(spot);
				}
			}
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Looks up each (uppers[i], lowers[i]) pair and returns the found divisions in input order,
	 * skipping pairs with no row. Arrays of different length give an empty list. There is no try
	 * block, so a database error reaches the caller, and pinyin is returned as stored without the
	 * PinYin fill.
	 */
	public List<LocationObject> loadLocationByIDs( Context ct, int[] uppers, int[] lowers){
		List<LocationObject> result = new ArrayList<LocationObject>();
		if( uppers.length == lowers.length ){
			PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
			String sql;			
			for(int i=0; i<uppers.length; i++){
				
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + uppers[i] + " AND lower_id=" + lowers[i];
				
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				if(cursor.moveToNext()) {					
					LocationObject loc = new LocationObject();
					
					loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
					loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
					loc.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
					loc.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
					loc.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
					loc.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
					
					result.add(loc);
				}				
				cursor.close();
			}
		}
		
		return result;		
	}
	
	/**
	 * Looks up each id in tb_spots and returns the found spots in input order, skipping missing
	 * ids. Exceptions are not caught here.
	 */
	public List<LocationSpotObject> loadSpotsByIDs( Context ct, int[] ids){
		List<LocationSpotObject> result = new ArrayList<LocationSpotObject>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		
		for(int i=0; i<ids.length; i++){
			
			sql = "SELECT * FROM tb_spots WHERE id=" + ids[i];
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if(cursor.moveToNext()) {					
				LocationSpotObject spot = new LocationSpotObject();
				
				spot.id = cursor.getInt(cursor.getColumnIndex("id"));				
				spot.division_upper = cursor.getInt(cursor.getColumnIndex("division_upper"));				
				spot.division_lower = cursor.getInt(cursor.getColumnIndex("division_lower"));
				spot.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));					
				
				result.add(spot);
			}				
			cursor.close();
		}
			
		return result;		

	}
	
	/**
	 * Scans every row of tb_division_product and returns the products of links inside the given
	 * location. Trailing levels equal to '0000' act as wildcards, while every level before them
	 * must match exactly. A location with all four levels '0000' matches nothing. A product linked
	 * several times inside the area appears once per link.
	 */
	public List<Integer> loadProductIDByLocation( Context ct, int upper, int lower){
		
		List<Integer> result = new ArrayList<Integer>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;		
		
		try {
			
			String d1 = Tool.getIntegerHexLeft(upper);
			String d2 = Tool.getIntegerHexRight(upper);
			String d3 = Tool.getIntegerHexLeft(lower);
			String d4 = Tool.getIntegerHexRight(lower);
			
			sql = "SELECT DISTINCT * FROM tb_division_product";
						
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				
				String td1 = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_upper")));
				String td2 = Tool.getIntegerHexRight(cursor.getInt(cursor.getColumnIndex("division_upper")));
				String td3 = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_lower")));
				String td4 = Tool.getIntegerHexRight(cursor.getInt(cursor.getColumnIndex("division_lower")));
				
				if( d4.equals("0000") ){
					
					if( d3.equals("0000") ){
						
						// For example, d1 '0030' with d2, d3 and d4 all '0000' matches every link
						// whose d1 is '0030', whatever its lower levels are.
						if ( d2.equals("0000") ){
							
							if( d1.equals("0000") ){
								
							} else if( d1.equals(td1) ){								
								result.add(cursor.getInt(cursor.getColumnIndex("product")));								
							}
						} else if( d2.equals(td2) && d1.equals(td1) ){							
							result.add(cursor.getInt(cursor.getColumnIndex("product")));
						}						
					} else if( d3.equals(td3) && d2.equals(td2) && d1.equals(td1) ){					
						result.add(cursor.getInt(cursor.getColumnIndex("product")));
					}				
				} else if( d4.equals(td4) && d3.equals(td3) && d2.equals(td2) && d1.equals(td1) ){					
					result.add(cursor.getInt(cursor.getColumnIndex("product")));
				}					
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 
		
		return result;		
	}
	
	/**
	 * Returns the distinct products linked to the spot, or an empty list when there are none or
	 * the query fails.
	 */
	public List<Integer> loadProductIDBySpot(Context ct, int spot_id){
		List<Integer> result = new ArrayList<Integer>();
		
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 
		String sql;
		
		try {
			
			sql = "SELECT DISTINCT product FROM tb_spot_product WHERE spot=" + spot_id;
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while(cursor.moveToNext()) {
				
				result.add(cursor.getInt(cursor.getColumnIndex("product")));			
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();			
		} 
		
		return result;		
	}
	
	/**
	 * Builds a label of the form type + names joined by '-'. The top-level name always comes
	 * first, followed by the second-level name if d2 is set, the third-level name if d3 is set,
	 * and the fourth-level name if d4 is set. type starts as the d1 string, switches to the d2
	 * string once any lower level is set, and becomes the spot string when spotFlag is true.
	 */
	public String loadLocationLabelByID( Context ct, int upper, int lower, boolean spotFlag ){		

		String result = "";
		String type = ct.getString(R.string.talkie_pick_loc_search_d1);
		
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 		
		String sql;
		try {			
			
			// The codes are uppercased because they are placed into queries that compare them
			// against the stored d1 and d3 columns.
			String d1 = Tool.getIntegerHexLeft(upper).toUpperCase();
			String d2 = Tool.getIntegerHexRight(upper).toUpperCase();
			String d3 = Tool.getIntegerHexLeft(lower).toUpperCase();
			String d4 = Tool.getIntegerHexRight(lower).toUpperCase();
			
			sql = "SELECT * FROM tb_divisions WHERE d1='" + d1 + "' AND d2='0000' AND lower_id=0";							
			
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);			
			
			if(cursor.moveToNext()) {						
				// A trailing '-' is added on the guess that a lower name follows; the loop further
				// down removes it if none does.
				result += cursor.getString(cursor.getColumnIndex("name_zh_CN")) + "-";
			}		
			
			if( !d2.equals("0000")){
				cursor.close();
				
				type = ct.getString(R.string.talkie_pick_loc_search_d2);
				
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + upper + " AND lower_id=0";							
				
				cursor = helper.getReadableDatabase().rawQuery(sql, null);

				if(cursor.moveToNext()) {						
					result += cursor.getString(cursor.getColumnIndex("name_zh_CN")) + "-";
				}
			}
			
			if( !d3.equals("0000")){
				cursor.close();
				
				type = ct.getString(R.string.talkie_pick_loc_search_d2);
				
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + upper + " AND d3='" + d3 + "' AND d4='0000'";							
				
				cursor = helper.getReadableDatabase().rawQuery(sql, null);

				if(cursor.moveToNext()) {						
					// This name is added without a dash because the top-level and second-level
					// names already end in one. With d2 '0000' and d3 set, the label is 'A-' then
					// 'A-C'.
					result += cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				}
			}
			
			if( !d4.equals("0000")){
				cursor.close();
				
				type = ct.getString(R.string.talkie_pick_loc_search_d2);
				
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + upper + " AND lower_id=" + lower;							
				
				cursor = helper.getReadableDatabase().rawQuery(sql, null);

				if(cursor.moveToNext()) {						
					// The fourth-level name brings its own leading dash, since the third-level
					// name above ends without one.
					result += "-" + cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				}
			}
			
			// Removes the dashes left when deeper lookups were skipped or found no row. If only
			// the top-level row exists, 'A-' becomes 'A'.
			while(result.endsWith("-")){
				result = result.subSequence(0, result.length() - 1).toString();
			}
			
			if(spotFlag)
				type = ct.getString(R.string.talkie_pick_loc_search_spot);

			cursor.close();
			
			// If an exception is thrown before this line, the caller gets the names built so far
			// without the type prefix.
			result = type + result;
			
		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;
		
	}
	
	/**
	 * Returns divisions first and then spots whose simplified Chinese name contains any of the
	 * space-separated keywords, each with a label from loadLocationLabelByID. A null key throws in
	 * split, and the catch returns the empty list.
	 */
	public List<LocationPickObject> loadLocationByKeyword(Context ct, String key){

		List<LocationPickObject> result = new ArrayList<LocationPickObject>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName); 		
		String sql;
		try {			
			// Splitting on single spaces gives an empty key for two spaces in a row; empty keys
			// are skipped. Each key is searched on its own, and a division or spot that matches
			// several keys is listed once.
			String[] keys = key.split(" ");
			HashSet<String> seen = new HashSet<String>();
			for(String k: keys){
				if(k.length() == 0) continue;
				// The keyword is bound as an argument instead of being joined into the SQL text,
				// but '%' or '_' inside it still act as LIKE wildcards. Each keyword returns at
				// most 100 rows per table.
				sql = "SELECT * FROM tb_divisions WHERE name_zh_CN LIKE ? LIMIT 100";							
				
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[]{"%" + k + "%"});
				while(cursor.moveToNext()) {
					
					LocationPickObject loc = new LocationPickObject();
					
					loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));				
					loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
					loc.name = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
					
					loc.desc = loadLocationLabelByID(ct, loc.upper_id, loc.lower_id, false);
				
					// Division keys take the form upper-lower, and spot keys below start with
					// 'spot ', so the two kinds never collide in the shared set.
					if(seen.add(loc.upper_id + "-" + loc.lower_id)) result.add(loc);
				}
				cursor.close();
			}
			
			for(String k: keys){
				if(k.length() == 0) continue;
				sql = "SELECT * FROM tb_spots WHERE name_zh_CN LIKE ? LIMIT 100";							

				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[]{"%" + k + "%"});
				while(cursor.moveToNext()) {
					
					LocationPickObject loc = new LocationPickObject();
					
					loc.spot_id = cursor.getInt(cursor.getColumnIndex("id"));
					loc.name = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
					
					// A spot's label uses its own division ids with spotFlag set, so the spot
					// string replaces the level type at the front.
					loc.desc = loadLocationLabelByID(ct, cursor.getInt(cursor.getColumnIndex("division_upper")), cursor.getInt(cursor.getColumnIndex("division_lower")), true);
				
					if(seen.add("spot " + loc.spot_id)) result.add(loc);
				}				
				cursor.close();
			}
			

		} catch (Exception e) {
			e.printStackTrace();			
		} 		
		return result;		
	}

}
