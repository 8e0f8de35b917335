// Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushShowedResult (SDK not served
// here): a shown push notification, handed to XGPushBaseReceiver.onNotifactionShowedResult.
// The built code reads none of its members; the stand-in never sends one.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
