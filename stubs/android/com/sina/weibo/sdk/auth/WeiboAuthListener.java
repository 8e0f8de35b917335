// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuthListener (SDK not served here): the
// answer to an authorisation; onComplete's Bundle holds access_token, uid and expires_in.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
