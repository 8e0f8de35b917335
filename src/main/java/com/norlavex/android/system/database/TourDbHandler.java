/*
 * Caches the tour app's data in one local SQLite file, reached through a shared
 * PublicSQLiteOpenHelper: advertisements, themes, currency rates, agents, products, and per-id
 * detail text for tours and snapshots. Each table has a writer that inserts rows with
 * replace-on-conflict, and readers that map cursor columns back into objects. The advertisement
 * and theme writers empty their table first, so a non-empty list replaces the whole set. Rates,
 * agents and products are merged row by row, and their last-update readers return the newest
 * stored update_dt in another format. Every method catches and prints its own exceptions and
 * returns a default instead: a flag, an empty or partial list, a blank object, an empty string or
 * zero. Location and spot lookups get product ids from LocationDbHandler and then read those
 * products here.
 */
package com.norlavex.android.system.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.norlavex.android.system.object.AdvertisementObject;
import com.norlavex.android.system.object.ThemeBasicObject;
import com.norlavex.android.system.object.TourAgentObject;
import com.norlavex.android.system.object.TourBasicObject;
import com.norlavex.android.system.object.TourRateObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TourDbHandler {
	/**
	 * Passed to PublicSQLiteOpenHelper.getInstance on every call, so every method of this class
	 * works on the same database file.
	 */
	private String dbName = "talkieTourDB.db3";
	
	/**
	 * An empty list returns true and leaves the table untouched. A non-empty list deletes every
	 * row and then inserts the new ones. If an insert throws partway, the rows written before it
	 * stay, and the method returns false.
	 */
	public boolean updateDBADs(Context ct, List<AdvertisementObject> ads) {
		boolean result = true;
		
		if (ads.size() != 0) {
			PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
			
			try {
				String delSqlStr = "DELETE FROM tb_advertisements";
				mDbHelper.getWritableDatabase().execSQL(delSqlStr);
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				for (AdvertisementObject obj : ads) {
					ContentValues values = new ContentValues();
					
					values.put("id", obj.id);
					values.put("banner", obj.banner);
					values.put("content", obj.content);
					values.put("url", obj.url);
					
					// A row that breaks a uniqueness constraint replaces the existing row instead
					// of making the insert fail.
					db.insertWithOnConflict("tb_advertisements", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Maps every row to an AdvertisementObject in the order the query returns them. If reading
	 * fails partway, the rows already read are returned.
	 */
	public List<AdvertisementObject> loadADList(Context ct) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<AdvertisementObject> result = new ArrayList<AdvertisementObject>();
		
		try {
			String sqlStr = "SELECT * FROM tb_advertisements";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				AdvertisementObject ad = new AdvertisementObject();
				ad.id = cursor.getInt(cursor.getColumnIndex("id"));
				ad.banner = cursor.getString(cursor.getColumnIndex("banner"));
				ad.content = cursor.getString(cursor.getColumnIndex("content"));
				ad.url = cursor.getString(cursor.getColumnIndex("url"));
				
				result.add(ad);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Follows the same delete-then-insert rule as updateDBADs: an empty list is ignored and
	 * returns true, and a non-empty one replaces all themes. Each theme stores three localized
	 * names plus banner_cat and banner_key.
	 */
	public boolean updateDBThemes(Context ct, List<ThemeBasicObject> themes) {
		boolean result = true;
		
		if (themes.size() != 0) {
			PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
			
			try {
				String delSqlStr = "DELETE FROM tb_themes";
				mDbHelper.getWritableDatabase().execSQL(delSqlStr);
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				for (ThemeBasicObject obj : themes) {
					ContentValues values = new ContentValues();
					
					values.put("id", obj.id);
					values.put("name_zh_TW", obj.name_zh_TW);
					values.put("name_zh_CN", obj.name_zh_CN);
					values.put("name_en_US", obj.name_en_US);
					values.put("banner_cat", obj.banner_cat);
					values.put("banner_key", obj.banner_key);
					
					db.insertWithOnConflict("tb_themes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads every theme row into a ThemeBasicObject. On failure, the themes read so far are
	 * returned.
	 */
	public List<ThemeBasicObject> loadThemeList(Context ct) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<ThemeBasicObject> result = new ArrayList<ThemeBasicObject>();
		
		try {
			String sqlStr = "SELECT * FROM tb_themes";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				ThemeBasicObject theme = new ThemeBasicObject();
				theme.id = cursor.getInt(cursor.getColumnIndex("id"));
				theme.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				theme.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				theme.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				theme.banner_cat = cursor.getString(cursor.getColumnIndex("banner_cat"));
				theme.banner_key = cursor.getString(cursor.getColumnIndex("banner_key"));
				
				result.add(theme);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns a ThemeBasicObject in every case, never null. When no row has this id, the object
	 * keeps its default field values, so callers must check its fields to tell that nothing was
	 * found. Only the first matching row is read.
	 */
	public ThemeBasicObject loadThemeByID(Context ct, int id) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		ThemeBasicObject result = new ThemeBasicObject();
		
		try {
			String sqlStr = "SELECT * FROM tb_themes WHERE id="+ id;
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				result.id = cursor.getInt(cursor.getColumnIndex("id"));
				result.name_zh_TW = cursor.getString(cursor.getColumnIndex("name_zh_TW"));
				result.name_zh_CN = cursor.getString(cursor.getColumnIndex("name_zh_CN"));
				result.name_en_US = cursor.getString(cursor.getColumnIndex("name_en_US"));
				result.banner_cat = cursor.getString(cursor.getColumnIndex("banner_cat"));
				result.banner_key = cursor.getString(cursor.getColumnIndex("banner_key"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * format1 must parse the stored update_dt text, and format2 sets the returned form. ORDER BY
	 * on a text column sorts by characters, so the first row is the newest only if the stored
	 * pattern is year-first, such as yyyy-MM-dd HH:mm:ss. The result is "" when the table is
	 * empty, when the value is null or empty, or when parsing fails.
	 */
	public String getRateLastUpdateTime(Context ct, SimpleDateFormat format1, SimpleDateFormat format2) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		String result = "";
		
		try {
			String sqlStr = "SELECT * FROM tb_rates ORDER BY update_dt DESC LIMIT 1";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));
				if (temp != null && temp.length() > 0) {
					// The cursor is closed here because the return below skips the close after the
					// if.
					cursor.close();
					
					Date time = format1.parse(temp);
					return format2.format(time);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Nothing is deleted first: each rate is upserted, and stored currencies missing from the list
	 * remain. An empty list changes nothing and returns true.
	 */
	public boolean updateDBRates(Context ct, List<TourRateObject> rates) {
		boolean result = true;
		
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			for (TourRateObject obj : rates) {
				ContentValues values = new ContentValues();
				
				values.put("currency", obj.currency);
				values.put("rate", obj.rate);
				values.put("update_dt", obj.update_dt);
				
				db.insertWithOnConflict("tb_rates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Builds a map from currency to rate. If several rows share a currency, the last one read
	 * overwrites the earlier ones in the map. On failure, the map holds the entries read so far.
	 */
	public HashMap<String, Double> loadRateMapping(Context ct) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		HashMap<String, Double> result = new HashMap<String, Double>();
		
		try {
			String sqlStr = "SELECT * FROM tb_rates";
			
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				TourRateObject rate = new TourRateObject();
				
				rate.currency = cursor.getString(cursor.getColumnIndex("currency"));
				rate.rate = cursor.getDouble(cursor.getColumnIndex("rate"));
				
				result.put(rate.currency, rate.rate);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Works like getRateLastUpdateTime, but on tb_agents. It returns "" when the table is empty,
	 * the newest value is blank, or format1 cannot parse it.
	 */
	public String getAgentLastUpdateTime(Context ct, SimpleDateFormat format1, SimpleDateFormat format2) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		String result = "";
		
		try {
			String sqlStr = "SELECT * FROM tb_agents ORDER BY update_dt DESC LIMIT 1";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));
				if (temp != null && temp.length() > 0) {
					cursor.close();
					
					Date time = format1.parse(temp);
					return format2.format(time);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Upserts each agent by its columns without clearing the table first, so agents absent from
	 * the list stay stored.
	 */
	public boolean updateDBAgents(Context ct, List<TourAgentObject> agents) {
		boolean result = true;
		
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			for (TourAgentObject obj : agents) {
				ContentValues values = new ContentValues();
				
				values.put("id", obj.id);
				values.put("code", obj.code);
				values.put("name", obj.name);
				values.put("update_dt", obj.update_dt);
				
				db.insertWithOnConflict("tb_agents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Works like getRateLastUpdateTime, but on tb_products. It parses with format1, formats with
	 * format2, and falls back to "".
	 */
	public String getProductsLastUpdateTime(Context ct, SimpleDateFormat format1, SimpleDateFormat format2) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		String result = "";
		
		try {
			String sqlStr = "SELECT * FROM tb_products ORDER BY update_dt DESC LIMIT 1";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				String temp = cursor.getString(cursor.getColumnIndex("update_dt"));
				if (temp != null && temp.length() > 0) {
					cursor.close();
					
					Date time = format1.parse(temp);
					return format2.format(time);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Upserts products without clearing the table. The object's name field goes into the
	 * name_zh_CN column and description into short_desc. Status is stored as given; the list
	 * readers below return only rows with status greater than 0.
	 */
	public boolean updateDBProducts(Context ct, List<TourBasicObject> tours) {
		boolean result = true;
		
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			for (TourBasicObject obj : tours) {
				ContentValues values = new ContentValues();
				
				values.put("id", obj.id);
				values.put("name_zh_CN", obj.name);
				values.put("num_days", obj.num_days);
				values.put("short_desc", obj.description);
				values.put("keywords", obj.keywords);
				values.put("image_thumb", obj.image_thumb);
				values.put("agent_id", obj.agent_id);
				values.put("agent_name", obj.agent_name);
				values.put("currency", obj.currency);
				values.put("max_price", obj.max_price);
				values.put("min_price", obj.min_price);
				values.put("status", obj.status);
				values.put("update_dt", obj.update_dt);
				
				db.insertWithOnConflict("tb_products", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Counts every product row, including those with status of 0 or less. The count can therefore
	 * be larger than the number of rows loadTourBasicList can page through.
	 */
	public int countTourBasicList(Context ct) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		int result = 0;
		
		try {
			String sqlStr = "SELECT COUNT(*) FROM tb_products";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				// Without an alias, SQLite names the result column with the expression text
				// "COUNT(*)", so the lookup uses that name.
				result = cursor.getInt(cursor.getColumnIndex("COUNT(*)"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns one page of active products ordered by id. The status filter applies before LIMIT
	 * and OFFSET. For example, count 20 with offset 40 gives the 41st through 60th active rows.
	 * Each row is decoded by TourBasicObject.readCursor.
	 */
	public List<TourBasicObject> loadTourBasicList(Context ct, int count, int offset) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicObject> result = new ArrayList<TourBasicObject>();
		
		try {
			String sqlStr = "SELECT * FROM tb_products "+
					"WHERE status>0 "+
					"ORDER BY id ASC " +
					"LIMIT " + count + " " +
					"OFFSET " + offset;
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				TourBasicObject obj = new TourBasicObject();
				obj.readCursor(cursor);
				
				result.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads the product with this id whatever its status. The loop feeds every matching row into
	 * the same object, so the last row read wins. When no row matches, the fresh TourBasicObject
	 * is returned unchanged.
	 */
	public TourBasicObject loadTourBasicByID(Context ct, int tourID) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		TourBasicObject result = new TourBasicObject();
		
		try {
			String sqlStr = "SELECT * FROM tb_products WHERE id="+ tourID;
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				result.readCursor(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Looks up each id through loadTourBasicByID, keeping input order. A repeated id yields a
	 * repeated entry. A non-empty name is taken as the sign that the id was found. Any exception
	 * ends the loop, and the tours gathered so far are returned.
	 */
	public List<TourBasicObject> loadTourListByIDs(Context ct, int[] tourIDs) {
		List<TourBasicObject> result = new ArrayList<TourBasicObject>();
		
		try {
			for (int i = 0; i < tourIDs.length; i++) {
				TourBasicObject tour = loadTourBasicByID(ct, tourIDs[i]);
				
				if (tour.name.length() > 0) {
					result.add(tour);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Gets product ids for the two bounds from LocationDbHandler. It then loads the active
	 * products among them, in table order rather than the order of the id list.
	 */
	public List<TourBasicObject> loadTourBasicByLocation(Context ct, int upper, int lower) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicObject> result = new ArrayList<TourBasicObject>();
		
		try {
			LocationDbHandler dbMgmt = new LocationDbHandler();
			List<Integer> ids = dbMgmt.loadProductIDByLocation(ct, upper, lower);
			
			// Turns a list such as [3, 7, 12] into "3,7,12" for the IN clause. An empty list
			// yields no products.
			String idStr = TextUtils.join(",", ids);
			
			String sqlStr = "SELECT * FROM tb_products "+
					"WHERE status>0 "+
					"AND id IN (" + idStr + ")";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				TourBasicObject obj = new TourBasicObject();
				obj.readCursor(cursor);
				
				result.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Works like loadTourBasicByLocation, but the ids come from
	 * LocationDbHandler.loadProductIDBySpot for a single spot. Only products with status greater
	 * than 0 are returned.
	 */
	public List<TourBasicObject> loadTourBasicBySpot(Context ct, int spot) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicObject> result = new ArrayList<TourBasicObject>();
		
		try {
			LocationDbHandler dbMgmt = new LocationDbHandler();
			List<Integer> ids = dbMgmt.loadProductIDBySpot(ct, spot);
			
			String idStr = TextUtils.join(",", ids);
			
			String sqlStr = "SELECT * FROM tb_products "+
					"WHERE status>0 "+
					"AND id IN (" + idStr + ")";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				TourBasicObject obj = new TourBasicObject();
				obj.readCursor(cursor);
				
				result.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns every active product whose agent_id equals agentID, with no row limit and no
	 * ordering.
	 */
	public List<TourBasicObject> loadTourBasicByAgent(Context ct, int agentID) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicObject> result = new ArrayList<TourBasicObject>();
		
		try {
			String sqlStr = "SELECT * FROM tb_products "+
					"WHERE agent_id="+ agentID + " "+
					"AND status>0";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			while (cursor.moveToNext()) {
				TourBasicObject obj = new TourBasicObject();
				obj.readCursor(cursor);
				
				result.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Matches the whole keyword, spaces included, as one substring of the name, short description
	 * or keywords. At most 100 rows are returned. Because the keyword is bound as an argument, %
	 * and _ inside it still act as LIKE wildcards.
	 */
	public List<TourBasicObject> loadTourBasicByKeyword(Context ct, String keyword) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicObject> result = new ArrayList<TourBasicObject>();
		
		try {
			String sqlStr = "SELECT * FROM tb_products "+
					"WHERE status>0 "+
					"AND (name_zh_CN LIKE ? "+
					"OR short_desc LIKE ? " +
					"OR keywords LIKE ?) "+
					"LIMIT 100";
			// Wraps the keyword for a contains-match; for example, "lake" becomes "%lake%". The
			// same pattern is bound to all three placeholders.
			String pattern = "%" + keyword + "%";
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, new String[] { pattern, pattern, pattern });
			
			while (cursor.moveToNext()) {
				TourBasicObject obj = new TourBasicObject();
				obj.readCursor(cursor);
				
				result.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Unlike the product search, this method splits the keyword into words and matches each word
	 * against the agent name alone. For "East Coast", it runs "%East%" and then "%Coast%". Results
	 * come in word order, and agents found by the first word come first.
	 */
	public List<TourAgentObject> loadAgentByKeyword(Context ct, String keyword) {
		List<TourAgentObject> result = new ArrayList<TourAgentObject>();
		
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			// Splitting on a single space means consecutive spaces produce empty words, which are
			// skipped.
			String[] keywordArr = keyword.split(" ");
			HashSet<Integer> seenIds = new HashSet<Integer>();
			
			// Each word is queried separately with its own limit of 100; an agent matching
			// several words is listed once.
			for (String word : keywordArr) {
				if (word.length() == 0) continue;
				String sqlStr = "SELECT * FROM tb_agents "+
						"WHERE name LIKE ? "+
						"LIMIT 100";
				Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, new String[] { "%" + word + "%" });
				
				while (cursor.moveToNext()) {
					TourAgentObject obj = new TourAgentObject();
					obj.id = cursor.getInt(cursor.getColumnIndex("id"));
					obj.code = cursor.getString(cursor.getColumnIndex("code"));
					obj.name = cursor.getString(cursor.getColumnIndex("name"));
					obj.update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
					
					// HashSet.add returns false for an id already present, which is what keeps the
					// result free of repeats.
					if (seenIds.add(obj.id)) result.add(obj);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns a blank TourAgentObject when no agent has this id. Only the first matching row is
	 * read.
	 */
	public TourAgentObject loadAgentByID(Context ct, int agentID) {
		TourAgentObject result = new TourAgentObject();
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			String sqlStr = "SELECT * FROM tb_agents WHERE id="+ agentID;
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				result.id = cursor.getInt(cursor.getColumnIndex("id"));
				result.code = cursor.getString(cursor.getColumnIndex("code"));
				result.name = cursor.getString(cursor.getColumnIndex("name"));
				result.update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Stores one details row per tour id, replacing any earlier row with the same id. Both details
	 * and update_dt are stored as given.
	 */
	public boolean insertTourDetails(Context ct, int tourid, String details, String update_dt) {
		boolean result = true;
		
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put("id", tourid);
			values.put("details", details);
			values.put("update_dt", update_dt);
			
			db.insertWithOnConflict("tb_tour_details", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns a pair of details and update_dt, or ("", "") when the tour has no stored row. If a
	 * stored column is null, that side of the pair is null.
	 */
	public Pair<String, String> loadTourDetails(Context ct, int tourid) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		Pair<String, String> result = new Pair<String, String>("", "");
		
		try {
			String sqlStr = "SELECT * FROM tb_tour_details WHERE id="+ tourid;
			
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				String details = cursor.getString(cursor.getColumnIndex("details"));
				String update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
				
				result = new Pair<String, String>(details, update_dt);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Does the same as insertTourDetails, but keyed by snapshot id in tb_snapshot_details.
	 */
	public boolean insertSnapShotDetails(Context ct, int ssid, String details, String update_dt) {
		boolean result = true;
		
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put("id", ssid);
			values.put("details", details);
			values.put("update_dt", update_dt);
			
			db.insertWithOnConflict("tb_snapshot_details", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Does the same as loadTourDetails, but on tb_snapshot_details. It returns ("", "") when no
	 * row has this snapshot id.
	 */
	public Pair<String, String> loadSnapshotDetails(Context ct, int ssid) {
		PublicSQLiteOpenHelper mDbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		Pair<String, String> result = new Pair<String, String>("", "");
		
		try {
			String sqlStr = "SELECT * FROM tb_snapshot_details WHERE id="+ ssid;
			
			Cursor cursor = mDbHelper.getReadableDatabase().rawQuery(sqlStr, null);
			
			if (cursor.moveToNext()) {
				String details = cursor.getString(cursor.getColumnIndex("details"));
				String update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
				
				result = new Pair<String, String>(details, update_dt);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
