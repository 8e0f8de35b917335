// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK (SDK not served here).
// No Weibo client is reached. The API it makes takes a share request and checks it (it must carry
// a web page with an action URL); the result goes, on the main thread, to the sending activity
// when it implements IWeiboHandler.Response: errCode 0 (ERR_OK) for an accepted request,
// 2 (ERR_FAIL) with errMsg otherwise. A request sent with an empty token is first "authorised":
// the WeiboAuthListener gets onComplete with a Bundle holding access_token, uid and expires_in.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboShareSDK {

    /** The API level the stand-in reports, that of a client taking multi-message requests. */
    static final int SUPPORTED_API = 10351;

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new StandInShareAPI(appKey);
    }

    private static class StandInShareAPI implements IWeiboShareAPI {

        private final String appKey;
        private boolean registered = false;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        StandInShareAPI(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            registered = appKey != null && appKey.length() > 0;
            return registered;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            // Always true here, whether or not a Weibo client is installed; the Weibo SDK answers
            // false when none is.
            return true;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            return SUPPORTED_API;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request) {
            return send(activity, request, false, null);
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo,
                                   String token, WeiboAuthListener authListener) {
            return send(activity, request, token == null || token.length() == 0, authListener);
        }

        private boolean send(final Activity activity, final BaseRequest request, boolean authorise,
                             final WeiboAuthListener authListener) {
            if (activity == null || request == null)
                return false;
            final String error = check(request);
            if (error == null && authorise && authListener != null) {
                final Bundle values = new Bundle();
                values.putString("access_token", Utility.generateGUID());
                values.putString("uid", "0");
                values.putString("expires_in", String.valueOf(30L * 24 * 3600));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        authListener.onComplete(values);
                    }
                });
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof IWeiboHandler.Response) {
                        BaseResponse response = error == null
                                ? new BaseResponse(BaseResponse.ERR_OK, null)
                                : new BaseResponse(BaseResponse.ERR_FAIL, error);
                        ((IWeiboHandler.Response) activity).onResponse(response);
                    }
                }
            });
            return error == null;
        }

        private String check(BaseRequest request) {
            if (!registered)
                return "app not registered";
            WebpageObject page = null;
            if (request instanceof SendMessageToWeiboRequest) {
                SendMessageToWeiboRequest r = (SendMessageToWeiboRequest) request;
                page = r.message == null ? null : r.message.mediaObject;
            } else if (request instanceof SendMultiMessageToWeiboRequest) {
                SendMultiMessageToWeiboRequest r = (SendMultiMessageToWeiboRequest) request;
                page = r.multiMessage == null ? null : r.multiMessage.mediaObject;
            }
            if (page == null)
                return "nothing to share";
            if (page.actionUrl == null || page.actionUrl.length() == 0)
                return "no web page address";
            return null;
        }
    }
}
