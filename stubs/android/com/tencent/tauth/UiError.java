// Stand-in for the QQ SDK's com.tencent.tauth.UiError (SDK not served here): why a QQ request
// failed.
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
