/*
 * Keeps one user's messaging data in a per-user SQLite database, reached through
 * PrivateSQLiteOpenHelper. It holds message records, sender profiles, tb_message_pr and
 * tb_message_cr channel rows, contacts, notification markers and per-channel mute flags. Every
 * write uses insertWithOnConflict with CONFLICT_REPLACE, so a row that clashes with an existing
 * one on a table constraint replaces it, and status changes are made by re-inserting the whole
 * record. Message reads attach the sender profile through loadMessageUser, and loadMessageRecords
 * and loadMessageRecordByID write records back with a new status, so loading changes data. Each
 * method catches its own exceptions, prints the stack trace and returns a default (-1, false, an
 * empty list or a blank entity) instead of throwing.
 */
package com.norlavex.android.service.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.android.entity.message.ChannelEntity;
import com.norlavex.android.entity.message.MessageEntity;
import com.norlavex.android.entity.message.ChannelInfoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MessageDbHandler {

	/**
	 * Database file name, fixed at construction from the user id so that each user id gets its own
	 * file; every method passes it to PrivateSQLiteOpenHelper.getInstance.
	 */
	private String dbName;
	/**
	 * Id of the local user; loadChannelMsgPair uses it to skip messages that this user sent.
	 */
	private int userid = -1;
	
	public MessageDbHandler(int userid) {
		this.userid = userid;
		// For example, userid 42 gives talkieTourDB-42.db3.
		dbName = "talkieTourDB-" + userid + ".db3";
	}
	
	/**
	 * Upserts a sender profile into tb_message_user, storing the entity's topic in the nickname
	 * column. Returns false only when an exception is thrown; the row id that insertWithOnConflict
	 * returns is ignored.
	 */
	public boolean insertMessageUser(Context ct, ChannelInfoEntity user){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("id", user.id);
			vals.put("nickname", user.topic);
			vals.put("image", user.image);
			
			db.insertWithOnConflict("tb_message_user", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns a new blank ChannelInfoEntity when no row has this id or the query fails, so callers
	 * never get null. The userid parameter shadows the field.
	 */
	public ChannelInfoEntity loadMessageUser(Context ct, int userid){
		ChannelInfoEntity user = new ChannelInfoEntity();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_user WHERE id=" + userid;
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        if (cursor.moveToNext()){
	        	user.id   = cursor.getInt(cursor.getColumnIndex("id"));
	        	// The nickname column is read back into topic, mirroring insertMessageUser.
	        	user.topic = cursor.getString(cursor.getColumnIndex("nickname"));
	        	user.image = cursor.getString(cursor.getColumnIndex("image"));
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return user;
	}
	
	/**
	 * Upserts one message, storing only the sender's id, then upserts the sender profile so later
	 * loads can rebuild it through loadMessageUser. record.sender must not be null; a null sender
	 * throws inside the try and the method returns false.
	 */
	public boolean insertMessageRecord(Context ct, MessageEntity record){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("id", record.id);
			vals.put("channel", record.channel);
			vals.put("sender", record.sender.id);
			vals.put("content", record.content);
			vals.put("status", record.status);
			vals.put("time", record.time);
			
			db.insertWithOnConflict("tb_message_record", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			// Runs after the record insert; if it fails, its own catch swallows the error and this
			// method still returns true.
			insertMessageUser(ct, record.sender);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Sets a message's status to STATUS_DELETED by re-inserting it instead of removing the row.
	 * The message id stays in the table, so checkMessageRecord and getLastMessageID still see it.
	 */
	public boolean deleteMessageRecord(Context ct, MessageEntity record){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("id", record.id);
			vals.put("channel", record.channel);
			vals.put("sender", record.sender.id);
			vals.put("content", record.content);
			vals.put("status", MessageEntity.STATUS_DELETED);
			vals.put("time", record.time);
			
			db.insertWithOnConflict("tb_message_record", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			insertMessageUser(ct, record.sender);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * insertMessageRecord catches its own errors, so a failing record does not stop the loop. This
	 * method returns false only if iterating the list itself throws, for example when records is
	 * null.
	 */
	public boolean insertMessageRecords(Context ct, List<MessageEntity> records){
		boolean ret = true;
		
		try {
			for (MessageEntity record: records){
				insertMessageRecord(ct, record);
			}
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns the stored status for the message id, or -1 when the id is absent or the query
	 * fails; LIMIT 1 makes the loop run at most once.
	 */
	public int checkMessageRecord(Context ct, int msgID){
		int status = -1;
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_record WHERE id=" + msgID + " ORDER BY id DESC LIMIT 1";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	status = cursor.getInt(cursor.getColumnIndex("status"));
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
	        
		return status;
	}
 
	/**
	 * Loads one message and, unless it is deleted, rewrites its status to STATUS_READ, so fetching
	 * a message also marks it read. An unknown id yields a blank MessageEntity and writes nothing.
	 */
	public MessageEntity loadMessageRecordByID(Context ct, int msgid){
		MessageEntity record = new MessageEntity();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_record WHERE id=" + msgid;
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        if (cursor.moveToNext()){
	        	record.id   = cursor.getInt(cursor.getColumnIndex("id"));
	        	record.channel = cursor.getInt(cursor.getColumnIndex("channel"));
	        	record.content  = cursor.getString(cursor.getColumnIndex("content"));
	        	record.status  = cursor.getInt(cursor.getColumnIndex("status"));
	        	record.time = cursor.getString(cursor.getColumnIndex("time"));
	        	int senderID = cursor.getInt(cursor.getColumnIndex("sender"));
	        	record.sender = loadMessageUser(ct, senderID);
	        	
	        	// A deleted message keeps STATUS_DELETED, so re-saving it here does not overwrite
	        	// that status.
	        	if (record.status != MessageEntity.STATUS_DELETED) record.status = MessageEntity.STATUS_READ;
	        	insertMessageRecord(ct, record);
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return record;
	}
	
	/**
	 * Pages through a channel newest first: OFFSET skips the newest rows, LIMIT caps the page, and
	 * the page is then re-sorted oldest first by id. For example, with ids 1 to 10, offset 0 and
	 * limit 3 select 10, 9, 8 and return 8, 9, 10; offset 3 then gives 5, 6, 7.
	 */
	public List<MessageEntity> loadMessageRecords(Context ct, int channel, int offset, int limit){
		List<MessageEntity> records = new ArrayList<MessageEntity>();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " AND status!=2 ORDER BY id DESC LIMIT " + limit + " OFFSET " + offset;
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	MessageEntity record = new MessageEntity();
	        	record.id   = cursor.getInt(cursor.getColumnIndex("id"));
	        	record.channel = cursor.getInt(cursor.getColumnIndex("channel"));
	        	record.content  = cursor.getString(cursor.getColumnIndex("content"));
	        	record.status  = cursor.getInt(cursor.getColumnIndex("status"));
	        	record.time = cursor.getString(cursor.getColumnIndex("time"));
	        	int senderID = cursor.getInt(cursor.getColumnIndex("sender"));
	        	record.sender = loadMessageUser(ct, senderID);
	        	
	        	// The same object is added before its status changes, so the returned entities
	        	// already carry STATUS_READ.
	        	records.add(record);

	        	
	        	// Unlike loadMessageRecordByID there is no deleted check here, because the query
	        	// already leaves out rows with status 2.
	        	record.status = MessageEntity.STATUS_READ;
	        	insertMessageRecord(ct, record);
	        	
	        }
	        
	        Collections.sort(records, new Comparator<MessageEntity>(){
	             public int compare(MessageEntity o1, MessageEntity o2) {
	            	 // Ascending by id, so the newest message of the page ends up last.
	            	 return o1.id - o2.id;
	             }
	             
	            });	        
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return records;
	}	
	
	/**
	 * Returns the newest message of the channel whose status is not 2, or a blank MessageEntity
	 * when there is none; loadChannels uses it as each channel's last message.
	 */
	public MessageEntity getLastMessage(Context ct, int channel){
		MessageEntity record = new MessageEntity();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " AND status!= 2 ORDER BY id DESC LIMIT 1";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	record.id   = cursor.getInt(cursor.getColumnIndex("id"));
	        	record.channel = cursor.getInt(cursor.getColumnIndex("channel"));
	        	record.content  = cursor.getString(cursor.getColumnIndex("content"));
	        	record.status  = cursor.getInt(cursor.getColumnIndex("status"));
	        	record.time = cursor.getString(cursor.getColumnIndex("time"));
	        	int senderID = cursor.getInt(cursor.getColumnIndex("sender"));
	        	record.sender = loadMessageUser(ct, senderID);
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return record;
	}
	
	/**
	 * Unlike getLastMessage, this counts every status, so a message with status 2 can still supply
	 * the highest id. Returns -1 for an empty channel; checkChannelUnread compares notification
	 * ids against this value.
	 */
	public int getLastMessageID(Context ct, int channel){
		int id = -1;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " ORDER BY id DESC LIMIT 1";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	id   = cursor.getInt(cursor.getColumnIndex("id"));
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			id = -1;
			e.printStackTrace();
		}
		
		return id;
	}	
	
	/**
	 * Builds the channel list in two passes, all tb_message_pr rows first and then all
	 * tb_message_cr rows. Unread flags are set only afterwards, so the list is ordered by table,
	 * not by recent activity.
	 */
	public List<ChannelEntity> loadChannels(Context ct){
		List<ChannelEntity> channels = new ArrayList<ChannelEntity>();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_pr";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	ChannelEntity channel = new ChannelEntity();
	        	
	        	// The profile is looked up by receiver and its id is then overwritten with the
	        	// channel id. The resulting entity's id identifies the channel, while topic and
	        	// image describe the receiver.
	        	ChannelInfoEntity sender = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("receiver")));
	        			
	        	sender.id = cursor.getInt(cursor.getColumnIndex("channel"));
	        	sender.type = "pr";
	        	channel.sender = sender;
	        	
	        	channel.lastMsg = getLastMessage(ct, sender.id);
	        	channels.add(channel);
	        }
	        
	        cursor.close();
	        
	        sql = "SELECT * FROM tb_message_cr";
	        
	        cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	ChannelEntity channel = new ChannelEntity();
	        	
	        	// tb_message_cr rows carry their own topic and code, so no profile lookup is made
	        	// and image stays unset.
	        	ChannelInfoEntity sender = new ChannelInfoEntity();
	        			
	        	sender.id = cursor.getInt(cursor.getColumnIndex("channel"));
	        	sender.topic = cursor.getString(cursor.getColumnIndex("topic"));
	        	sender.type = "cr";
	        	sender.code = cursor.getString(cursor.getColumnIndex("code"));
	        	channel.sender = sender;
	        	
	        	channel.lastMsg = getLastMessage(ct, sender.id);
	        	channels.add(channel);
	        }
	        
	        cursor.close();
	        
	        // Each channel triggers further queries here, and checkChannelUnread may also delete
	        // that channel's notification row.
	        for (ChannelEntity channel: channels){
	        	if (checkChannelUnread(ct, channel.sender.id)) channel.sender.unread = true;
	        }
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return channels;
	}

	/**
	 * Returns the channel stored for a receiver, or -1 if there is none; if several rows match,
	 * the first one read wins.
	 */
	public int getPRChannel(Context ct, int receiver){
		int channel = -1;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_pr WHERE receiver=" + receiver;
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        if (cursor.moveToNext()){
	        	channel = cursor.getInt(cursor.getColumnIndex("channel"));
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			channel = -1;
			e.printStackTrace();
		}
		
		return channel;
	}
	
	public boolean insertPRChannel(Context ct, int receiver, int channel){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("receiver", receiver);
			vals.put("channel", channel);
			
			db.insertWithOnConflict("tb_message_pr", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Saves one tb_message_cr channel with its topic and code. MessageDbRequestTask fills these
	 * from server JSON, using -1 and empty strings when keys are missing.
	 */
	public boolean insertCRChannel(Context ct, int channel, String topic, String code){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("channel", channel);
			vals.put("topic", topic);
			vals.put("code", code);
			
			db.insertWithOnConflict("tb_message_cr", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}

	
	/**
	 * Stores only the id; loadContacts later resolves it through tb_message_user. The userid
	 * parameter shadows the field.
	 */
	public boolean insertContact(Context ct, int userid){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("id", userid);
			
			db.insertWithOnConflict("tb_message_contact", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * An id with no tb_message_user row still yields an entry: the blank ChannelInfoEntity that
	 * loadMessageUser returns.
	 */
	public List<ChannelInfoEntity> loadContacts(Context ct){
		List<ChannelInfoEntity> users = new ArrayList<ChannelInfoEntity>();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_contact";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	ChannelInfoEntity user = loadMessageUser(ct, cursor.getInt(cursor.getColumnIndex("id")));

	        	users.add(user);
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return users;
	}
	
	/**
	 * Returns one entry per distinct channel that has at least one message record, in the order
	 * SQLite returns them.
	 */
	public List<Integer> loadChannelIDs(Context ct){
		List<Integer> ids = new ArrayList<Integer>();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT DISTINCT channel FROM tb_message_record";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	int id = cursor.getInt(cursor.getColumnIndex("channel"));
	        	ids.add(id);
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return ids;
	}
	
	/**
	 * Maps each channel to the id of its newest message from someone other than the local user; a
	 * channel whose messages all come from userid gets no entry. For example, if channel 7 holds
	 * id 10 from another user and id 11 from userid, the map gets 7 -> 10.
	 */
	public HashMap<Integer, Integer> loadChannelMsgPair(Context ct){
		HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        
			List<Integer> channel_ids = loadChannelIDs(ct);
			
			for (int i=0; i < channel_ids.size(); i++){
		        String sql = "SELECT * FROM tb_message_record WHERE channel=" + String.valueOf(channel_ids.get(i)) + " AND sender!=" + userid + " ORDER BY id DESC LIMIT 1";
		        
		        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
		        
		        while (cursor.moveToNext()){
		        	int msg_id = cursor.getInt(cursor.getColumnIndex("id"));
		        	ret.put(channel_ids.get(i), msg_id);
		        }
		        
		        cursor.close();
			}
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Records the highest message id known for a channel. checkChannelUnread treats the channel as
	 * unread while this id is greater than the newest stored message id.
	 */
	public boolean insertNotification(Context ct, int channel, int last_msg_id){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("channel", channel);
			vals.put("last_msg_id", last_msg_id);
			
			db.insertWithOnConflict("tb_message_notification", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns the last_msg_id stored for the channel, taking the largest if several rows exist, or
	 * -1 when there is none.
	 */
	public int checkMsgInNotification(Context ct, int channel){
		int msg_id = -1;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_notification WHERE channel=" + channel + " ORDER BY last_msg_id DESC LIMIT 1";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	msg_id = cursor.getInt(cursor.getColumnIndex("last_msg_id"));
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return msg_id;
	}

	/**
	 * A channel is unread if any record has status 0, or otherwise if its notification id is
	 * greater than getLastMessageID. For example, a notification of 15 against a stored newest id
	 * of 12 gives true, while 12 against 12 deletes the notification row and gives false.
	 */
	public boolean checkChannelUnread(Context ct, int channel){
		boolean unread = false;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_record WHERE channel=" + channel + " AND status=0";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	unread = true;
	        }
	        
	        cursor.close();
	        
	        if (!unread){
	        	sql = "SELECT * FROM tb_message_notification WHERE channel=" + channel;
	        	
	        	cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        	if (cursor.moveToNext()){
	        		int msg_id = cursor.getInt(cursor.getColumnIndex("last_msg_id"));
	        		int read_id = getLastMessageID(ct, channel);
	        		if (msg_id > read_id){
	        			unread = true;
	        			cursor.close();
	        			return unread;
	        		} else {
	        			// Once the stored messages reach the notification id, the row is removed
	        			// so later checks skip this branch.
	        			clearNotification (ct, channel);
	        		}
	        	}
	        	cursor.close();
	        }
	        
		} catch (Exception e){
			unread = false;
			e.printStackTrace();
		}
		
		return unread;
	}
	
	/**
	 * Returns every notification row as a map from channel to last_msg_id; when one channel has
	 * several rows, the last one read wins.
	 */
	public HashMap<Integer, Integer> getLastMsgIDs(Context ct){
		HashMap<Integer, Integer> lastMsgIds = new HashMap<Integer, Integer>();
		int channel = -1;
		int msg_id = -1;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_notification";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	channel = cursor.getInt(cursor.getColumnIndex("channel"));
	        	msg_id = cursor.getInt(cursor.getColumnIndex("last_msg_id"));
	        	lastMsgIds.put(channel, msg_id);
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return lastMsgIds;
	}
	
	/**
	 * Deletes all notification rows for the channel; failures are only logged.
	 */
	public void clearNotification(Context ct, int channel){
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        SQLiteDatabase database = helper.getWritableDatabase();  
	        database.delete("tb_message_notification", "channel=" + channel, null);  
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Stores mute as 1 or 0 in tb_message_channel_mute; unmuting writes a row with 0 rather than
	 * deleting it.
	 */
	public boolean setChannelMute(Context ct, int channel, boolean mute){
		boolean ret = true;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
			SQLiteDatabase db = helper.getWritableDatabase();
	        
			ContentValues vals = new ContentValues();
	        
			vals.put("channel", channel);
			
			if (mute) vals.put("mute", 1);
			else vals.put("mute", 0);
			
			db.insertWithOnConflict("tb_message_channel_mute", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
			
		} catch (Exception e){
			ret = false;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns true only for a row with mute=1; a channel with no row counts as not muted.
	 */
	public boolean checkChannelMute(Context ct, int channel){
		boolean isMute = false;
		
		try {
			PrivateSQLiteOpenHelper helper = PrivateSQLiteOpenHelper.getInstance(ct, dbName);
	        String sql = "SELECT * FROM tb_message_channel_mute WHERE channel=" + channel + " AND mute=1";
	        
	        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
	        
	        while (cursor.moveToNext()){
	        	isMute = true;
	        	cursor.close();
	        	return isMute;
	        }
	        
	        cursor.close();
	        
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return isMute;
	}
}
