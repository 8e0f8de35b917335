package com.norlavex.android.system.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.object.MessageSenderObject;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MessageDbRequestTask extends AsyncTask<Object, Object, Object> {

    private DBRequestInterface listener;
    private List<?> result;
    private Context ct;
    private int identify = 0;
    private int selfID = -1;
    private JSONObject jsonData;
    private String loadString = "";
    private ProgressDialog progressDialog = null;

    final public static int LOAD_CHANNELS     = 2000;
    final public static int LOAD_CONTACTS     = 2001;
    final public static int LOAD_CHANNEL_RESULT = 2002;
    
    public MessageDbRequestTask(DBRequestInterface listener, Context ct, int identify, int selfID, String loadString) {
        this.listener = listener;
        this.ct = ct;
        this.identify = identify;
        this.selfID = selfID;
        this.loadString = loadString;
    }

    public void setJSONData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    @Override
    protected void onPreExecute() {
    	if (!loadString.isEmpty()){
	        progressDialog = new ProgressDialog(ct);
	        progressDialog.setMessage(loadString);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
    	}
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... arg0) {

        MessageDbHandler db = new MessageDbHandler(selfID);

        switch (identify) {
        case LOAD_CHANNELS:
            result = db.loadChannels(ct);
            break;
        case LOAD_CONTACTS:
        	result = db.loadContacts(ct);
            break;
        case LOAD_CHANNEL_RESULT:
        	if (jsonData == null) return null;
        	if (jsonData.containsKey("cr")) {
        		JSONArray crs = (JSONArray) jsonData.get("cr"); 
        		for (int i=0; i < crs.size(); i++){
        			JSONObject cr = (JSONObject) crs.get(i);
        			int id = Integer.parseInt(cr.get("channel").toString());
        			String topic = cr.get("topic").toString();
        			String code = cr.get("code").toString();
        			db.insertCRChannel(ct, id, topic, code);
        		}
        	}
        	if (jsonData.containsKey("pr")) {
        		JSONArray prs = (JSONArray) jsonData.get("pr"); 
        		for (int i=0; i < prs.size(); i++){
        			JSONObject pr = (JSONObject) prs.get(i);
        			JSONObject receiver = (JSONObject) pr.get("receiver");
        			try {
            			int channelID = Integer.parseInt(pr.get("channel").toString());
            			int receiverID = Integer.parseInt(receiver.get("id").toString());
        			
        				MessageSenderObject user = new MessageSenderObject();
        				user.id = receiverID;
        				user.topic = receiver.get("nickname").toString();
        				if (receiver.get("profile_img").toString().length() > 0){
                			JSONObject image = (JSONObject) receiver.get("profile_img");
                			
                			user.image = image.get("cat").toString() + "/" + image.get("image_key").toString();
        				}
        				
            			db.insertPRChannel(ct, receiverID, channelID);
            			db.insertMessageUser(ct, user);
            			db.insertContact(ct, user.id);
        			} catch (Exception e){
        				System.out.println(e.toString());
        			}
        		}
        	}
        	
            break;
        default:
            break;
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
    	if (!loadString.isEmpty()){
    		progressDialog.cancel();
    	}
    	
        listener.onDBRequestTaskCompleted(identify, this.result);
        super.onPostExecute(result);
    }
}
