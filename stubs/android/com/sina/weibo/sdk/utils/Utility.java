// Stand-in for the Weibo SDK's com.sina.weibo.sdk.utils.Utility (SDK not served here): the one
// helper the share code uses, a fresh unique id for each shared object.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
