// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboHandler (SDK not served here).
// A screen that implements IWeiboHandler.Response gets the result of a share it sent.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResponse);
    }
}
