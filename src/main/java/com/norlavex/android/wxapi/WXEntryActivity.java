/*
 * Receives the results WeChat sends back after a share: onCreate builds the API client with the
 * app id from resources, registers it and passes the launching intent to handleIntent, which calls
 * onReq or onResp on this activity. onResp shows a toast for the outcome and closes the activity.
 */
package com.norlavex.android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private String onShareID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String APP_ID = getString(R.string.app_social_wechat_appid);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.registerApp(APP_ID);
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Codes 0, -2 and -4 are the SDK's success, user cancel and auth denied; any other code
        // shows nothing but still finishes.
        switch (resp.errCode) {
            case 0:
                JToast.customize(this, getString(R.string.msg_share_okay), R.mipmap.icon_toast, JToast.DFT_SHORT);
                break;
            case -2:
                JToast.customize(this, getString(R.string.msg_share_cancel), R.mipmap.icon_toast, JToast.DFT_SHORT);
                break;
            case -4:
                JToast.customize(this, getString(R.string.msg_share_reject), R.mipmap.icon_toast, JToast.DFT_SHORT);
                break;
        }
        finish();
    }
}
