// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMultiMessage (SDK not served here): the
// share message of newer Weibo clients.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public WebpageObject mediaObject;
}
