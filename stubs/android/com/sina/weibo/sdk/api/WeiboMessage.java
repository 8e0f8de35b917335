// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMessage (SDK not served here): a
// single-object share message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

    public WebpageObject mediaObject;
}
