/*
 * Caches tour-catalog data in a local SQLite database and reads it back as entity objects. Every
 * method gets the shared helper from PublicSQLiteOpenHelper.getInstance with the same database
 * name, so all tables here live in one file. Writes go through insertWithOnConflict with
 * CONFLICT_REPLACE, and reads walk a Cursor and copy columns into new entities. Advertisements and
 * themes are replaced as a whole, while rates, agents and products are upserted row by row, and
 * their newest update_dt can be read back to show how recent the cache is. Detail text for tours,
 * snapshots and HTTP responses is stored by id together with an update time. Each method catches
 * its own exceptions and returns false, empty strings, empty collections or blank entities instead
 * of throwing.
 */
package com.norlavex.android.service.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.norlavex.android.entity.sub.AdvertisementEntity;
import com.norlavex.android.entity.sub.ThemeBasicEntity;
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.entity.tour.TourRateEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TourDbHandler {
	public static int DATA_TYPE_RATING_TOUR = 2001;
	public static int DATA_TYPE_RATING_AGENT = 2002;
	public static int DATA_TYPE_RATING_ORDER = 2003;
	
	// database
	private String dbName = "talkieTourDB.db3";
	
	/**
	 * Replaces the whole advertisement table: the DELETE runs first, then each entity is inserted.
	 * Returns false if any step throws, and rows written before the failure stay in the table.
	 */
	public boolean updateDBADs(Context ct,
			List<AdvertisementEntity> ads) {
		boolean rt=true;
		// Checked before the DELETE, so an empty list returns true and leaves the cached ads as
		// they were instead of clearing them.
		if (ads.size()==0) return rt;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "DELETE FROM tb_advertisements";
			dbHelper.getWritableDatabase().execSQL(sql);
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for ( AdvertisementEntity ad : ads ) {
				ContentValues cv = new ContentValues();
				cv.put("id", ad.id);
				cv.put("ad_order", ad.order);
				cv.put("banner", ad.banner);
				cv.put("content", ad.content);
				cv.put("url", ad.url);
				// With CONFLICT_REPLACE, two entries in the list that share an id leave only the
				// later one in the table.
				db.insertWithOnConflict("tb_advertisements", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * Reads every cached ad sorted by ad_order ascending, so the list follows each ad's order
	 * field. An empty table or a failed query gives an empty list.
	 */
	public List<AdvertisementEntity> loadADList(Context ct) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<AdvertisementEntity> rt = new ArrayList<AdvertisementEntity>();
		try {
			String sql = "SELECT * FROM tb_advertisements"
					+ " ORDER BY ad_order"
					+ " ASC";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			while ( c.moveToNext() ) {
				AdvertisementEntity entity = new AdvertisementEntity();
				entity.id = c.getInt(c.getColumnIndex("id"));
				entity.order = c.getInt(c.getColumnIndex("ad_order"));
				entity.banner = c.getString(c.getColumnIndex("banner"));
				entity.content = c.getString(c.getColumnIndex("content"));
				entity.url = c.getString(c.getColumnIndex("url"));
				rt.add(entity);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Uses the same delete-then-insert replacement as updateDBADs, on tb_themes with the three
	 * localized names and the banner fields. An empty list again leaves the table untouched and
	 * returns true.
	 */
	public boolean updateDBThemes(Context ct,
			List<ThemeBasicEntity> themes) {
		boolean rt=true;
		if (themes.size()==0) return rt;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "DELETE FROM tb_themes";
			dbHelper.getWritableDatabase().execSQL(sql);
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for ( ThemeBasicEntity theme : themes ) {
				ContentValues cv = new ContentValues();
				cv.put("id", theme.id);
				cv.put("name_zh_TW", theme.name_zh_TW);
				cv.put("name_zh_CN", theme.name_zh_CN);
				cv.put("name_en_US", theme.name_en_US);
				cv.put("banner_cat", theme.banner_cat);
				cv.put("banner_key", theme.banner_key);
				db.insertWithOnConflict("tb_themes", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * The query has no ORDER BY, so the list comes back in whatever row order SQLite returns.
	 */
	public List<ThemeBasicEntity> loadThemeList(Context ct) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<ThemeBasicEntity> rt = new ArrayList<ThemeBasicEntity>();
		try {
			String sql = "SELECT * FROM tb_themes";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			while ( c.moveToNext() ) {
				ThemeBasicEntity entity = new ThemeBasicEntity();
				entity.id = c.getInt(c.getColumnIndex("id"));
				entity.name_zh_TW = c.getString(c.getColumnIndex("name_zh_TW"));
				entity.name_zh_CN = c.getString(c.getColumnIndex("name_zh_CN"));
				entity.name_en_US = c.getString(c.getColumnIndex("name_en_US"));
				entity.banner_cat = c.getString(c.getColumnIndex("banner_cat"));
				entity.banner_key = c.getString(c.getColumnIndex("banner_key"));
				rt.add(entity);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Returns a new ThemeBasicEntity even when no row matches or the query fails. Callers then get
	 * an object whose fields keep their constructed values, never null. Only the first matching
	 * row is copied.
	 */
	public ThemeBasicEntity loadThemeByID(Context ct, int themeid) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		ThemeBasicEntity rt = new ThemeBasicEntity();
		try {
			String sql = "SELECT * FROM tb_themes"
					+ " WHERE id="
					+ themeid;
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				rt.id = c.getInt(c.getColumnIndex("id"));
				rt.name_zh_TW = c.getString(c.getColumnIndex("name_zh_TW"));
				rt.name_zh_CN = c.getString(c.getColumnIndex("name_zh_CN"));
				rt.name_en_US = c.getString(c.getColumnIndex("name_en_US"));
				rt.banner_cat = c.getString(c.getColumnIndex("banner_cat"));
				rt.banner_key = c.getString(c.getColumnIndex("banner_key"));
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Finds the newest update_dt in tb_rates by sorting descending and taking one row, then parses
	 * it with sdf and formats it again with sdf1. The row chosen is the newest only if the stored
	 * text sorts in time order. Returns an empty string when the table is empty, the value is null
	 * or blank, or sdf cannot parse it.
	 */
	public String getRateLastUpdateTime(Context ct, 
			SimpleDateFormat sdf, SimpleDateFormat sdf1) {
		String rt = "";
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "SELECT * FROM tb_rates"
					+ " ORDER BY update_dt"
					+ " DESC LIMIT 1";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				String temp = c.getString(c.getColumnIndex("update_dt"));
				if ( temp!=null && temp.length()>0 ) {
					// The cursor is closed here because the return two lines below leaves the
					// method before the close further down is reached.
					c.close();
					Date date = sdf.parse(temp);
					return sdf1.format(date);
				}
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Upserts each rate without clearing the table first, so currencies missing from the list keep
	 * their old rows. A row is replaced only when it conflicts with a table constraint. An empty
	 * list writes nothing and returns true.
	 */
	public boolean updateDBRates(Context ct,
			List<TourRateEntity> list) {
		boolean rt=true;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for ( TourRateEntity item : list ) {
				ContentValues cv = new ContentValues();
				cv.put("currency", item.getCurrency());
				cv.put("rate", item.getRate());
				cv.put("update_dt", item.getUpdateDate());
				db.insertWithOnConflict("tb_rates", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * Builds a map from currency to rate. If two rows share a currency, HashMap.put keeps the last
	 * one read. The TourRateEntity only carries the two values from the cursor into the map.
	 */
	public HashMap<String, Double> loadRateMapping(Context ct) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		HashMap<String, Double> map = new HashMap<String, Double>();
		try {
			String sql = "SELECT * FROM tb_rates";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			while ( c.moveToNext() ) {
				TourRateEntity entity = new TourRateEntity();
				entity.setCurrency(c.getString(c.getColumnIndex("currency")));
				entity.setRate(c.getDouble(c.getColumnIndex("rate")));
				map.put(entity.getCurrency(), entity.getRate());
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Same newest-update_dt lookup and reformatting as getRateLastUpdateTime, applied to
	 * tb_agents.
	 */
	public String getAgentLastUpdateTime(Context ct, 
			SimpleDateFormat sdf, SimpleDateFormat sdf1) {
		String rt = "";
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "SELECT * FROM tb_agents"
					+ " ORDER BY update_dt"
					+ " DESC LIMIT 1";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				String temp = c.getString(c.getColumnIndex("update_dt"));
				if ( temp!=null && temp.length()>0 ) {
					c.close();
					Date date = sdf.parse(temp);
					return sdf1.format(date);
				}
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Upserts agents row by row with no DELETE first, so agents absent from the list stay cached
	 * with their old values.
	 */
	public boolean updateDBAgents(Context ct,
			List<TourAgentEntity> agents) {
		boolean rt=true;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for ( TourAgentEntity agent : agents ) {
				ContentValues cv = new ContentValues();
				cv.put("id", agent.id);
				cv.put("code", agent.code);
				cv.put("name", agent.name);
				cv.put("update_dt", agent.update_dt);
				db.insertWithOnConflict("tb_agents", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * Same newest-update_dt lookup as getRateLastUpdateTime, applied to tb_products.
	 */
	public String getProductsLastUpdateTime(Context ct,
			SimpleDateFormat sdf, SimpleDateFormat sdf1) {
		String rt = "";
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {
			String sql = "SELECT * FROM tb_products"
					+ " ORDER BY update_dt"
					+ " DESC LIMIT 1";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				String temp = c.getString(c.getColumnIndex("update_dt"));
				if ( temp!=null && temp.length()>0 ) {
					c.close();
					Date date = sdf.parse(temp);
					return sdf1.format(date);
				}
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Flattens each TourBasicEntity into one tb_products row. The name goes into name_zh_CN and
	 * the description into short_desc, and the categories are stored as the single string from
	 * categoryString(). Rows are never deleted here, but the list and search queries below read
	 * only status>0, so a row stored with status 0 or less is hidden from them.
	 */
	public boolean updateDBProducts(Context ct, List<TourBasicEntity> tours) {
		boolean rt=true;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for ( TourBasicEntity tour : tours ) {
				ContentValues cv = new ContentValues();
				cv.put("id", tour.id);
				cv.put("name_zh_CN", tour.name);
				cv.put("num_days", tour.num_days);
				cv.put("short_desc", tour.description);
				cv.put("priority", tour.priority);
				cv.put("keywords", tour.keywords);
				cv.put("categories", tour.categoryString());
				cv.put("image_thumb", tour.image_thumb);
				cv.put("agent_id", tour.agent_id);
				cv.put("agent_name", tour.agent_name);
				cv.put("currency", tour.currency);
				cv.put("max_price", tour.max_price);
				cv.put("min_price", tour.min_price);
				cv.put("status", tour.status);
				cv.put("update_dt", tour.update_dt);
				db.insertWithOnConflict("tb_products", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * Counts every row in tb_products, including those with status 0 or less that
	 * loadTourBasicList skips. The total can therefore be larger than the number of rows that
	 * paging returns.
	 */
	public int countTourBasicList(Context ct) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		int rt = 0;
		try {
			String sql = "SELECT COUNT(*) FROM tb_products";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				// The column is looked up by the literal label COUNT(*), which is the name SQLite
				// gives an aggregate that has no alias.
				rt = c.getInt(c.getColumnIndex("COUNT(*)"));
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Pages through active tours ordered by id. count and offset go straight into LIMIT and
	 * OFFSET, so count 20 with offset 40 returns rows 41 to 60 of the active set. In SQLite a
	 * negative LIMIT means no upper bound.
	 */
	public List<TourBasicEntity> loadTourBasicList(Context ct, int count, int offset) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicEntity> list = new ArrayList<TourBasicEntity>();
		try {
			String sql = "SELECT * FROM tb_products"
					+ " WHERE status>0"
					+ " ORDER BY id"
					+ " ASC"
					+ " LIMIT "
					+ count
					+ " OFFSET "
					+ offset;
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			while ( c.moveToNext() ) {
				TourBasicEntity entity = new TourBasicEntity();
				entity.readCursor(c);
				list.add(entity);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Unlike the list queries, this one does not filter on status. With no match the entity stays
	 * as constructed. If several rows match, readCursor runs for each of them and the last row's
	 * values remain.
	 */
	public TourBasicEntity loadTourBasicByID(Context ct, int tourid) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		TourBasicEntity entity = new TourBasicEntity();
		try {
			String sql = "SELECT * FROM tb_products"
					+ " WHERE id="
					+ tourid;
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			while ( c.moveToNext() ) {				
				entity.readCursor(c);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * Looks up each id on its own through loadTourBasicByID and keeps a tour only when its name
	 * has text. The result follows the order of ids, and an id that appears twice yields the tour
	 * twice.
	 */
	public List<TourBasicEntity> loadTourListByIDs(Context ct, int[] ids) {
		List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
		try {
			for ( int i=0; i<ids.length; ++i ) {
				TourBasicEntity tour = loadTourBasicByID(ct, ids[i]);
				if ( tour.name.length()>0 ) {
					tours.add(tour);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return tours;
	}
	
	/**
	 * Gets product ids from LocationDbHandler, joins them into a comma list such as 3,7,12, and
	 * selects active tours whose id is in that list. The result comes in SQLite's row order, not
	 * in the order the ids were returned.
	 */
	public List<TourBasicEntity> loadTourBasicByLocation(Context ct, int upper, int lower) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
		try {
			LocationDbHandler locationDb = new LocationDbHandler();
			List<Integer> products = locationDb.loadProductIDByLocation(ct, upper, lower);
			String prodIDs = TextUtils.join(",", products);
			
			String sqlstr = "SELECT * FROM tb_products"
					+ " WHERE status>0"
					+ " AND id"
					+ " IN (" + prodIDs + ")";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sqlstr, null);
			while ( c.moveToNext() ) {
				TourBasicEntity tour = new TourBasicEntity();
				tour.readCursor(c);
				tours.add(tour);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return tours;
	}
	
	/**
	 * Works like loadTourBasicByLocation, except the ids come from loadProductIDBySpot.
	 */
	public List<TourBasicEntity> loadTourBasicBySpot(Context ct, int spot) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
		try {
			LocationDbHandler locationDb = new LocationDbHandler();
			List<Integer> products = locationDb.loadProductIDBySpot(ct, spot);
			String prodIDs = TextUtils.join(",", products);
			
			String sqlstr = "SELECT * FROM tb_products"
					+ " WHERE status>0"
					+ " AND id"
					+ " IN (" + prodIDs + ")";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sqlstr, null);
			while ( c.moveToNext() ) {
				TourBasicEntity tour = new TourBasicEntity();
				tour.readCursor(c);
				tours.add(tour);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return tours;
	}
	
	/**
	 * Returns the active tours of one agent id in no set order, with no row limit.
	 */
	public List<TourBasicEntity> loadTourBasicByAgent(Context ct, int agent) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
		try {
			String sqlstr = "SELECT * FROM tb_products"
					+ " WHERE agent_id"
					+ "=" + agent
					+ " AND status>0";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sqlstr, null);
			while ( c.moveToNext() ) {
				TourBasicEntity tour = new TourBasicEntity();
				tour.readCursor(c);
				tours.add(tour);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return tours;
	}
	
	//获取搜索结果
	public List<TourBasicEntity> loadTourBasicByKeyword(Context ct,String keyword) {
		// Matches the keyword anywhere in the name, the short description or the keywords, with at
		// most 100 rows. The pattern is passed as a bound argument rather than spliced into the
		// SQL text, but % and _ inside the keyword still act as LIKE wildcards. SQLite's LIKE
		// ignores case only for ASCII letters. An empty keyword becomes %%, which matches every
		// non-null value.
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
		try {
			String like = "%" + keyword + "%";
			String sqlstr = "SELECT * FROM tb_products"
					+ " WHERE status>0 AND ("
					+ "name_zh_CN LIKE ?"
					+ " OR short_desc LIKE ?"
					+ " OR keywords LIKE ?)"
					+ " LIMIT 100";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sqlstr, new String[] { like, like, like });
			while ( c.moveToNext() ) {
				TourBasicEntity product = new TourBasicEntity();
				product.readCursor(c);
				tours.add(product);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return tours;
	}

	/**
	 * Runs the same filter twice, first as COUNT(*) for the total number of matches and then as a
	 * SELECT capped at 5 rows, and returns both in a Pair. For 12 matching tours it returns 12 and
	 * the first five rows. If the count query throws, the pair holds 0 and an empty list.
	 */
	public Pair<Integer, List<TourBasicEntity>> loadTourCandidateByKeyword(Context ct,String keyword) {
		int count = 0;
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
		try {
			String like = "%" + keyword + "%";
			// One args array serves both queries, because each query has the same three
			// placeholders in the same order.
			String[] args = new String[] { like, like, like };
			String sqlstr = "SELECT COUNT(*) FROM tb_products"
					+ " WHERE status>0 AND ("
					+ "name_zh_CN LIKE ?"
					+ " OR short_desc LIKE ?"
					+ " OR keywords LIKE ?)";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sqlstr, args);
			if ( c.moveToNext() ) {
				count = c.getInt(c.getColumnIndex("COUNT(*)"));
			}
			c.close();
			
			sqlstr = "SELECT * FROM tb_products"
					+ " WHERE status>0 AND ("
					+ "name_zh_CN LIKE ?"
					+ " OR short_desc LIKE ?"
					+ " OR keywords LIKE ?)"
					+ " LIMIT 5";
			c = dbHelper.getReadableDatabase().rawQuery(sqlstr, args);
			while ( c.moveToNext() ) {
				TourBasicEntity product = new TourBasicEntity();
				product.readCursor(c);
				tours.add(product);
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return new Pair<Integer, List<TourBasicEntity>>(count, tours);
	}
	
	/**
	 * Matches agent names with LIKE, word by word. A null strSearch makes split throw inside the
	 * try, so the method then returns an empty list.
	 */
	public List<TourAgentEntity> loadAgentByKeyword(Context ct,String strSearch)
	{
		List<TourAgentEntity> agentlist=new ArrayList<TourAgentEntity>();
		PublicSQLiteOpenHelper dbHelper=PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try{
		  // Each space-separated word is queried on its own and the results are appended. An agent
		  // matching two words is listed once, and the 100-row limit applies per word.
		  // Empty words from extra spaces are skipped.
		  String[] search=strSearch.split(" ");
		  HashSet<Integer> seenIds=new HashSet<Integer>();
		  for(String str:search)
		  {		    
			if(str.length()==0) continue;
			String sql="SELECT * FROM tb_agents"
				+" WHERE name"
				+" LIKE ? LIMIT 100"; //限制100行
			Cursor SQLRS=dbHelper.getReadableDatabase().rawQuery(sql, new String[] { "%" + str + "%" });
			while(SQLRS.moveToNext()){
 				TourAgentEntity agent= new TourAgentEntity();
	 			agent.id=SQLRS.getInt(SQLRS.getColumnIndex("id"));
	 			agent.code=SQLRS.getString(SQLRS.getColumnIndex("code"));
	 			agent.name=SQLRS.getString(SQLRS.getColumnIndex("name"));
	 			agent.update_dt=SQLRS.getString(SQLRS.getColumnIndex("update_dt"));
	 			// HashSet.add returns false for an id already present. Agents therefore keep the
	 			// order in which they were first found across the words.
	 			if(seenIds.add(agent.id)) agentlist.add(agent);
			}
			SQLRS.close();
		  }
		}catch(Exception ex){
			ex.printStackTrace();
		}
			
		return agentlist;
	}
	
	/**
	 * Returns an unfilled TourAgentEntity, never null, when no agent has this id or the query
	 * fails.
	 */
	public TourAgentEntity loadAgentByID(Context ct, int agentID)
	{
		TourAgentEntity rt=new TourAgentEntity();
		PublicSQLiteOpenHelper dbHelper=PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try
		{
			String sql="SELECT * FROM tb_agents"
							+" WHERE id"
							+"="+ agentID;
			Cursor SQLRS=dbHelper.getReadableDatabase().rawQuery(sql, null);
			if(SQLRS.moveToNext()){
				rt.id=SQLRS.getInt(SQLRS.getColumnIndex("id"));
				rt.code=SQLRS.getString(SQLRS.getColumnIndex("code"));
				rt.name=SQLRS.getString(SQLRS.getColumnIndex("name"));
				rt.update_dt=SQLRS.getString(SQLRS.getColumnIndex("update_dt"));
			}
			SQLRS.close();
		} catch(Exception Ex){
			Ex.printStackTrace();
		}
		return rt;
	}
	
	/**
	 * Stores the raw details text for one tour with its update time, replacing any row it
	 * conflicts with. loadTourDetails reads the pair back.
	 */
	public boolean insertTourDetails(Context ct, 
			int id, String data, String updated) {
		boolean rt=true;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", id);
			cv.put("details", data);
			cv.put("update_dt", updated);
			db.insertWithOnConflict("tb_tour_details", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * Returns the details and update_dt as a pair. A missing row or any failure gives two empty
	 * strings. A row whose columns are NULL gives nulls, because getString returns null for NULL.
	 */
	public Pair<String, String> loadTourDetails(Context ct, int tourID) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		String raw = "";
		String updated = "";
		try {
			String sql = "SELECT * FROM tb_tour_details"
					+ " WHERE id="
					+ tourID;
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				raw = c.getString(c.getColumnIndex("details"));
				updated = c.getString(c.getColumnIndex("update_dt"));
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			// Both values are reset so that a failure after the first getString does not return
			// details without their matching time.
			raw = "";
			updated = "";
		}
		return new Pair<String, String>(raw, updated);
	}
	
	/**
	 * Same upsert as insertTourDetails, applied to tb_snapshot_details.
	 */
	public boolean insertSnapShotDetails(Context ct, 
			int id, String data, String updated) {
		boolean rt=true;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", id);
			cv.put("details", data);
			cv.put("update_dt", updated);
			db.insertWithOnConflict("tb_snapshot_details", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * Same lookup and empty-string fallback as loadTourDetails, applied to tb_snapshot_details.
	 */
	public Pair<String, String> loadSnapshotDetails(Context ct, int ssID) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		String raw = "";
		String updated = "";
		try {
			String sql = "SELECT * FROM tb_snapshot_details"
					+ " WHERE id="
					+ ssID;
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, null);
			if ( c.moveToNext() ) {
				raw = c.getString(c.getColumnIndex("details"));
				updated = c.getString(c.getColumnIndex("update_dt"));
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			raw = "";
			updated = "";
		}
		return new Pair<String, String>(raw, updated);
	}
	
	/**
	 * Caches a response body under an int type code and a string reference id. loadPublicHTTPData
	 * finds rows by both values together.
	 */
	public boolean insertPublicHTTPData(Context ct, int type,
			String refid, String data, String updated) {
		boolean rt=true;
		
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		try {			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("type", type);
			cv.put("id", refid);
			cv.put("details", data);
			cv.put("update_dt", updated);
			db.insertWithOnConflict("tb_http_data", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch(Exception ex) {
			ex.printStackTrace();
			rt = false;
		}
		return rt;
	}
	
	/**
	 * The int type is written into the SQL text, and refid is passed as a bound argument. Only the
	 * first matching row is read, and a miss or a failure gives two empty strings.
	 */
	public Pair<String, String> loadPublicHTTPData(Context ct, int type, String refid) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(ct, dbName);
		String raw = "";
		String updated = "";
		try {
			String sql = "SELECT * FROM tb_http_data"
					+ " WHERE type"
					+ "=" + type
					+ " AND id"
					+ "=?";
			Cursor c = dbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(refid) });
			if ( c.moveToNext() ) {
				raw = c.getString(c.getColumnIndex("details"));
				updated = c.getString(c.getColumnIndex("update_dt"));
			}
			c.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			raw = "";
			updated = "";
		}
		return new Pair<String, String>(raw, updated);
	}

	/**
	 * Turns a filter code into its name_zh_CN label from tb_product_filter, with the code passed
	 * as a bound argument. Only the first match is used. An unknown code or a failed query returns
	 * an empty string.
	 */
	public String translateFilter(Context context, String filter) {
		PublicSQLiteOpenHelper dbHelper = PublicSQLiteOpenHelper.getInstance(context, dbName);
		String rt="";
		try
		{
			String sql="SELECT * FROM tb_product_filter"
					+" WHERE code"
					+ "=?";
			Cursor SQLRS=dbHelper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(filter) });
			if(SQLRS.moveToNext()) {
				rt=SQLRS.getString(SQLRS.getColumnIndex("name_zh_CN"));
			}
			SQLRS.close();
		} catch(Exception Ex) {
			Ex.printStackTrace();
		}
		return rt;
	}

}
