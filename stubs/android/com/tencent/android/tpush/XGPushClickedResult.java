// Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushClickedResult (SDK not served
// here): a click on a push notification, handed to XGPushBaseReceiver.onNotifactionClickedResult.
// The built code reads none of its members; the stand-in never sends one.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
