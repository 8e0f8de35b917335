/*
 * Reads and writes a local SQLite store of administrative divisions, tourist spots and their links
 * to products, and turns it into lists for a location picker. A division id is split into four
 * levels, d1 to d4: the left and right parts of upper_id and of lower_id, as returned by Tool's
 * hex helpers, which are compared with the four-character d1..d4 text columns of tb_divisions. The
 * update methods replace rows in tb_divisions, tb_spots, tb_spot_product and tb_division_product.
 * The load methods read those rows back, and when asked for active results they keep only
 * divisions linked to a product with status 1 or more, or spots that have any product link. The
 * loaders build on each other: loadSpotsByUpperLocation goes through the city loaders and then
 * loadSpotsByD3Location, and keyword search calls loadLocationLabelByID for every hit.
 */
package com.norlavex.android.service.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannorix.alib.utils.PinYin;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.entity.sub.LocationPickObject;
import com.norlavex.android.entity.sub.LocationSpotEntity;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds no state besides the database file name. Most methods catch every exception, print it and
 * return an empty or default result, but loadLocationByIDs and loadSpotsByIDs let exceptions reach
 * the caller.
 */
public class LocationDbHandler {
	/**
	 * Name of the database file that every method passes to PublicSQLiteOpenHelper.getInstance.
	 */
	private String dbName = "talkieTourDB.db3";
	
