// Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushBaseReceiver (SDK not served
// here): the app's push receiver extends it. With no push service, a text message arrives as a
// broadcast on this device:
//   action ACTION_PUSH_MESSAGE ("com.tencent.android.tpush.action.PUSH_MESSAGE"),
//   extras EXTRA_TITLE ("title") and EXTRA_CONTENT ("content"), both Strings;
// for example: adb shell am broadcast -a com.tencent.android.tpush.action.PUSH_MESSAGE
//   -n <app package>/<receiver class> --es title tt_tour --es content '{"tour_id":"1",...}'
// onReceive hands such a broadcast to onTextMessage. Other callbacks are never fired.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PUSH_MESSAGE.equals(intent.getAction()))
            return;
        XGPushTextMessage message = new XGPushTextMessage(
                intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT));
        onTextMessage(context, message);
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerResult);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult);
}
