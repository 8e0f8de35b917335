/*
 * Runs a background loop that, while an account id and token are stored and a network is
 * connected, posts the highest known message id per channel to a keepalive endpoint and then
 * sleeps. The wait length lives in the shared period field. The loop shortens it when it cannot
 * send, the per-second check during the sleep shortens it in the foreground and lengthens it in
 * the background, and a failed request shortens it again. A successful reply updates the stored
 * token and records notifications for channels whose server id is above the local last id. When
 * any of those channels are unmuted, it posts a notification and broadcasts INCOME_MESSAGE.
 */
package com.norlavex.android.service.sync;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.service.notification.Notification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class KeepAliveService extends Service implements Runnable, JHttpRequestInterface {
    /**
     * Broadcast action sent here without extras, so MessageReceiver reports -1 for it;
     * TTPushReceiver sends the same action with a msg extra holding the message id.
     */
    public static final String INCOME_MESSAGE = "com.talkie.android.broadcast.action.INCOME_MESSAGE";

    /**
     * Both periods count seconds, because the sleep loop sleeps 1000 ms once per unit.
     */
    private static final int PERIOD_SHORT = 60;
    private static final int PERIOD_LONG = 300;

    private Thread mKeepAliveThread;

    /**
     * The sleep loop re-reads this every second, and three places write it: the main loop, the
     * sleep check and onJHttpRequestFailed.
     */
    private int period = PERIOD_LONG;

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command creates the thread, so repeated starts never run two loops;
        // onDestroy clears the field so a later start can create a new one.
        if (mKeepAliveThread == null) {
            mKeepAliveThread = new Thread(this);
            mKeepAliveThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // the loop again.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent){
        // Binding is not supported; every bind request gets null.
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        if (mKeepAliveThread != null) {
            // The interrupt makes the pending Thread.sleep throw InterruptedException, which ends
            // run.
            mKeepAliveThread.interrupt();
            mKeepAliveThread = null;
        }
        super.onDestroy();
    }

    public void run() {

        try {
            while (true) {

                System.out.println("----------Keep Alive Request-------------------");

                // The account is read again on each pass, so a login or logout between passes
                // takes effect on the next pass.
                TTAccount account = TTAccount.getInstance(getApplicationContext());
                int userid = account.getID();
                String token = account.getToken();

                //Keep alive request, if there is login information and network is available
                if (userid == -1 || token.length() == 0 || !isNetworkAvailable()) {
                    // With no login or no network, nothing is sent and the next check comes in 60
                    // seconds, unless the sleep check below lengthens it.
                    period = PERIOD_SHORT;
                }
                else {
                    sendKeepAlive();
                }

                //Sleep for a period time
                for (int i=0; i<period; i++) {
                    // The loop bound is read again on every step, so a switch takes effect
                    // mid-sleep. For example, at i = 70 a switch from 300 to 60 ends the wait at
                    // once, while a switch from 60 to 300 at i = 30 stretches the wait to 300
                    // seconds in all.
                    if (isAppIsInBackground(this) && period == PERIOD_SHORT) {
                        System.out.println("***APP GOES TO BACKGROUND");
                        period = PERIOD_LONG;
                    } else if (!isAppIsInBackground(this) && period == PERIOD_LONG) {
                        System.out.println("***APP GOES TO FOREGROUND");
                        period = PERIOD_SHORT;
                    }
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            // Reached when onDestroy interrupts the thread; leaving the while loop ends the
            // thread.
            e.printStackTrace();
        }
    }

    /**
     * Builds a list of the highest known message id per channel, merging the stored pairs with the
     * database's last ids, and posts it asynchronously; the reply arrives in onJHttpRequestSuccess
     * or onJHttpRequestFailed.
     */
    private void sendKeepAlive() {
        int selfID = TTAccount.getInstance(getApplicationContext()).getID();

        // Called only when a user is logged in.
        MessageDbHandler tdb = new MessageDbHandler(selfID);
        // The stored pairs are the base map, and the database's last ids are merged into it in
        // place.
        HashMap<Integer, Integer> channelMsgPairs = tdb.loadChannelMsgPair(this);

        //Keep the higher last message id per channel
        HashMap<Integer, Integer> tempPairs = tdb.getLastMsgIDs(this);

        Iterator it = tempPairs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            int channel = (int) pair.getKey();
            int last_msg_id = (int) pair.getValue();
            // For example, stored {5:10} and database {5:12, 7:3} give {5:12, 7:3}, while stored
            // {5:20} and database {5:12} keep 20.
            if (!channelMsgPairs.containsKey(channel) || channelMsgPairs.get(channel) < last_msg_id) {
                channelMsgPairs.put(channel, last_msg_id);
            }
        }

        // Each entry becomes one {channel, last_msg_id} object; an empty map sends an empty array.
        JSONArray channelMsg = new JSONArray();
        it = channelMsgPairs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            int channel = (int) pair.getKey();
            int last_msg_id = (int) pair.getValue();
            JSONObject temp = new JSONObject();
            temp.put("channel", channel);
            temp.put("last_msg_id", last_msg_id);
            channelMsg.add(temp);
        }

        //Send request
        String url = HttpRequestHelper.genURL(this, R.string.api_system_keepalive);
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("channel_msg", channelMsg);

        // The service is the callback target, and ID_KEEPALIVE lets both callbacks ignore replies
        // to other requests.
        JHttpPostRequest request = new JHttpPostRequest(this, this, HttpRequestHelper.ID_KEEPALIVE, url,
                HttpRequestHelper.genParams(this, postData, true), "");
        request.execute(TTApplication.getInstance());
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private boolean isAppIsInBackground(Context context) {
        // Starts as background and flips only when this package is found in the foreground.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above KitKat, each running process marked IMPORTANCE_FOREGROUND is checked for this
        // package; on KitKat and older, the top activity of the most recent task is compared.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }

    @Override
    public void onJHttpRequestSuccess(String identify, Object data) {
        //If request returns business information
        if (identify.equals(HttpRequestHelper.ID_KEEPALIVE)) {
            JSimpleJSONObject result = new JSimpleJSONObject(data.toString());
            TTAccount account = TTAccount.getInstance(getApplicationContext());
            // If the reply has no token, the current one is kept, so the setToken below writes
            // back the same value.
            String token = result.getString("token", account.getToken());

            //Update token
            int selfID = account.getID();
            account.setToken(token);

            if (result.containsKey("latest_msg")) {
                MessageDbHandler tdb = new MessageDbHandler(selfID);
                JSimpleJSONArray notis = result.getJSONArray("latest_msg");
                int notiValidCount = 0;
                for (int i=0; i < notis.getSize(); i++) {
                    JSimpleJSONObject noti = notis.getJSONObject(i);
                    int channel = noti.getInteger("channel", -1);
                    int msg_id = noti.getInteger("latest_msg_id", -1);
                    int msg_existed =  tdb.getLastMessageID(this, channel);
                    // A channel with no local messages (-1) is skipped. Otherwise only a higher
                    // server id counts: a local 40 against a server 42 records a notification, a
                    // server 40 does not.
                    if (msg_existed != -1 && msg_id > msg_existed) {
                        tdb.insertNotification(this, channel, msg_id);
                        // Muted channels still get their notification row but are left out of the
                        // count.
                        if (!tdb.checkChannelMute(this, channel)) {
                            notiValidCount++;
                        }
                    }
                }

                // The count of unmuted channels with newer messages becomes the notification
                // number, e.g. two such channels show 2.
                if (notiValidCount > 0) {
                    Notification.notifyNewMessage(getApplicationContext(), notiValidCount);
                    Intent intent = new Intent();
                    intent.setAction(INCOME_MESSAGE);
                    sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void onJHttpRequestFailed(String identify, int errCode) {
        if (identify.equals(HttpRequestHelper.ID_KEEPALIVE)) {
            // A failure shortens the wait to 60 seconds, though the sleep check raises it back to
            // 300 while the app is in the background.
            period = PERIOD_SHORT;
            Toast.makeText(getApplicationContext(), "Keepalive Failed!", Toast.LENGTH_SHORT).show();
        }
    }

}
