/*
 * Sets up process-wide services when the application starts. It picks the server SSL keystore for
 * the current MODE and registers with XG push, storing the device token in TTAccount on success.
 * It then starts KeepAliveService.
 */
package com.norlavex.android.module.main;

import android.content.Intent;
import android.util.Log;

import com.lannorix.alib.activity.JBaseApplication;
import com.norlavex.android.R;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.sync.KeepAliveService;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class TTApplication extends JBaseApplication {

    /**
     * using for debug mode elsewhere
     */
    public enum MODE {
        DEV, PRO
    }

    /**
     * The mode is fixed at PRO, so onCreate loads the production keystore unless this constant is
     * changed.
     */
    public static final MODE mode = MODE.PRO;

    public static final String TAG = TTApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // switch ssl certificate when development and product builds
        configSSLServerCert(mode.equals(MODE.DEV) ? R.raw.keystore_server_dev : R.raw.keystore_server_pro);

        // register XG
        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
                Log.d(TAG, "XGPush 注册成功，设备token为：" + o);
                TTAccount account = TTAccount.getInstance(TTApplication.this.getApplicationContext());
                // A null token is stored as an empty string, so readers of TTAccount get a string
                // rather than null.
                account.setTokenXG(o == null ? "" : o.toString());
            }

            @Override
            public void onFail(Object o, int i, String s) {
                Log.e(TAG, "XGPush 注册失败，错误码：" + i + ",错误信息：" + s);
            }
        });

        // KeepAlive Service
        Intent keepAliveIntent = new Intent(this, KeepAliveService.class);
        startService(keepAliveIntent);
    }

    public static MODE getMode() {
        return mode;
    }
}
