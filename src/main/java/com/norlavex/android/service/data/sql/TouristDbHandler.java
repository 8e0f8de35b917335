/*
 * Stores tourist records and their links to order codes in a per-user SQLite database, fetching
 * the open helper by database name on every call. Writes go to tb_tourist_info, with one row per
 * tourist, and to tb_tourist_order, which holds tourist_id and order_code pairs. Reads rebuild
 * TouristEntity objects from tourist rows, filtered by id, by linked order code or by favored=1.
 * Every method catches all exceptions itself and reports failure only through its return value:
 * -1, false, an empty entity or an empty list. The id returned by insertTourist is the value that
 * matchTouristOrder and removeTouristOrderMatch later link or unlink.
 */
package com.norlavex.android.service.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.android.entity.sub.TouristEntity;

import java.util.ArrayList;
import java.util.List;

public class TouristDbHandler {
    // 成员变量
    private String dbName;

    /*************************************************************
     ** 构造函数
     *************************************************************/
    public TouristDbHandler(int userid) {
        // 数据库名称
        this.dbName = "talkieTourDB-" + userid + ".db3";
    }

    /*************************************************************
     ** 插入游客
     *************************************************************/
    public int insertTourist(Context ct, TouristEntity tourist) {
        // Stays -1 when the insert throws; insertWithOnConflict itself also returns -1 when the
        // row cannot be written.
        int tid = -1;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // No id is put, so the table supplies the row id on insert; updateTourist differs by
            // writing id so that it overwrites the stored row.
            ContentValues cvalue = new ContentValues();
            cvalue.put("surname", tourist.surname);
            cvalue.put("firstname", tourist.firstname);
            cvalue.put("gender", tourist.gender);
            cvalue.put("birthday", tourist.birthday);
            cvalue.put("idtype", tourist.idtype);
            cvalue.put("idno", tourist.idno);
            cvalue.put("idpic", tourist.idpic);
            cvalue.put("contact", tourist.contact);
            cvalue.put("favored", tourist.favored);
            // The row id comes back as a long and is narrowed to int. CONFLICT_REPLACE deletes any
            // existing row that clashes on a unique constraint before this one is inserted.
            tid = (int)db.insertWithOnConflict("tb_tourist_info", null, cvalue, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
            tid = -1;
        }
        return tid;
    }

