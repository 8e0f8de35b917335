// Stand-in for the XG push SDK's com.tencent.android.tpush.XGPushTextMessage (SDK not served
// here): a pushed text message, a title and a content.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String title;
    private final String content;

    public XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
