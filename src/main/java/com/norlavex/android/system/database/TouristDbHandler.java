/*
 * Stores tourist records and their links to order codes in a SQLite file per user, opened through
 * PrivateSQLiteOpenHelper.getInstance with the file name built in the constructor. Inserts and
 * updates both use insertWithOnConflict with CONFLICT_REPLACE, so a row that collides on a
 * constraint is replaced instead of failing. Link operations work on tb_tourist_order, which holds
 * tourist_id and order_code pairs. Each method catches every exception, prints it and returns a
 * fallback (-1, false, an empty object or an empty list). The readers copy the same ten columns
 * into TouristBasicObject.
 */
package com.norlavex.android.system.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.android.system.object.TouristBasicObject;

import java.util.ArrayList;
import java.util.List;

public class TouristDbHandler{
	
	/**
	 * Per-user file name; for example userid 42 gives "talkieTourDB-42.db3".
	 */
	private String dbName;
	
	public TouristDbHandler(int userid) {
		this.dbName= "talkieTourDB-"+userid+".db3";
	}
	/*-- Tourist data operations --*/
	public int insertTourist(Context ct, TouristBasicObject tourist){
		// Stays -1 if an exception is thrown; insertWithOnConflict also returns -1 when the insert
		// fails.
		int new_id= -1;
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			SQLiteDatabase database = db.getWritableDatabase();
			//tourist data
			ContentValues data = new ContentValues();
			// No id is put here, unlike updateTourist.
			data.put("surname", tourist.surname);
			data.put("firstname", tourist.firstname);
			data.put("gender", tourist.gender);
			data.put("birthday", tourist.birthday);
			data.put("idtype", tourist.idtype);
			data.put("idno", tourist.idno);
			data.put("idpic", tourist.idpic);
			data.put("contact", tourist.contact);
			data.put("favored", tourist.favored);
			// The long row id is narrowed to int before it is returned.
			new_id= (int) database.insertWithOnConflict("tb_tourist_info", null, data, SQLiteDatabase.CONFLICT_REPLACE);
			
			//close database
			database.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	    
		return new_id;
	}
	
	/**
	 * Deletes every link for the order code. It reports true even when no row matched, because
	 * delete's row count is ignored.
	 */
	public boolean clearTouristOrderMatch(Context ct, String order_code){
		boolean isSuccess= false;
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			SQLiteDatabase database = db.getWritableDatabase();
			//tourist data
			database.delete("tb_tourist_order", " order_code=?", new String[]{String.valueOf(order_code)});
			
			//close database
			database.close();
			
			// True only means no exception was thrown.
			isSuccess= true;
		}catch(Exception e){
			e.printStackTrace();
			isSuccess= false;
		}
	    
