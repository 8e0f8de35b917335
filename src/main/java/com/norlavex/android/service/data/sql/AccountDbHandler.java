/*
 * Reads and writes per-user data in a SQLite database whose file name includes the user id, so
 * each account gets its own file. Each method obtains the database through PrivateSQLiteOpenHelper
 * for that name and runs one insert, delete or query on tb_http_data or tb_favorite. Every
 * exception is caught, printed and turned into a fallback return value instead of being thrown.
 * Favourites are stored as (target_id, type) pairs, and the list methods turn them into entities
 * by looking each id up through TourDbHandler.
 */
package com.norlavex.android.service.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;

import java.util.ArrayList;
import java.util.List;

public class AccountDbHandler {
    /**
     * These values are stored in the type column of tb_favorite; the list methods filter on them
     * to tell tours from agents.
     */
    public static int FAVORITE_TYPE_TOUR = 1;
    public static int FAVORITE_TYPE_AGENT = 2;

    public static int DATA_TYPE_ORDER = 1001;
    public static int DATA_TYPE_REQUEST = 1002;
    public static int DATA_TYPE_CREDIT = 1003;
    public static int DATA_TYPE_COUPON = 1004;

    private String dbName;

    public AccountDbHandler(int userid){
        // For userid 42 the name is talkieTourDB-42.db3; for -1 it is talkieTourDB--1.db3.
        this.dbName = "talkieTourDB-" + userid + ".db3";
    }

    /**
     * Returns true whenever no exception is thrown, and false only when an exception is caught.
     */
    public boolean insertPrivateHTTPData(Context ct, int type, String details, String date){
        PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
        boolean flag = true;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cValue = new ContentValues();
            cValue.put("type", type);
            cValue.put("details", details);
            cValue.put("update_dt", date);
            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of the table
            // replaces the existing row instead of failing.
            db.insertWithOnConflict("tb_http_data", null, cValue, SQLiteDatabase.CONFLICT_REPLACE);
        }catch (Exception e){
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * Returns (details, update_dt) from the first row matching type, or a pair of empty strings
     * when no row matches or the query throws.
     */
    public Pair<String,String> loadPrivateHTTPData(Context ct, int type){
        PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
        String details = "";
        String update_dt = "";
        try {
            String sql = "SELECT * FROM tb_http_data WHERE type=" + type;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);

            if(cursor.moveToNext()){
                details = cursor.getString(cursor.getColumnIndex("details"));
                update_dt = cursor.getString(cursor.getColumnIndex("update_dt"));
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            details = "";
            update_dt = "";
        }
        return new Pair<String, String>(details, update_dt);
    }

    /**
     * Deletes every tb_favorite row with this target_id and type; returns true unless an exception
     * is caught, even when nothing matched.
     */
    public boolean removeFavorite(Context ct, int target_id, int type){
        boolean flag = true;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("tb_favorite", "target_id=" + target_id + " AND type=" + type, null);
            db.close();
        }catch(Exception e){
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public boolean addFavorite(Context ct, int target_id, int type){
        boolean flag = true;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cValue = new ContentValues();
            cValue.put("target_id", target_id);
            cValue.put("type", type);
            db.insertWithOnConflict("tb_favorite", null, cValue, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        }catch(Exception e){
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * True when at least one row matches the pair; false when none does or when an exception is
     * caught.
     */
    public boolean checkFavorite(Context ct, int target_id, int type){
        boolean flag = false;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            String sql = "select * from tb_favorite where target_id=" + target_id + " and type=" + type;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if(cursor.moveToNext()){
                flag = true;
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Agents come back in cursor order; if an exception is caught midway, the entities loaded
     * before it are still returned.
     */
    public List<TourAgentEntity> getFavoriteAgents(Context ct){
        List<TourAgentEntity> itemList = new ArrayList<TourAgentEntity>();
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            String sql = "select * from tb_favorite where type=" + FAVORITE_TYPE_AGENT;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            TourDbHandler tempDB = new TourDbHandler();
            while(cursor.moveToNext()){
                int agent_id = cursor.getInt(cursor.getColumnIndex("target_id"));
                itemList.add(tempDB.loadAgentByID(ct, agent_id));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * Follows the same flow as getFavoriteAgents, but for rows of FAVORITE_TYPE_TOUR loaded
     * through loadTourBasicByID.
     */
    public List<TourBasicEntity> getFavoriteTour(Context ct){
        List<TourBasicEntity> itemList = new ArrayList<TourBasicEntity>();
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            String sql = "select * from tb_favorite where type=" + FAVORITE_TYPE_TOUR;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            TourDbHandler tempDB = new TourDbHandler();
            while(cursor.moveToNext()){
                int tour_id = cursor.getInt(cursor.getColumnIndex("target_id"));
                itemList.add(tempDB.loadTourBasicByID(ct, tour_id));
            }
            cursor.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return itemList;
    }
}
