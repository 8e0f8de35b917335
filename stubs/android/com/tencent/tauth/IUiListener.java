// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (SDK not served here): the answer to a
// QQ request such as a share.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