		return isSuccess;
	}
	
	/**
	 * tourist_id is concatenated into the clause while order_code is bound. String.valueOf turns a
	 * null code into the text "null", which is then what gets matched.
	 */
	public boolean removeTouristOrderMatch(Context ct, int tourist_id, String order_code){
		boolean isSuccess= false;
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			SQLiteDatabase database = db.getWritableDatabase();
			//tourist data
			database.delete("tb_tourist_order", "tourist_id="+tourist_id+" AND order_code=?", new String[]{String.valueOf(order_code)});
			
			//close database
			database.close();
			
			isSuccess= true;
		}catch(Exception e){
			e.printStackTrace();
			isSuccess= false;
		}
	    
		return isSuccess;
	}
	
	/**
	 * Links one tourist to one order code. Under CONFLICT_REPLACE, a repeated pair that hits a
	 * constraint replaces the existing row.
	 */
	public boolean matchTouristOrder(Context ct, int tourist_id, String order_code){
		boolean isSuccess= false;
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			SQLiteDatabase database = db.getWritableDatabase();
			//tourist data
			ContentValues data = new ContentValues();
			data.put("tourist_id", tourist_id);
			data.put("order_code", order_code);
			
			database.insertWithOnConflict("tb_tourist_order", null, data, SQLiteDatabase.CONFLICT_REPLACE);
			
			//close database
			database.close();
			
			isSuccess= true;
		}catch(Exception e){
			e.printStackTrace();
			isSuccess= false;
		}
	    
		return isSuccess;
	}
	
	/**
	 * Includes id, so a conflict on that key replaces the stored row. When no row has that id, a
	 * new row is inserted and the method still returns true.
	 */
	public boolean updateTourist(Context ct, TouristBasicObject tourist){
		boolean isSuccess= false;
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			SQLiteDatabase database = db.getWritableDatabase();
			//tourist data
			ContentValues data = new ContentValues();
			data.put("id", tourist.id);
			data.put("surname", tourist.surname);
			data.put("firstname", tourist.firstname);
			data.put("gender", tourist.gender);
			data.put("birthday", tourist.birthday);
			data.put("idtype", tourist.idtype);
			data.put("idno", tourist.idno);
			data.put("idpic", tourist.idpic);
			data.put("contact", tourist.contact);
			data.put("favored", tourist.favored);
			database.insertWithOnConflict("tb_tourist_info", null, data, SQLiteDatabase.CONFLICT_REPLACE);
			
			//close database
			database.close();
			
			isSuccess= true;
		}catch(Exception e){
			e.printStackTrace();
			isSuccess= false;
		}
	    
		return isSuccess;
	}
	
	/**
	 * Returns a new object even when no row matches, so a missing tourist shows up as default
	 * field values rather than null.
	 */
	public TouristBasicObject loadTouristByID(Context ct, int touristID){
		TouristBasicObject obj= new TouristBasicObject();
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			String sql		= "SELECT * FROM tb_tourist_info WHERE id="+touristID;
			SQLiteDatabase database = db.getReadableDatabase();
			Cursor cursor	= database.rawQuery(sql, null);
			// If several rows matched, each pass overwrites the fields and the last row wins.
			while(cursor.moveToNext()){
				obj.id			= cursor.getInt(cursor.getColumnIndex("id"));
				obj.surname		= cursor.getString(cursor.getColumnIndex("surname"));
				obj.firstname	= cursor.getString(cursor.getColumnIndex("firstname"));
				obj.gender		= cursor.getString(cursor.getColumnIndex("gender"));
				obj.birthday	= cursor.getString(cursor.getColumnIndex("birthday"));
				obj.idtype		= cursor.getString(cursor.getColumnIndex("idtype"));
				obj.idno		= cursor.getString(cursor.getColumnIndex("idno"));
				obj.idpic		= cursor.getString(cursor.getColumnIndex("idpic"));
				obj.contact		= cursor.getString(cursor.getColumnIndex("contact"));
				obj.favored		= cursor.getInt(cursor.getColumnIndex("favored"));
			}
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		return obj;
	}
	
	public List<TouristBasicObject> loadTouristListByOrder(Context ct, String order_code){
		List<TouristBasicObject> lst= new ArrayList<TouristBasicObject>();
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			// The WHERE test on tb_tourist_order drops tourists that have no link, so the LEFT
			// JOIN acts as an inner join. A tourist linked twice to the same code appears twice.
			String sql		= "SELECT tb_tourist_info.* FROM tb_tourist_info LEFT JOIN tb_tourist_order ON tb_tourist_info.id=tb_tourist_order.tourist_id "+
							  "WHERE tb_tourist_order.order_code=?";
			SQLiteDatabase database = db.getReadableDatabase();
			Cursor cursor	= database.rawQuery(sql, new String[]{String.valueOf(order_code)});
			while(cursor.moveToNext()){
				TouristBasicObject obj= new TouristBasicObject();
				obj.id			= cursor.getInt(cursor.getColumnIndex("id"));
				obj.surname		= cursor.getString(cursor.getColumnIndex("surname"));
				obj.firstname	= cursor.getString(cursor.getColumnIndex("firstname"));
				obj.gender		= cursor.getString(cursor.getColumnIndex("gender"));
				obj.birthday	= cursor.getString(cursor.getColumnIndex("birthday"));
				obj.idtype		= cursor.getString(cursor.getColumnIndex("idtype"));
				obj.idno		= cursor.getString(cursor.getColumnIndex("idno"));
				obj.idpic		= cursor.getString(cursor.getColumnIndex("idpic"));
				obj.contact		= cursor.getString(cursor.getColumnIndex("contact"));
				obj.favored		= cursor.getInt(cursor.getColumnIndex("favored"));
				
				lst.add(obj);
			}
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		return lst;
	}
	
	public List<TouristBasicObject> loadTouristListByAccount(Context ct){
		List<TouristBasicObject> lst= new ArrayList<TouristBasicObject>();
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			// Selects only rows with favored set to 1; the order code plays no part.
			String sql		= "SELECT * FROM tb_tourist_info WHERE favored=1";
			SQLiteDatabase database = db.getReadableDatabase();
			Cursor cursor	= database.rawQuery(sql, null);
			while(cursor.moveToNext()){
				TouristBasicObject obj= new TouristBasicObject();
				obj.id			= cursor.getInt(cursor.getColumnIndex("id"));
				obj.surname		= cursor.getString(cursor.getColumnIndex("surname"));
				obj.firstname	= cursor.getString(cursor.getColumnIndex("firstname"));
				obj.gender		= cursor.getString(cursor.getColumnIndex("gender"));
				obj.birthday	= cursor.getString(cursor.getColumnIndex("birthday"));
				obj.idtype		= cursor.getString(cursor.getColumnIndex("idtype"));
				obj.idno		= cursor.getString(cursor.getColumnIndex("idno"));
				obj.idpic		= cursor.getString(cursor.getColumnIndex("idpic"));
				obj.contact		= cursor.getString(cursor.getColumnIndex("contact"));
				obj.favored		= cursor.getInt(cursor.getColumnIndex("favored"));
				
				lst.add(obj);
			}
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		return lst;
	}
	
	/**
	 * Counts the same favored rows as loadTouristListByAccount. It gives 0 when there are none and
	 * -1 on an exception.
	 */
	public int checkTouristByAccount(Context ct){
		int num= -1;
		try{
			PrivateSQLiteOpenHelper db = PrivateSQLiteOpenHelper.getInstance(ct, this.dbName);
			String sql		= "SELECT * FROM tb_tourist_info WHERE favored=1";
			SQLiteDatabase database = db.getReadableDatabase();
			Cursor cursor	= database.rawQuery(sql, null);
			num				= cursor.getCount();
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		return num;
	}
}
