// Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushManager (SDK not served here).
// No push service is reached: registration answers at once with this install's device token, a
// random UUID made on first use and kept in the SharedPreferences file "xg_push_standin".
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    private static final String PREFS = "xg_push_standin";
    private static final String KEY_TOKEN = "device_token";

    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (context == null) {
            if (callback != null)
                callback.onFail(null, -1, "context is null");
            return;
        }
        String token;
        try {
            token = deviceToken(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        } catch (RuntimeException e) {
            if (callback != null)
                callback.onFail(null, -1, String.valueOf(e.getMessage()));
            return;
        }
        // Runs on the caller's thread before registerPush returns; the XG SDK answers later,
        // asynchronously.
        if (callback != null)
            callback.onSuccess(token, 0);
    }

    private static synchronized String deviceToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