	/**
	 * Returns the newest update_dt in tb_divisions, parsed with formatInput and rewritten with
	 * formatOutput. An empty table, a null or empty value, or a parse failure all give "".
	 */
	public String getDivisionLastUpdateTime(Context ct, SimpleDateFormat formatInput, SimpleDateFormat formatOutput) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "SELECT * FROM tb_divisions ORDER BY update_dt DESC LIMIT 1";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));
				if (temp!=null && temp.length()>0) {
					// The cursor is closed before parsing because the value is already copied into
					// temp, and a successful parse returns straight away.
					cursor.close();
					Date date = formatInput.parse(temp);
					return formatOutput.format(date);
				}
			}
			cursor.close();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Writes every entity in locs into tb_divisions; an empty list writes nothing and returns
	 * true.
	 */
	public boolean updateDBDivision(Context ct, List<LocationEntity> locs) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			for (LocationEntity loc : locs) {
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
				// CONFLICT_REPLACE deletes any row that clashes with a unique constraint and then
				// inserts the new one, so resending a division updates it instead of failing. Each
				// insert runs on its own, so an exception part way through leaves the earlier rows
				// written and returns false.
				database.insertWithOnConflict("tb_divisions", null, values,SQLiteDatabase.CONFLICT_REPLACE);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same lookup as getDivisionLastUpdateTime, but over tb_spots, with the same "" results for an
	 * empty table, an empty value or a parse failure.
	 */
	public String getSpotLastUpdateTime(Context ct, SimpleDateFormat formatInput, SimpleDateFormat formatOutput) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "SELECT * FROM tb_spots ORDER BY update_dt DESC LIMIT 1";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));
				if (temp!=null && temp.length()>0) {
					cursor.close();
					Date date = formatInput.parse(temp);
					return formatOutput.format(date);
				}
			}
			cursor.close();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Writes every spot into tb_spots with the same replace-on-conflict rule; an empty list
	 * returns true.
	 */
	public boolean updateDBSpot(Context ct, List<LocationSpotEntity> spots) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			for (LocationSpotEntity spot : spots) {
				ContentValues values = new ContentValues();
				values.put("id", spot.id);
				values.put("division_upper", spot.division_upper);
				values.put("division_lower", spot.division_lower);
				values.put("name_zh_CN", spot.name_zh_CN);
				values.put("update_dt", spot.update_dt);
				// Only the id, the two division ids, the simplified Chinese name and update_dt are
				// stored for a spot.
				database.insertWithOnConflict("tb_spots", null, values,SQLiteDatabase.CONFLICT_REPLACE);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Replaces the spot links of every product in products. Pairs are read index by index, so
	 * spots[i] is linked to products[i], and arrays of different lengths are rejected with false
	 * before anything is changed.
	 */
	public boolean updateDBProductSpot(Context ct, int[] spots, int[] products) {
		if (spots.length != products.length)
			return false;
		
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			// delete
			String sql = "";
			// All old links of each listed product are deleted first, so a product's links end up
			// as exactly the pairs given here. A product listed several times is simply deleted
			// again.
			for (int i=0; i<products.length; i++) {
				sql = "DELETE FROM tb_spot_product WHERE product=" + products[i];
				helper.getWritableDatabase().execSQL(sql);
			}
			// insert in batches of up to 21 rows
			int count = 0;
			int temp = 0;
			// Builds one INSERT ... SELECT per batch: the first pair is a SELECT with column
			// aliases and up to 20 more follow as UNION SELECT, for at most 21 rows per statement.
			// With 45 pairs the batches start at 0, 21 and 42 and hold 21, 21 and 3 rows. Because
			// UNION drops duplicate rows, a pair repeated inside one batch is inserted once.
			for (int i=0; i<spots.length;) {
				sql = "INSERT INTO 'tb_spot_product' ";
				sql += "SELECT " + spots[i] + " AS 'spot', " + products[i] + " AS 'product' ";
				count = 0;
				// temp keeps the index of the batch's first pair, and i moves past it before the
				// inner loop adds the rest.
				temp = i++;
				while (i<Math.min(spots.length, temp+21)) {
					count++;
					sql += "UNION SELECT " + spots[i] + ", " + products[i] + " ";
					i++;
				}
				helper.getWritableDatabase().execSQL(sql);
				// Sets i to the index just after the batch's last pair, which is where the inner
				// loop already left it.
				i = 1 + count + temp;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Uses the same delete-then-batch-insert scheme as updateDBProductSpot, but writes triples
	 * (uppers[i], lowers[i], products[i]) into tb_division_product. All three arrays must have the
	 * same length.
	 */
	public boolean updateDBProductDivision(Context ct, int[] uppers, int[] lowers, int[] products) {
		if (uppers.length != products.length
				|| lowers.length != uppers.length)
			return false;
		
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "";
			for (int i=0; i<products.length; i++) {
				sql = "DELETE FROM tb_division_product WHERE product=" + products[i];
				helper.getWritableDatabase().execSQL(sql);
			}
			int count = 0;
			int temp = 0;
			for (int i=0; i<uppers.length;) {
				sql = "INSERT INTO 'tb_division_product' ";
				sql += "SELECT " + uppers[i] + " AS 'division_upper', " + lowers[i] + " AS 'division_lower', " + products[i] + " AS 'product' ";
				count = 0;
				temp = i++;
				while (i<Math.min(uppers.length, temp+21)) {
					count++;
					sql += "UNION SELECT " + uppers[i] + ", " + lowers[i] + ", " + products[i] + " ";
					i++;
				}
				helper.getWritableDatabase().execSQL(sql);
				i = 1 + count + temp;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Lists the province-level divisions under chinaD1, meaning rows with lower_id 0 and d1 equal
	 * to chinaD1, sorted as below. With active set, only provinces whose upper_id appears in an
	 * active division link are kept.
	 */
	public List<LocationEntity> loadChinaProvinces(Context ct, boolean active) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<LocationEntity> result = new ArrayList<LocationEntity>();
		try {
			String chinaD1 = "0030";
			List<Integer> upperIDs = new ArrayList<Integer>();
			// get the active province IDs
			if (active) {
				// The WHERE tests a column of the joined table, so a link with no matching product
				// gets a NULL status and drops out. Only links to products with status 1 or more
				// are read.
				String sql = "SELECT DISTINCT division_upper FROM tb_division_product "
						+ "LEFT JOIN tb_products ON tb_division_product.product=tb_products.id "
						+ "WHERE tb_products.status>=1";
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while (cursor.moveToNext()) {
					int upperID = cursor.getInt(cursor.getColumnIndex("division_upper"));
					// Links outside chinaD1 are skipped by comparing the left part of
					// division_upper with chinaD1.
					if (Tool.getIntegerHexLeft(upperID).equals(chinaD1))
						upperIDs.add(upperID);
				}
			}
			// filter the active provinces
			String sql = "SELECT * FROM tb_divisions " +
					"WHERE lower_id=0 AND d1='" + chinaD1 + "'";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				int upperID = cursor.getInt(cursor.getColumnIndex("upper_id"));
				if (active && !upperIDs.contains(upperID))
					continue;
				LocationEntity loc = new LocationEntity();
				loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				loc.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				loc.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				loc.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				loc.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				// The stored pinyin may be empty. In that case it is derived from the simplified
				// Chinese name so the sort below has a key.
				if (loc.name_pinyin.length() == 0) {
					loc.name_pinyin = PinYin.getPinYin(loc.name_zh_CN);
				}
				result.add(loc);
			}
			// order
			Collections.sort(result, new Comparator<LocationEntity>() {
				@Override
				public int compare(LocationEntity c1, LocationEntity c2) {
					if (c1.upper_id == 3145728)
						return -1;
					else if (c2.upper_id == 3145728)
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
	 * Maps each tb_continents upper_id to its code. If the table repeats an upper_id, the last row
	 * read wins, and any error gives an empty map.
	 */
	public HashMap<Integer, String> loadOutboundCountryRegions(Context ct) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		try {
			String sql = "SELECT * FROM tb_continents";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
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
	 * Lists country-level rows outside '0030' (lower_id 0, d2 '0000'), sorted by pinyin. With
	 * active set, a country is kept when its d1, lowercased, equals the left part of some active
	 * link's division_upper.
	 */
	public List<LocationEntity> loadOutboundCountries(Context ct, boolean active) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<LocationEntity> result = new ArrayList<LocationEntity>();
		try {
			List<String> d1s = new ArrayList<String>();
			// get the active country D1s
			if (active) {
				String sql = "SELECT DISTINCT division_upper FROM tb_division_product "
						+ "LEFT JOIN tb_products ON tb_division_product.product=tb_products.id "
						+ "WHERE tb_products.status>=1";
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while (cursor.moveToNext()) {
					d1s.add(Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_upper"))));

				}
			}
			// filter the active countries
			String sql = "SELECT * FROM tb_divisions " +
					"WHERE lower_id=0 AND d2='0000' AND d1!='0030'";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				if (active && !d1s.contains(cursor.getString(cursor.getColumnIndex("d1")).toLowerCase()))
					continue;
				LocationEntity loc = new LocationEntity();
				loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				loc.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				loc.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				loc.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				loc.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				if (loc.name_pinyin.length() == 0) {
					loc.name_pinyin = PinYin.getPinYin(loc.name_zh_CN);
				}
				result.add(loc);
			}
			// order
			Collections.sort(result, new Comparator<LocationEntity>() {
				@Override
				public int compare(LocationEntity c1, LocationEntity c2) {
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
	 * Lists the city-level rows of a province: same upper_id, d3 set and d4 '0000', sorted by
	 * pinyin. With active set, a city is kept only if its lowercased d3 matches the left part of
	 * division_lower of an active link under the same upper_id.
	 */
	public List<LocationEntity> loadChinaProvinceCities(Context ct, LocationEntity province, boolean active) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<LocationEntity> result = new ArrayList<LocationEntity>();
		try {
			List<String> d3s = new ArrayList<String>();
			// get the active city D3s
			if (active) {
				String sql = "SELECT DISTINCT division_lower FROM tb_division_product "
						+ "LEFT JOIN tb_products ON tb_division_product.product=tb_products.id "
						+ "WHERE tb_products.status>=1 AND division_upper=" + province.upper_id;
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while (cursor.moveToNext()) {
					d3s.add(Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_lower"))));
				}
			}
			String sql = "SELECT * FROM tb_divisions " +
					"WHERE upper_id=" + province.upper_id + " AND d4='0000' AND d3!='0000'";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				if (active && !d3s.contains(cursor.getString(cursor.getColumnIndex("d3")).toLowerCase()))
					continue;
				LocationEntity city = new LocationEntity();
				city.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				city.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				city.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				city.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				city.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				city.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				if (city.name_pinyin.length() == 0) {
					city.name_pinyin = PinYin.getPinYin(city.name_zh_CN);
				}
				result.add(city);
			}
			// order
			Collections.sort(result, new Comparator<LocationEntity>() {
				@Override
				public int compare(LocationEntity c1, LocationEntity c2) {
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
	 * Lists the divisions below a country at the d2 and d3 levels: every row with the country's d1
	 * and d4 '0000', except the country row itself, where d2 and d3 are both '0000'. The result is
	 * sorted by pinyin.
	 */
	public List<LocationEntity> loadOutboundCountryCities(Context ct, LocationEntity country, boolean active) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<LocationEntity> result = new ArrayList<LocationEntity>();
		try {
			List<String> d2s = new ArrayList<String>();
			List<String> d3s = new ArrayList<String>();
			// get the active D2s
			// get the active D3s
			if (active) {
				String sql = "SELECT DISTINCT division_upper, division_lower FROM tb_division_product "
						+ "LEFT JOIN tb_products ON tb_division_product.product=tb_products.id "
						+ "WHERE tb_products.status>=1";
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
				while (cursor.moveToNext()) {
					// Only links whose upper part shares the country's d1 count. d2s gets the
					// right part of division_upper, and d3s gets d2 and d3 joined, so the same d3
					// under two different d2 values stays distinct. For example, division_upper
					// right part "0001" with division_lower left part "0002" adds "0001" to d2s
					// and "00010002" to d3s.
					String upper = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_upper")));
					if (upper.equals(Tool.getIntegerHexLeft(country.upper_id))) {
						String tempD2 = Tool.getIntegerHexRight(cursor.getInt(cursor.getColumnIndex("division_upper")));
						String tempD3 = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_lower")));
						d2s.add(tempD2);
						d3s.add(tempD2 + tempD3);
					}
				}
			}
			// d1 is uppercased for the SQL match against the d1 column, while the columns read
			// back below are lowercased before they are matched against the active sets.
			String d1 = Tool.getIntegerHexLeft(country.upper_id).toUpperCase();
			String sql = "SELECT * FROM tb_divisions " +
					"WHERE d1='" + d1 + "' AND d4='0000'";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String d2 = cursor.getString(cursor.getColumnIndex("d2")).toLowerCase();
				String d3 = cursor.getString(cursor.getColumnIndex("d3")).toLowerCase();
				if (d2.equals("0000") && d3.equals("0000"))
					continue;
				// A row with d3 set needs its d2+d3 pair in d3s. A row with d3 '0000' is a
				// d2-level entry and needs only its d2 in d2s.
				if (active) {
					// d3
					if (!d3.equals("0000") && !d3s.contains(d2 + d3))
						continue;
					// d2
					if (d3.equals("0000") && !d2s.contains(d2))
						continue;
				}
				LocationEntity city = new LocationEntity();
				city.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
				city.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
				city.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				city.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				city.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				city.name_pinyin = cursor.getString(cursor.getColumnIndex("name_pinyin"));
				if (city.name_pinyin.length() == 0) {
					city.name_pinyin = PinYin.getPinYin(city.name_zh_CN);
				}
				result.add(city);
			}
			// order
			Collections.sort(result, new Comparator<LocationEntity>() {
				@Override
				public int compare(LocationEntity c1, LocationEntity c2) {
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
	 * Gathers the spots of a province or country. A location whose left upper part equals chinaD1
	 * goes through loadChinaProvinceCities, and any other goes through loadOutboundCountryCities.
	 * The spots of each returned division are then appended in the sorted order of those
	 * divisions.
	 */
	public List<LocationSpotEntity> loadSpotsByUpperLocation(Context ct, LocationEntity loc, boolean active) {
		List<LocationSpotEntity> result = new ArrayList<LocationSpotEntity>();
		try {
			List<LocationEntity> list;
			String chinaD1 = "0030";
			if (Tool.getIntegerHexLeft(loc.upper_id).equals(chinaD1))
				list = loadChinaProvinceCities(ct, loc, active);
			else
				list = loadOutboundCountryCities(ct, loc, active);
			for (LocationEntity city : list) {
				result.addAll(loadSpotsByD3Location(ct, city,active));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns spots that share loc.upper_id and whose division_lower falls under loc's d3, that
	 * is, equals loc.lower_id once its last four hex digits are zeroed. With active set, the JOIN
	 * keeps only spots with at least one tb_spot_product row, and DISTINCT lists a spot with
	 * several products once.
	 */
	public List<LocationSpotEntity> loadSpotsByD3Location(Context ct, LocationEntity loc, boolean active) {
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<LocationSpotEntity> result = new ArrayList<LocationSpotEntity>();
		try {
			String sql = "";
			// only spots linked to a product when active
			if (active) {
				sql = "SELECT DISTINCT tb_spots.* FROM tb_spots JOIN tb_spot_product ON tb_spots.id=tb_spot_product.spot " +
						"WHERE tb_spots.division_upper=" + loc.upper_id; 
			} else {
				sql = "SELECT * FROM tb_spots " +
						"WHERE division_upper=" + loc.upper_id;
			}
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				// keep spots whose lower division shares the D3 part of loc
				String lower = Integer.toHexString(cursor.getInt(cursor.getColumnIndex("division_lower")));
				// Integer.toHexString writes lowercase with no leading zeros, so dropping the last
				// four characters and appending "0000" zeroes the d4 part. For example, a
				// division_lower of 0x20003 gives "20003" and then "20000", which matches a
				// loc.lower_id of 0x20000.
				lower = lower.substring(0, lower.length() - 4) + "0000";
				if (lower.equals(Integer.toHexString(loc.lower_id))) {
					LocationSpotEntity spot = new LocationSpotEntity();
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
	 * Looks up one division per (uppers[i], lowers[i]) pair, in input order. Pairs with no row are
	 * skipped, so the result may be shorter than the input and the indexes no longer line up.
	 * Arrays of different lengths give an empty list. name_pinyin is copied as stored, without the
	 * fallback the list loaders apply.
	 */
	public List<LocationEntity> loadLocationByIDs(Context ct, int[] uppers, int[] lowers) {
		List<LocationEntity> result = new ArrayList<LocationEntity>();
		if (uppers.length != lowers.length)
			return result;
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		for (int i=0; i<uppers.length; i++) {
			String sql = "SELECT * FROM tb_divisions WHERE upper_id=" + uppers[i] 
					+ " AND lower_id=" + lowers[i];
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				LocationEntity loc = new LocationEntity();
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
		return result;
	}
	
	/**
	 * Looks up spots by id in the order given. Missing ids are skipped, and a repeated id yields a
	 * repeated entry.
	 */
	public List<LocationSpotEntity> loadSpotsByIDs(Context ct, int[] ids) {
		List<LocationSpotEntity> result = new ArrayList<LocationSpotEntity>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		for (int i=0; i<ids.length; i++) {
			String sql = "SELECT * FROM tb_spots WHERE id=" + ids[i];
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				LocationSpotEntity spot = new LocationSpotEntity();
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
	 * Finds product ids linked to a location or anywhere below it. The deepest nonzero level of
	 * the input decides the match: if d4 is set, all four parts must match; otherwise parts are
	 * compared from d1 down to the deepest set level, so a d2-level query also matches links at
	 * its d3 and d4 levels. If all four parts are '0000', nothing matches and the list is empty.
	 */
	public List<Integer> loadProductIDByLocation(Context ct, int upper, int lower) 
	{
		List<Integer> result = new ArrayList<Integer>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try 
		{
			String d1 = Tool.getIntegerHexLeft(upper);
			String d2 = Tool.getIntegerHexRight(upper);
			String d3 = Tool.getIntegerHexLeft(lower);
			String d4 = Tool.getIntegerHexRight(lower);
			
			// Every link row is read and filtered in Java. DISTINCT removes only fully identical
			// rows, so a product linked to two matching divisions is listed twice.
			String sql = "SELECT DISTINCT * FROM tb_division_product";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext())
			{
				String td1 = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_upper")));
				String td2 = Tool.getIntegerHexRight(cursor.getInt(cursor.getColumnIndex("division_upper")));
				String td3 = Tool.getIntegerHexLeft(cursor.getInt(cursor.getColumnIndex("division_lower")));
				String td4 = Tool.getIntegerHexRight(cursor.getInt(cursor.getColumnIndex("division_lower")));
									
				if (!d4.equals("0000")) {
					if (d4.equals(td4) && d3.equals(td3) && d2.equals(td2) && d1.equals(td1))
						result.add(cursor.getInt(cursor.getColumnIndex("product")));
				} else if (!d3.equals("0000")) {
					if (d3.equals(td3) && d2.equals(td2) && d1.equals(td1))
						result.add(cursor.getInt(cursor.getColumnIndex("product")));
				} else if (!d2.equals("0000")) {
					if (d2.equals(td2) && d1.equals(td1))
						result.add(cursor.getInt(cursor.getColumnIndex("product")));
				} else if (!d1.equals("0000")) {
					if (d1.equals(td1))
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
	 * Returns the distinct product ids linked to one spot; the list is empty when there are no
	 * links or on any error.
	 */
	public List<Integer> loadProductIDBySpot(Context ct, int spot_id) {
		List<Integer> result = new ArrayList<Integer>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "SELECT DISTINCT product FROM tb_spot_product WHERE spot=" + spot_id;
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				result.add(cursor.getInt(cursor.getColumnIndex("product")));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a label of the form prefix + "A-B-C-D" from the simplified Chinese names of each set
	 * level. The prefix starts as the d1 string resource, changes to the d2 string once any deeper
	 * level is set, and becomes the spot string when spotFlag is true.
	 */
	public String loadLocationLabelByID(Context ct, int upper, int lower, boolean spotFlag) 
	{
		String result = "";
		String type = ct.getString(R.string.talkie_pick_loc_search_d1);
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try 
		{
			String d1 = Tool.getIntegerHexLeft(upper).toUpperCase();
			String d2 = Tool.getIntegerHexRight(upper).toUpperCase();
			String d3 = Tool.getIntegerHexLeft(lower).toUpperCase();
			String d4 = Tool.getIntegerHexRight(lower).toUpperCase();
			// d1
			String sql = "SELECT * FROM tb_divisions WHERE d1='" + d1 + "' AND d2='0000' AND lower_id=0";
			Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				result += cursor.getString(cursor.getColumnIndex("name_zh_CN")) + "-";
			}
			// d2
			if (!d2.equals("0000")) {
				type = ct.getString(R.string.talkie_pick_loc_search_d2);
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + upper + " AND lower_id=0";
				cursor.close();
				cursor = helper.getReadableDatabase().rawQuery(sql, null);
				if (cursor.moveToNext()) {
					result += cursor.getString(cursor.getColumnIndex("name_zh_CN")) + "-";
				}
			}
			// d3
			if (!d3.equals("0000")) {
				type = ct.getString(R.string.talkie_pick_loc_search_d2);
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + upper + " AND d3='" + d3 + "' AND d4='0000'";
				cursor.close();
				cursor = helper.getReadableDatabase().rawQuery(sql, null);
				if (cursor.moveToNext()) {
					result += cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				}
			}
			// d4
			if (!d4.equals("0000")) {
				type = ct.getString(R.string.talkie_pick_loc_search_d2);
				sql = "SELECT * FROM tb_divisions WHERE upper_id=" + upper + " AND lower_id=" + lower;
				cursor.close();
				cursor = helper.getReadableDatabase().rawQuery(sql, null);
				if (cursor.moveToNext()) {
					result += "-" + cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				}
			}
			// Strips hyphens left behind when deeper levels are unset or not found. With only d1
			// set, "A-" becomes "A".
			while (result.endsWith("-")) {
				result = result.subSequence(0, result.length() - 1).toString();
			}
			if (spotFlag)
				type = ct.getString(R.string.talkie_pick_loc_search_spot);
			cursor.close();
			// The prefix is added only after every lookup succeeds. If a query throws, the names
			// gathered so far are returned without it.
			result = type + result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Searches division names and then spot names for each space-separated word, so all division
	 * hits come before any spot hit. Each word is bound as LIKE '%word%', so a % or _ inside it
	 * acts as a wildcard, and each query returns at most 100 rows. Divisions are keyed
	 * "upper-lower" and spots "spot id" in one shared set, and the two key forms can't collide.
	 * Every hit calls loadLocationLabelByID, which runs up to four more queries to build its
	 * description.
	 */
	public List<LocationPickObject> loadLocationByKeyword(Context ct, String key) {
		List<LocationPickObject> result = new ArrayList<LocationPickObject>();
		PublicSQLiteOpenHelper helper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			// location; empty words from extra spaces are skipped, and a place that matches several
			// words is listed once.
			String[] keys = key.split(" ");
			HashSet<String> seen = new HashSet<String>();
			for (String k : keys) {
				if (k.length() == 0) continue;
				String sql = "SELECT * FROM tb_divisions WHERE name_zh_CN LIKE ? LIMIT 100";
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[] { "%" + k + "%" });
				while (cursor.moveToNext()) {
					LocationPickObject loc = new LocationPickObject();
					loc.upper_id = cursor.getInt(cursor.getColumnIndex("upper_id"));
					loc.lower_id = cursor.getInt(cursor.getColumnIndex("lower_id"));
					loc.name = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
					loc.desc = loadLocationLabelByID(ct, loc.upper_id, loc.lower_id, false);
					if (seen.add(loc.upper_id + "-" + loc.lower_id)) result.add(loc);
				}
				cursor.close();
			}
			// spot
			for (String k : keys) {
				if (k.length() == 0) continue;
				String sql = "SELECT * FROM tb_spots WHERE name_zh_CN LIKE ? LIMIT 100";
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[] { "%" + k + "%" });
				while (cursor.moveToNext()) {
					LocationPickObject loc = new LocationPickObject();
					loc.spot_id = cursor.getInt(cursor.getColumnIndex("id"));
					loc.name = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
					// A spot's description is built from the spot's own division pair with
					// spotFlag true, so the label gets the spot prefix.
					loc.desc = loadLocationLabelByID(ct, cursor.getInt(cursor.getColumnIndex("division_upper")),
							cursor.getInt(cursor.getColumnIndex("division_lower")), true);
					if (seen.add("spot " + loc.spot_id)) result.add(loc);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
