// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (SDK not served here). No QQ client is
// reached: shareToQQ checks the share Bundle (it must hold "title" and "targetUrl") and answers
// the listener on the main thread, onComplete with a JSON object {"ret":0} when accepted, onError
// with the reason when not.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        final String error;
        if (appId == null || appId.length() == 0)
            error = "no app id";
        else if (params == null || isEmpty(params.getString("title")))
            error = "no title";
        else if (isEmpty(params.getString("targetUrl")))
            error = "no target URL";
        else
            error = null;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(new UiError(error));
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                } catch (JSONException ignored) {
                    // cannot happen for a plain int
                }
                listener.onComplete(response);
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