    /*************************************************************
     ** 清空与订单的关联关系
     *************************************************************/
    public boolean clearTouristOrderMatch(Context ct, String order_code) {
        // Result is true unless an exception is thrown; deleting zero rows still counts as
        // success.
        boolean success = true;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            // Deletes every link row for the order, whatever tourist it points to, while the
            // tourist rows stay. String.valueOf turns a null order_code into the text null, which
            // matches only that literal value.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // 删除
            db.delete("tb_tourist_order", " order_code=?", new String[]{String.valueOf(order_code)});
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /*************************************************************
     ** 删除游客订单关联信息
     *************************************************************/
    public boolean removeTouristOrderMatch(Context ct, int tourist_id, String order_code) {
        boolean success = true;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            // Removes only the single tourist_id and order_code pair. The int id is joined into
            // the SQL text, while the order code is bound as an argument.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // 删除
            db.delete(
                    "tb_tourist_order",
                    "tourist_id=" + tourist_id + " AND order_code=?",
                    new String[]{String.valueOf(order_code)}
            );
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /*************************************************************
     ** 插入游客订单关联信息
     *************************************************************/
    public boolean matchTouristOrder(Context ct, int tourist_id, String order_code) {
        boolean success = true;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cvalue = new ContentValues();
            cvalue.put("tourist_id", tourist_id);
            cvalue.put("order_code", order_code);
            // A pair that clashes with an existing row on a unique constraint replaces that row
            // instead of failing. The returned row id is ignored, so success only says that no
            // exception was thrown.
            db.insertWithOnConflict("tb_tourist_order", null, cvalue, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /*************************************************************
     ** 更新游客信息
     ** 以CONFLICT_REPLACE方式按id写入，覆盖原有记录
     *************************************************************/
    public boolean updateTourist(Context ct, TouristEntity tourist) {
        // Stays true even if the insert returned -1, because only an exception sets it to false.
        boolean success = true;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cvalue = new ContentValues();
            // Supplying id makes the insert collide with the stored row, which REPLACE then
            // deletes rather than merging, so the new row holds only the values put here. If no
            // row has that id, a new row is inserted with it.
            cvalue.put("id", tourist.id);
            cvalue.put("surname", tourist.surname);
            cvalue.put("firstname", tourist.firstname);
            cvalue.put("gender", tourist.gender);
            cvalue.put("birthday", tourist.birthday);
            cvalue.put("idtype", tourist.idtype);
            cvalue.put("idno", tourist.idno);
            cvalue.put("idpic", tourist.idpic);
            cvalue.put("contact", tourist.contact);
            cvalue.put("favored", tourist.favored);
            db.insertWithOnConflict("tb_tourist_info", null, cvalue, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /*************************************************************
     ** 加载游客
     *************************************************************/
    public TouristEntity loadTouristByID(Context ct, int touristID) {
        // Returned as is when no row matches or the query throws, so callers get an entity with
        // default field values rather than null.
        TouristEntity tourist = new TouristEntity();
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            String sql = "SELECT * FROM tb_tourist_info WHERE id=" + touristID;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            // If more than one row matched, each would overwrite these fields in turn and the last
            // would win.
            while (cursor.moveToNext()) {
                tourist.id = cursor.getInt(
                        cursor.getColumnIndex("id")
                );
                tourist.surname = cursor.getString(
                        cursor.getColumnIndex("surname")
                );
                tourist.firstname = cursor.getString(
                        cursor.getColumnIndex("firstname")
                );
                tourist.gender = cursor.getString(
                        cursor.getColumnIndex("gender")
                );
                tourist.birthday = cursor.getString(
                        cursor.getColumnIndex("birthday")
                );
                tourist.idtype = cursor.getString(
                        cursor.getColumnIndex("idtype")
                );
                tourist.idno = cursor.getString(
                        cursor.getColumnIndex("idno")
                );
                tourist.idpic = cursor.getString(
                        cursor.getColumnIndex("idpic")
                );
                tourist.contact = cursor.getString(
                        cursor.getColumnIndex("contact")
                );
                tourist.favored = cursor.getInt(
                        cursor.getColumnIndex("favored")
                );
            }
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return tourist;
    }

    /*************************************************************
     ** 根据订单号获取对应的游客信息
     *************************************************************/
    public List<TouristEntity> loadTouristListByOrder(Context ct, String order_code) {
        // Empty when nothing is linked to the order or the query throws; the list holds one entry
        // per matching link row.
        List<TouristEntity> tList = new ArrayList<TouristEntity>();
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            // Only tourist columns are selected, so the column lookups below read tourist fields.
            // The WHERE test on tb_tourist_order drops tourists with no link, since their joined
            // order_code is NULL, so the LEFT JOIN returns only linked tourists.
            String sql = "" + //
                    "SELECT tb_tourist_info.* FROM tb_tourist_info " + //
                    "LEFT JOIN tb_tourist_order " + //
                    "ON tb_tourist_info.id=tb_tourist_order.tourist_id " + //
                    "WHERE tb_tourist_order.order_code=?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(order_code)});
            while(cursor.moveToNext()) {
                // 实体化游客信息
                TouristEntity tourist = new TouristEntity();
                tourist.id = cursor.getInt(
                        cursor.getColumnIndex("id")
                );
                tourist.surname = cursor.getString(
                        cursor.getColumnIndex("surname")
                );
                tourist.firstname = cursor.getString(
                        cursor.getColumnIndex("firstname")
                );
                tourist.gender = cursor.getString(
                        cursor.getColumnIndex("gender")
                );
                tourist.birthday = cursor.getString(
                        cursor.getColumnIndex("birthday")
                );
                tourist.idtype = cursor.getString(
                        cursor.getColumnIndex("idtype")
                );
                tourist.idno = cursor.getString(
                        cursor.getColumnIndex("idno")
                );
                tourist.idpic = cursor.getString(
                        cursor.getColumnIndex("idpic")
                );
                tourist.contact = cursor.getString(
                        cursor.getColumnIndex("contact")
                );
                tourist.favored = cursor.getInt(
                        cursor.getColumnIndex("favored")
                );
                // A fresh entity is built for each row, so list entries do not share state.
                tList.add(tourist);
            }
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return tList;
    }

    /*************************************************************
     ** 获取当前账号常用的游客信息
     *************************************************************/
    public List<TouristEntity> loadTouristListByAccount(Context ct) {
        // Holds favored tourists only; rows with any favored value other than 1 are left out. It
        // is empty if the query throws.
        List<TouristEntity> tList = new ArrayList<TouristEntity>();
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            // 用户设置为常用的游客信息
            String sql = "SELECT * FROM tb_tourist_info WHERE favored=1";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            while(cursor.moveToNext()) {
                // 实体化游客信息
                TouristEntity tourist = new TouristEntity();
                tourist.id = cursor.getInt(
                        cursor.getColumnIndex("id")
                );
                tourist.surname = cursor.getString(
                        cursor.getColumnIndex("surname")
                );
                tourist.firstname = cursor.getString(
                        cursor.getColumnIndex("firstname")
                );
                tourist.gender = cursor.getString(
                        cursor.getColumnIndex("gender")
                );
                tourist.birthday = cursor.getString(
                        cursor.getColumnIndex("birthday")
                );
                tourist.idtype = cursor.getString(
                        cursor.getColumnIndex("idtype")
                );
                tourist.idno = cursor.getString(
                        cursor.getColumnIndex("idno")
                );
                tourist.idpic = cursor.getString(
                        cursor.getColumnIndex("idpic")
                );
                tourist.contact = cursor.getString(
                        cursor.getColumnIndex("contact")
                );
                tourist.favored = cursor.getInt(
                        cursor.getColumnIndex("favored")
                );
                tList.add(tourist);
            }
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return tList;
    }

    /*************************************************************
     ** 统计当前账号常用的游客数量
     *************************************************************/
    public int checkTouristByAccount(Context ct) {
        // A result of -1 means the query threw, and 0 means no tourist is favored. It counts the
        // same rows that loadTouristListByAccount returns.
        int count = -1;
        try {
            PrivateSQLiteOpenHelper dbHelper = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
            // 用户设置为常用的游客信息
            String sql = "SELECT * FROM tb_tourist_info WHERE favored=1";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            // getCount gives the number of result rows without reading their columns.
            count = cursor.getCount();
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
