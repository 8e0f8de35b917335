/*
 * Runs a GET request with the given query data and hands the raw response text to the listener
 * under the request identifier, without parsing or checking it.
 */
package com.norlavex.android.service.network;

import android.content.Context;

import com.lannorix.alib.network.JHttpBaseRequest;
import com.lannorix.alib.network.JHttpRequestInterface;

import java.util.Map;

public class JHttpStaticRequest extends JHttpBaseRequest {
    // 日志标签
    private static final String TAG = JHttpStaticRequest.class.getSimpleName();

    // 接口
    private Context ct;
    private JHttpRequestInterface listener;
    private String identifier;

    /*************************************************************
     ** Constructor
     *************************************************************/
    public JHttpStaticRequest(Context ct, JHttpRequestInterface listener, String identifier, String url, Map<String, String> getData, String pdString) {
        super(ct, identifier, url, R_GET, getData, pdString);

        // 初始化成员变量
        this.ct = ct;
        this.listener = listener;
        this.identifier = identifier;
    }

    /*************************************************************
     ** 处理Response
     ** 原样返回给监听器
     *************************************************************/
    @Override
    public void processResponse(String response) {
        // Every reply delivered here counts as success whatever its content, because there is no
        // msgCode handling as in JHttpPostRequest.
        this.listener.onJHttpRequestSuccess(this.identifier, response);
    }
}
