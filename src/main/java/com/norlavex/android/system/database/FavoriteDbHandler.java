/*
 * Keeps a per-user list of favourite tours and agents as (target_id, type) rows in the tb_favorite
 * table of a separate SQLite file for each user. Each method gets the shared helper from
 * PrivateSQLiteOpenHelper.getInstance, using the file name built in the constructor and dbVersion.
 * It then runs one statement and catches every exception, so a failure shows up only as false or a
 * short list. The two list methods read the ids of one type and turn each id into an object
 * through TourDbHandler.
 */
package com.norlavex.android.system.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.android.system.object.TourAgentObject;
import com.norlavex.android.system.object.TourBasicObject;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDbHandler {
	/**
	 * Type codes written to the type column: 1 marks a tour and 2 an agent.
	 */
	public static int FAVORITE_TYPE_TOUR = 1;
	public static int FAVORITE_TYPE_AGENT = 2;
	private String dbName;
	private int dbVersion = 1;

	/**
	 * The user id goes into the file name, so each user's favourites stay apart; userid 42 gives
	 * "talkieTourDB-42.db3".
	 */
	public FavoriteDbHandler(int userid) {
		dbName = "talkieTourDB-" + userid + ".db3";
	}

    /**
     * Deletes every row that matches both id and type. It returns true even when nothing matched,
     * and false only when an exception was caught.
     */
    public boolean removeFavorite(Context ct, int target_id, int type) {
        boolean markOK = false;
        try {
            PrivateSQLiteOpenHelper sqLiteOpenHelper = PrivateSQLiteOpenHelper.getInstance(ct, dbName, dbVersion);
            SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
            String whereClause = "target_id=" + target_id + " AND type=" + type;
            db.delete("tb_favorite", whereClause, null);
            db.close();
            markOK = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return markOK;
    }

	public boolean addFavorite(Context ct, int target_id, int type) {
		boolean markOK = false;
		try {
			PrivateSQLiteOpenHelper sqLiteOpenHelper = PrivateSQLiteOpenHelper
					.getInstance(ct, dbName, dbVersion);
			SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("target_id", target_id);
			values.put("type", type);
			// CONFLICT_REPLACE makes a row that clashes with an existing one replace it, where a
			// plain insert would fail.
			db.insertWithOnConflict("tb_favorite", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
			markOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return markOK;
	}

	/**
	 * True once a single matching row is found; the loop breaks on the first row, so it only tests
	 * whether any row exists.
	 */
	public boolean checkFavorite(Context ct, int target_id, int type) {
		boolean markOK = false;
		try {
			PrivateSQLiteOpenHelper sqLiteOpenHelper = PrivateSQLiteOpenHelper
					.getInstance(ct, dbName, dbVersion);
			String sql = "select * from tb_favorite where target_id="
					+ target_id + " and type=" + type;
			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				markOK = true;
				break;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return markOK;
	}

	/**
	 * Builds one TourAgentObject for each stored agent id, in cursor order. If an exception stops
	 * the loop partway, the agents collected so far are still returned.
	 */
	public List<TourAgentObject> getFavoriteAgents(Context ct) {
		List<TourAgentObject> agents = new ArrayList<TourAgentObject>();
		try {
			PrivateSQLiteOpenHelper sqLiteOpenHelper = PrivateSQLiteOpenHelper
					.getInstance(ct, dbName, dbVersion);
			String sql = "select * from tb_favorite where type="
					+ FAVORITE_TYPE_AGENT;
			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			TourDbHandler tempDB = new TourDbHandler();
			while (cursor.moveToNext()) {
				int agent_id = cursor.getInt(cursor
						.getColumnIndex("target_id"));
				TourAgentObject obj = tempDB.loadAgentByID(ct, agent_id);
				agents.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return agents;
	}

	/**
	 * Works like getFavoriteAgents but uses type 1 and loadTourBasicByID, so a failure also
	 * returns a partial list.
	 */
	public List<TourBasicObject> getFavoriteTour(Context ct) {
		List<TourBasicObject> tours = new ArrayList<TourBasicObject>();
		try {
			PrivateSQLiteOpenHelper sqLiteOpenHelper = PrivateSQLiteOpenHelper
					.getInstance(ct, dbName, dbVersion);
			String sql = "select * from tb_favorite where type="
					+ FAVORITE_TYPE_TOUR;
			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			TourDbHandler tempDB = new TourDbHandler();
			while (cursor.moveToNext()) {
				int tour_id = cursor.getInt(cursor.getColumnIndex("target_id"));
				TourBasicObject obj = tempDB.loadTourBasicByID(ct, tour_id);
				tours.add(obj);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tours;
	}
}
