/*
 * Runs one MessageDbHandler operation on a background thread, chosen by the identify code given at
 * construction, then reports to a DBRequestInterface listener in onPostExecute. LOAD_CHANNELS and
 * LOAD_CONTACTS read lists from the local user's database. LOAD_CHANNEL_RESULT writes channel,
 * profile and contact rows parsed from JSON, which must be supplied through setJSONData before
 * execute. A non-empty loadString shows a non-cancelable ProgressDialog from onPreExecute until
 * onPostExecute.
 */
package com.norlavex.android.service.data.sql;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;

import java.util.List;

public class MessageDbRequestTask extends AsyncTask<Object, Object, Object> {

    private DBRequestInterface listener;
    /**
     * List handed to the listener. It stays null for LOAD_CHANNEL_RESULT and unknown codes,
     * because doInBackground's own return value is always null.
     */
    private List<?> result;
    private Context ct;
    private int identify = 0;
    /**
     * Local user id read from TTAccount in the constructor; it selects which per-user database
     * file MessageDbHandler opens.
     */
    private int selfID = -1;
    private JSimpleJSONObject jsonData;
    private String loadString = "";
    private ProgressDialog progressDialog = null;

    final public static int LOAD_CHANNELS     = 2000;
    final public static int LOAD_CONTACTS     = 2001;
    final public static int LOAD_CHANNEL_RESULT = 2002;
    
    public MessageDbRequestTask(Context ct, DBRequestInterface listener, int identify, String loadString) {
        this.listener = listener;
        this.ct = ct;
        this.identify = identify;
        this.selfID = TTAccount.getInstance(ct).getID();
        this.loadString = loadString;
    }

    public void setJSONData(JSimpleJSONObject jsonData) {
        this.jsonData = jsonData;
    }

    @Override
    protected void onPreExecute() {
    	// An empty loadString runs the task with no dialog, and onPostExecute makes the same check
    	// before cancelling it.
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
        	// Without JSON, the task ends early; onPostExecute still runs and reports a null
        	// result.
        	if (jsonData == null) return null;
        	if (jsonData.containsKey("cr")) {
        		JSimpleJSONArray crs = jsonData.getJSONArray("cr");
        		for (int i=0; i < crs.getSize(); i++){
        			JSimpleJSONObject cr = crs.getJSONObject(i);
        			int id = cr.getInteger("channel", -1);
        			String topic = cr.getString("topic", "");
        			String code = cr.getString("code", "");
        			db.insertCRChannel(ct, id, topic, code);
        		}
        	}
        	if (jsonData.containsKey("pr")) {
        		JSimpleJSONArray prs = jsonData.getJSONArray("pr");
        		for (int i=0; i < prs.getSize(); i++){
        			JSimpleJSONObject pr = prs.getJSONObject(i);
        			JSimpleJSONObject receiver = pr.getJSONObject("receiver");
        			try {
            			// channel and id are read as strings and parsed. A missing or non-numeric
            			// value throws, and the catch skips only that entry while the loop
            			// continues.
            			int channelID = Integer.parseInt(pr.getString("channel", ""));
            			int receiverID = Integer.parseInt(receiver.getString("id", ""));
        			
        				ChannelInfoEntity user = new ChannelInfoEntity();
        				user.id = receiverID;
        				user.topic = receiver.getString("nickname", "");
        				// profile_img is first read as a string, and only a non-empty value is
        				// then read as an object whose cat and image_key are joined with a slash,
        				// for example "a" and "b" give "a/b".
        				if (receiver.getString("profile_img", "").length() > 0){
                			JSimpleJSONObject image = receiver.getJSONObject("profile_img");
                			
                			user.image = image.getString("cat", "") + "/" + image.getString("image_key", "");
        				}
        				
            			// The channel link, receiver profile and contact row are written
            			// separately, and each insert catches its own failure, so one can fail
            			// while the others are kept.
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
