/*
 * Handles text messages pushed through the Tencent XG push service, dispatching on the message
 * title. Tour, snapshot and order pushes carry JSON content that is parsed straight into a
 * notification; "tt_response" uses no content. "tt_msg" pushes are chat messages: each is stored
 * once in the user's MessageDbHandler, may raise a notification, and is rebroadcast with its id in
 * the "msg" extra that MessageReceiver reads.
 */
package com.norlavex.android.service.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.entity.message.MessageEntity;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TTPushReceiver extends XGPushBaseReceiver {

	/**
	 * The registration, unregistration, tag and notification click/show callbacks ignore their
	 * results; only onTextMessage acts.
	 */
	@Override
	public void onRegisterResult(Context context, int i,
			XGPushRegisterResult xgPushRegisterResult) {

	}

	@Override
	public void onUnregisterResult(Context context, int i) {

	}

	@Override
	public void onSetTagResult(Context ct, int errCode, String tag) {

	}

	@Override
	public void onDeleteTagResult(Context ct, int errCode, String tag) {

	}

	@Override
	public void onTextMessage(Context ct, XGPushTextMessage msg) {
		if (ct != null && msg != null) {
			// Titles are matched exactly, and an unknown title is ignored.
			if (msg.getTitle().equals("tt_tour")) {
				// A missing key makes get return null and toString throw, and a non-numeric id
				// makes parseInt throw; either is caught below, and no notification is posted.
				try {
					JSONParser parser = new JSONParser();
					JSONObject msgObj = (JSONObject) parser.parse(msg
							.getContent());
					int id = Integer.parseInt(
							msgObj.get("tour_id").toString());
					String title = msgObj.get("tour_title").toString();
					String desc = msgObj.get("tour_desc").toString();
					Notification.notifyProduct(ct.getApplicationContext(), id,
							title, desc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.getTitle().equals("tt_snapshot")) {
				try {
					JSONParser parser = new JSONParser();
					JSONObject msgObj = (JSONObject) parser.parse(msg
							.getContent());
					int id = Integer.parseInt(msgObj.get("snapshot_id")
							.toString());
					String title = msgObj.get("snapshot_title").toString();
					String desc = msgObj.get("snapshot_desc").toString();
					Notification.notifySnapshot(ct.getApplicationContext(), id,
							title, desc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.getTitle().equals("tt_order")) {
				try {
					JSONParser parser = new JSONParser();
					JSONObject msgObj = (JSONObject) parser.parse(msg
							.getContent());
					String code = msgObj.get("order_code").toString();
					String message = msgObj.get("update_msg").toString();
					Notification.notifyOrderUpdate(ct.getApplicationContext(),
							code, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.getTitle().equals("tt_response")) {
				Notification.notifyNewResponse(ct.getApplicationContext());
			} else if (msg.getTitle().equals("tt_msg")) {
				try {
					JSONParser parser = new JSONParser();
					JSONObject msgObj = (JSONObject) parser.parse(msg
							.getContent());
					// user selects the MessageDbHandler that the record is checked against and
					// stored in.
					int user = Integer.parseInt(msgObj.get("user").toString());

					MessageEntity record = new MessageEntity();
					record.id = Integer.parseInt(msgObj.get("msg_id")
							.toString());
					record.channel = Integer.parseInt(msgObj.get("channel")
							.toString());
					record.content = msgObj.get("content").toString();
					record.time = msgObj.get("sent_dt").toString();
					record.sender = new ChannelInfoEntity();
					JSONObject userObj = (JSONObject) msgObj.get("sender");
					record.sender.id = Integer.parseInt(userObj.get("id")
							.toString());
					record.sender.topic = userObj.get("nickname").toString();
					// The sender image is read only when the string form of profile_img is
					// non-empty; it is then taken as an object and stored as "cat/image_key", so
					// cat "avatar" with key "k1" gives "avatar/k1".
					if (userObj.get("profile_img").toString().length() > 0) {
						JSONObject image = (JSONObject) userObj
								.get("profile_img");
						record.sender.image = image.get("cat").toString() + "/"
								+ image.get("image_key").toString();
					}
					
					MessageDbHandler db = new MessageDbHandler(user);
					int status = db.checkMessageRecord(ct, record.id);
					// -1 means the id is not stored yet; an id that is already stored is skipped
					// entirely, so a repeated push is neither re-inserted, notified nor broadcast.
					if (status == -1) {
						record.status = MessageEntity.STATUS_UNREAD;
						db.insertMessageRecord(ct, record);

						int lastMsgInNotification = db.checkMsgInNotification(
								ct, record.channel);
						// Goes on when the channel has no notified message yet (-1) or this id is
						// newer: with 40 recorded, id 42 goes on, while a late id 38 is stored
						// silently.
						if (lastMsgInNotification == -1
								|| lastMsgInNotification < record.id) {
							SharedPreferences sp = ct.getSharedPreferences(
									"tt_account", Context.MODE_PRIVATE);
							// No notification is shown when the channel equals the active one
							// saved in the "tt_account" preferences (an absent key reads as -1) or
							// when the channel is muted.
							if (sp.getInt("tt_account_channel_active", -1) != record.channel
									&& !db.checkChannelMute(ct, record.channel)) {
								Notification.notifyNewMessage(
										ct.getApplicationContext(), 1);
							}
							
							// The broadcast is sent even for active or muted channels and carries
							// the new id under "msg".
							Intent intent = new Intent();
							intent.setAction("com.talkie.android.broadcast.action.INCOME_MESSAGE");
							intent.putExtra("msg", record.id);
							ct.sendBroadcast(intent);
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onNotifactionClickedResult(Context ct,
			XGPushClickedResult clickedResult) {

	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowRlt) {

	}

}
