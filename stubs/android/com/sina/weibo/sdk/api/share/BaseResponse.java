// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.BaseResponse (SDK not served here):
// the result of a share request. errCode: ERR_OK 0, ERR_CANCEL 1, ERR_FAIL 2 (what
// SocialShareHelper.handleSinaShareResponse tells apart); errMsg says why it failed.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    public int errCode;
    public String errMsg;

    public BaseResponse(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
}
