// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.BaseRequest (SDK not served here): what
// the share requests have in common.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

    public String transaction;
}
