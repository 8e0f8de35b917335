// Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushRegisterResult (SDK not served
// here): the result of a registration, handed to XGPushBaseReceiver.onRegisterResult.
// The built code reads none of its members; the stand-in never sends one.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
