// Stand-in for the XG push SDK's com.tencent.android.tpush.XGIOperateCallback (SDK not served
// here): the answer to an XGPushManager operation.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /** data is the device token for a registration; flag is the operation's code (0). */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
