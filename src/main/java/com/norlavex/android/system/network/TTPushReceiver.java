/*
 * Handles push callbacks. A successful registration stores the push token in the tt_account
 * preferences. A text message titled tt_response posts a response notification, and one titled
 * tt_msg is parsed as JSON into a message record. A new record is stored for the user named in the
 * message; unless the channel's notification entry already holds a higher id, it shows a
 * notification when the channel is neither active nor muted and broadcasts INCOME_MESSAGE with the
 * message id. Every other callback does nothing.
 */
package com.norlavex.android.system.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.object.MessageRecordObject;
import com.norlavex.android.system.object.MessageSenderObject;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TTPushReceiver extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context ct, int errorCode, XGPushRegisterResult message) {
        // Without a context or result there is nowhere to store the token, so the call returns.
        if (ct == null || message == null) {
            return;
        }
        if (errorCode == 0) {
            System.out.println("-------> XG PUSH REGISTERED SUCCESSFULLY");
            String xgtoken = message.getToken();
            SharedPreferences pref = ct.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // A null token is stored as an empty string; commit writes synchronously.
            editor.putString("tt_account_xgtoken", xgtoken != null ? xgtoken : "");
            editor.commit();
        }
        else {
            System.out.println("-------> XG PUSH REGISTERED FAILED");
        }
    }

    @Override
    public void onTextMessage(Context ct, XGPushTextMessage msg) {
        if (ct == null || msg == null) {
            return;
        }

        System.out.println(msg.getContent());

        // The title selects the message type; content under any other title is only printed.
        if (msg.getTitle().equals("tt_response")) {
            //Notification
            Notification.notifyNewResponse(ct.getApplicationContext());
        }
        else if (msg.getTitle().equals("tt_msg")) {
            try {
                JSONParser parser = new JSONParser();
                JSONObject msgObj = (JSONObject) parser.parse(msg.getContent());

                // Each field is read via toString and then parsed, so numeric and string JSON
                // values both work; a missing key or a bad number throws into the catch below
                // before anything is stored.
                int userid = Integer.parseInt(msgObj.get("user").toString());

                MessageRecordObject record = new MessageRecordObject();
                record.id = Integer.parseInt(msgObj.get("msg_id").toString());
                record.channel = Integer.parseInt(msgObj.get("channel").toString());
                record.content = msgObj.get("content").toString();
                record.time = msgObj.get("sent_dt").toString();

                record.sender = new MessageSenderObject();
                JSONObject userObj = (JSONObject) msgObj.get("sender");
                record.sender.id = Integer.parseInt(userObj.get("id").toString());
                record.sender.topic = userObj.get("nickname").toString();

                // An empty profile_img string means there is no image; otherwise it is an object
                // whose cat and image_key are joined as cat/image_key.
                if (userObj.get("profile_img").toString().length() > 0) {
                    JSONObject image = (JSONObject) userObj.get("profile_img");
                    record.sender.image = image.get("cat").toString() + "/" + image.get("image_key").toString();
                }

                // The database is chosen by the user id carried in the message.
                MessageDbHandler tdb = new MessageDbHandler(userid);
                int rid = tdb.checkMessageRecord(ct, record.id);
                // An id already recorded means a duplicate, which is neither stored again,
                // notified nor broadcast.
                boolean insert = (rid == -1);
                if (insert) {
                    record.status = 0;
                    tdb.insertMessageRecord(ct, record);

                    //Check whether this message is already covered by a keepalive notification
                    int lastMsgID = tdb.checkMsgInNotification(ct, record.channel);
                    // For example, a notification entry of 50 covers record 48, so nothing
                    // follows, while record 51 is notified and broadcast.
                    if (lastMsgID == -1 || lastMsgID < record.id) {
                        SharedPreferences mpref = ct.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
                        int cur_channel = mpref.getInt("tt_account_channel_active", -1);
                        // A message in the channel currently open gets no notification but is
                        // still broadcast, as are messages in muted channels.
                        if (cur_channel != record.channel  && !tdb.checkChannelMute(ct, record.channel)) {
                            Notification.notifyNewMessage(ct.getApplicationContext(), 1);
                        }

                        Intent intent = new Intent();
                        intent.setAction(KeepAliveService.INCOME_MESSAGE);
                        intent.putExtra("msg", record.id);
                        ct.sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tag) {

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tag) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowRlt) {

    }
}
