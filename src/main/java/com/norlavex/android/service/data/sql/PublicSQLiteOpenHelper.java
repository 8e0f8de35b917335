/*
 * Creates and migrates a shared SQLite database of advertisements, themes, rates, agents, places,
 * products and cached details, seeding most lookup tables from SQL scripts in the app's assets.
 * getInstance caches one helper per name and version in a static map, and the context it passes is
 * kept in ct so the import methods can open asset files. onCreate makes each table and then fills
 * it, while onUpgrade moves an old database forward by falling through its version steps. Each
 * import runs every line of one asset file as a single SQL statement.
 */
package com.norlavex.android.service.data.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PublicSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Current schema version; getInstance passes it to each new helper and appends it to the cache
	 * key.
	 */
	public static int DBVersion = 3;
	/**
	 * Used only to open asset files; when built through getInstance it is the application context.
	 */
	private Context ct;
	
	/**
	 * Helpers keyed by name plus version, e.g. "pub" at version 3 gives "pub3"; a later call with
	 * the same pair gets the same helper.
	 */
	private static HashMap<String,PublicSQLiteOpenHelper> sInstances = new HashMap<String,PublicSQLiteOpenHelper>();
	
	final String CREATE_TB_AD="CREATE TABLE tb_advertisements(id INTEGER PRIMARY KEY,banner VARCHAR,content VARCHAR,url VARCHAR,ad_order INTEGER)";
	final String CREATE_TB_THEME = "CREATE TABLE tb_themes(id INTEGER PRIMARY KEY,name_zh_TW VARCHAR,name_zh_CN VARCHAR,name_en_US VARCHAR,banner_cat VARCHAR,banner_key VARCHAR)";
	final String CREATE_TB_RATES="CREATE TABLE tb_rates(currency VARCHAR PRIMARY KEY,rate DOUBLE,update_dt DATETIME)";
	final String CREATE_TB_AGENTS="CREATE TABLE tb_agents(id INTEGER PRIMARY KEY,code VARCHAR,name VARCHAR,update_dt DATETIME)";
	final String CREATE_TB_DIVISIONS="CREATE TABLE tb_divisions(upper_id INTEGER,lower_id INTEGER,d1 VARCHAR,d2 VARCHAR,d3 VARCHAR,d4 VARCHAR,name_zh_TW VARCHAR,name_zh_CN VARCHAR,name_en_US VARCHAR,name_pinyin VARCHAR,update_dt DATETIME,PRIMARY KEY (upper_id, lower_id))";
	final String CREATE_TB_CONTINENTS="CREATE TABLE tb_continents(upper_id INTEGER PRIMARY KEY,name_cn VARCHAR,name_en VARCHAR,code VARCHAR)";
	final String CREATE_TB_SPOTS="CREATE TABLE tb_spots(id INTEGER PRIMARY KEY,division_upper INTEGER,division_lower INTEGER,name_zh_CN VARCHAR,update_dt DATETIME)";
	
	final String CREATE_TB_PRODUCTS="CREATE TABLE tb_products(id INTEGER PRIMARY KEY,name_zh_CN VARCHAR,num_days INTEGER,short_desc VARCHAR,keywords VARCHAR,image_thumb VARCHAR,agent_id INTEGER,agent_name VARCHAR,currency VARCHAR,max_price DOUBLE,min_price DOUBLE,status INTEGER,update_dt DATETIME,priority INTEGER,categories VARCHAR)";
	final String CREATE_TB_SPOT_PRODUCT="CREATE TABLE tb_spot_product(spot INTEGER,product INTEGER,PRIMARY KEY (spot, product))";
	final String CREATE_TB_DIVISION_PRODUCT="CREATE TABLE tb_division_product(division_upper INTEGER,division_lower INTEGER,product INTEGER,PRIMARY KEY (division_upper, division_lower, product))";
	
	final String CREATE_TB_TOUR_DETAILS = "CREATE TABLE tb_tour_details(id INTEGER PRIMARY KEY,details VARCHAR,update_dt DATETIME)";
	final String CREATE_TB_SNAPSHOT_DETAILS = "CREATE TABLE tb_snapshot_details(id INTEGER PRIMARY KEY,details VARCHAR,update_dt DATETIME)";
	
	/**
	 * Keyed by type and id together, so one type can hold many cached entries.
	 */
	final String CREATE_TB_HTTP_DATA = "CREATE TABLE tb_http_data(type INTEGER,id VARCHAR,details VARCHAR,update_dt DATETIME,PRIMARY KEY (type, id))";
	final String CREATE_TB_PRODUCT_FILTER = "CREATE TABLE tb_product_filter(code VARCHAR PRIMARY KEY,name_zh_CN VARCHAR)";
	
	public PublicSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.ct = context;
	}
	
	/**
	 * The key uses DBVersion as it is at call time, so changing DBVersion makes the next call
	 * build a new helper for the same file name.
	 */
	public static PublicSQLiteOpenHelper getInstance(Context context, String dbName)
	{
		if(!sInstances.containsKey(dbName+DBVersion)){
			sInstances.put(dbName+DBVersion, new PublicSQLiteOpenHelper(context.getApplicationContext(), dbName, null, DBVersion));
		}
		return sInstances.get(dbName+DBVersion);
	}

	/**
	 * Each table is created before its import runs, because the asset statements write into it. A
	 * fresh install thus gets the version 3 schema and seed rows with no upgrade step; tour
	 * details, snapshot details and the HTTP cache start empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TB_AD);
		db.execSQL(CREATE_TB_THEME);
		
		db.execSQL(CREATE_TB_RATES);
		importRatesFromFile(db);
		
		db.execSQL(CREATE_TB_AGENTS);
		importAgentsFromFile(db);
		
		db.execSQL(CREATE_TB_SPOTS);
		importSpotsFromFile(db);
		
		db.execSQL(CREATE_TB_DIVISIONS);
		importDivisionsFromFile(db);
		
		db.execSQL(CREATE_TB_CONTINENTS);
		importContinentsFromFile(db);
		
		db.execSQL(CREATE_TB_PRODUCTS);
		importProductsFromFile(db);
		
		db.execSQL(CREATE_TB_SPOT_PRODUCT);
		importSpotProductPairsFromFile(db);
		
		db.execSQL(CREATE_TB_DIVISION_PRODUCT);
		importDivisionProductPairsFromFile(db);
		
		db.execSQL(CREATE_TB_TOUR_DETAILS);
		db.execSQL(CREATE_TB_SNAPSHOT_DETAILS);
		
		db.execSQL(CREATE_TB_HTTP_DATA);
		db.execSQL(CREATE_TB_PRODUCT_FILTER);
		importProductFiltersFromFile(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("---------------on Update Called-------------"
				+ oldVersion + "--->" + newVersion);
		// Versions 1 and 2 have steps; each runs on into the next.
		if (oldVersion < newVersion) {
			switch (oldVersion) {
			case 1:
				// A version 1 tour details table lacks update_dt; rows already there take the
				// empty default.
				db.execSQL("ALTER TABLE tb_tour_details ADD COLUMN update_dt DATETIME DEFAULT ''");
				
				db.execSQL(CREATE_TB_SNAPSHOT_DETAILS);
				
				// Division rows are not patched: the table is emptied and refilled from the asset.
				db.delete("tb_divisions", null, null);
				importDivisionsFromFile(db);
				
				db.delete("tb_products", null, null);
				importProductsFromFile(db);
				
				// The column is added after the reload, so the rows just imported get keywords ''.
				db.execSQL("ALTER TABLE tb_products ADD COLUMN keywords VARCHAR DEFAULT ''");
				
				db.delete("tb_division_product", null, null);
				importDivisionProductPairsFromFile(db);
				
				// No break: a version 1 database goes on with the version 2 step below.
			case 2:
				// Version 3 adds the ad order, product priority and categories, the public cache
				// of HTTP data and the product filter names.
				db.execSQL("ALTER TABLE tb_advertisements ADD COLUMN ad_order INTEGER DEFAULT 0");
				// Existing products get priority -1 and empty categories.
				db.execSQL("ALTER TABLE tb_products ADD COLUMN priority INTEGER DEFAULT -1");
				db.execSQL("ALTER TABLE tb_products ADD COLUMN categories VARCHAR DEFAULT ''");
				
				// Neither table exists before version 3, so both are created here and the filter
				// table is seeded as onCreate does.
				db.execSQL(CREATE_TB_HTTP_DATA);
				db.execSQL(CREATE_TB_PRODUCT_FILTER);
				importProductFiltersFromFile(db);
				
				// Example: old version 1 runs both steps, old version 2 only this one.
				break;
			}
		}
	}
	
	/**
	 * Every line must be one complete statement. An IOException stops the import with a stack
	 * trace and keeps the statements already run; an SQL error from execSQL is not an IOException,
	 * so it leaves this method, and onCreate, uncaught.
	 */
	private void importRatesFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_rates.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same line-per-statement import as importRatesFromFile, reading db_agents.sql.
	 */
	private void importAgentsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_agents.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_loc_divisions.sql; onUpgrade also calls it after emptying
	 * tb_divisions.
	 */
	private void importDivisionsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_loc_divisions.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_loc_continents.sql.
	 */
	private void importContinentsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_loc_continents.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_loc_spots.sql.
	 */
	private void importSpotsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_loc_spots.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_products.sql; onUpgrade also calls it after emptying tb_products.
	 */
	private void importProductsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_products.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_product_spot.sql into the spot and product pairs.
	 */
	private void importSpotProductPairsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_product_spot.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_product_division.sql; onUpgrade also calls it after emptying
	 * tb_division_product.
	 */
	private void importDivisionProductPairsFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_product_division.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Same import, reading db_product_filter.sql; called both by onCreate and by the version 2
	 * upgrade step.
	 */
	private void importProductFiltersFromFile(SQLiteDatabase db){
		try {
		    InputStream in2 = ct.getAssets().open("db_product_filter.sql");
		    BufferedReader buff = new BufferedReader(new InputStreamReader(in2));
		    String line = buff.readLine();
		    while(line != null){
		    	db.execSQL(line);
				line = buff.readLine();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
