/*
 * Defines a per-name SQLite database of message, tourist, favorite and cached HTTP data, and hands
 * out one open helper per name and version. getInstance builds helpers lazily and keeps them in a
 * static map, so callers asking for the same name share one helper. The framework then calls
 * onCreate for a new file, or onUpgrade when the stored version is lower than DBVersion.
 */
package com.norlavex.android.service.data.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class PrivateSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Schema version given to each helper that getInstance builds, and part of its cache key;
	 * onUpgrade has a step only for databases at version 1.
	 */
	public static int DBVersion = 2;
	
	/**
	 * Helpers keyed by database name followed by version, e.g. name "chat" at version 2 gives key
	 * "chat2".
	 */
	private static HashMap<String,PrivateSQLiteOpenHelper> sInstances = new HashMap<String,PrivateSQLiteOpenHelper>();
	

	final String CREATE_TB_USER_INFO="CREATE TABLE tb_message_user(id INTEGER PRIMARY KEY,nickname VARCHAR,image VARCHAR)";
	final String CREATE_TB_MESSAGE="CREATE TABLE tb_message_record(id INTEGER PRIMARY KEY,channel INTEGER,sender INTEGER,content VARCHAR,status INTEGER,time VARCHAR)";
	final String CREATE_TB_CHANNEL_PR="CREATE TABLE tb_message_pr(receiver INTEGER PRIMARY KEY,channel INTEGER)";
	final String CREATE_TB_CHANNEL_CR="CREATE TABLE tb_message_cr(channel INTEGER PRIMARY KEY,topic VARCHAR,code VARCHAR)";
	final String CREATE_TB_CONTACTS="CREATE TABLE tb_message_contact(id INTEGER PRIMARY KEY)";
	final String CREATE_TB_NOTIFICATION="CREATE TABLE tb_message_notification(channel INTEGER PRIMARY KEY,last_msg_id INTEGER)";
	final String CREATE_TB_CHANNEL_MUTE="CREATE TABLE tb_message_channel_mute(channel INTEGER PRIMARY KEY,mute INTEGER)";
	
	final String CREATE_TB_TOURIST_INFO="CREATE TABLE tb_tourist_info(id INTEGER PRIMARY KEY AUTOINCREMENT,surname VARCHAR,firstname VARCHAR,gender VARCHAR,birthday VARCHAR,idtype VARCHAR,idno VARCHAR,idpic VARCHAR,contact VARCHAR,favored INTEGER)";
	final String CREATE_TB_TOURIST_ORDER="CREATE TABLE tb_tourist_order(tourist_id INTEGER,order_code VARCHAR, PRIMARY KEY (tourist_id, order_code))";
	
	final String CREATE_TB_FAVORITE="CREATE TABLE tb_favorite(target_id INTEGER,type INTEGER, PRIMARY KEY (target_id, type))";
	
	final String CREATE_TB_HTTP_DATA = "CREATE TABLE tb_http_data(type INTEGER PRIMARY KEY,details VARCHAR,update_dt DATETIME)";

	public PrivateSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Passes the application context so the cached helper does not keep the caller's own context;
	 * a second call with the same name and version returns the first helper.
	 */
	public static PrivateSQLiteOpenHelper getInstance(Context context, String dbName)
	{
		if(!sInstances.containsKey(dbName+DBVersion)){
			sInstances.put(dbName+DBVersion, new PrivateSQLiteOpenHelper(context.getApplicationContext(), dbName, null, DBVersion));
		}
		return sInstances.get(dbName+DBVersion);
	}

	/**
	 * Builds the whole version 2 schema in one pass, so a new database never runs an upgrade step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TB_USER_INFO);
		db.execSQL(CREATE_TB_MESSAGE);
		db.execSQL(CREATE_TB_CHANNEL_PR);
		db.execSQL(CREATE_TB_CHANNEL_CR);
		db.execSQL(CREATE_TB_CHANNEL_MUTE);
		db.execSQL(CREATE_TB_CONTACTS);
		db.execSQL(CREATE_TB_NOTIFICATION);
		
		db.execSQL(CREATE_TB_TOURIST_INFO);
		db.execSQL(CREATE_TB_TOURIST_ORDER);
		
		db.execSQL(CREATE_TB_FAVORITE);

		db.execSQL(CREATE_TB_HTTP_DATA);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("---------------onUpdate Called-------------"
				+ oldVersion + "--->" + newVersion);
		// A version 1 database lacks tb_http_data, which here is keyed by type alone; any other
		// old version matches no case and leaves the schema unchanged.
		if (oldVersion < newVersion) {
			switch (oldVersion) {
			case 1:
				db.execSQL(CREATE_TB_HTTP_DATA);
				break;

			}
		}
	}
}
