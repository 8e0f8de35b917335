/*
 * Sends a POST request and turns the JSON reply into listener callbacks keyed by the request
 * identifier. A reply whose msgCode is 0 counts as success, and its msgDesc value goes to the
 * listener. Any other code becomes a failure, as do a missing msgCode or a parse error, with -2
 * for bad replies and -1 for transport errors. Login replies also store the returned user info in
 * TTAccount before the listener is told. When a non-login request fails with code 12, a fresh
 * login is sent from the saved credentials, and its result reaches the same listener under
 * ID_LOGIN.
 */
package com.norlavex.android.service.network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.lannorix.alib.network.JHttpBaseRequest;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;

import java.util.HashMap;
import java.util.Map;

public class JHttpPostRequest extends JHttpBaseRequest {
    // 日志标签
    private static final String TAG = JHttpPostRequest.class.getSimpleName();

    // 监听器
    private Context ct;
    /**
     * Receives every outcome; the re-login request made by checkTokenExpire reuses this same
     * listener.
     */
    private JHttpRequestInterface listener;
    private String identifier;

    // 返回数据域
    private static final String RESPONSE_CODE = "msgCode";
    /**
     * Key whose value is passed on success, both to the listener and to handleReLogin.
     */
    private static final String RESPONSE_DATA = "msgDesc";

    /*************************************************************
     ** Constructor
     *************************************************************/
    public JHttpPostRequest(Context ct, JHttpRequestInterface listener, String identifier, String url, Map<String, String> postData, String pdString) {
        super(ct, identifier, url, R_POST, postData, pdString);

        // 初始化成员变量
        this.ct = ct;
        this.listener = listener;
        this.identifier = identifier;
    }

    /*************************************************************
     ** 处理Response
     ** 需要处理的一定都是JSON格式的数据
     *************************************************************/
    @Override
    public void processResponse(String response) {
        // An exception thrown inside the success callback is also caught below, so the listener
        // could then get a -2 failure after its success call.
        try {
            // 生成response的json对象
            JSimpleJSONObject jsonRet = new JSimpleJSONObject(response);

            // 判断msgCode是否在Response中
            if(!jsonRet.containsKey(RESPONSE_CODE)) {
                listener.onJHttpRequestFailed(identifier, -2);
            } else {
                // 获取msgCode
                int msgCode = jsonRet.getInteger(RESPONSE_CODE, -1);

                // 根据提醒代码给出提示
                switch (msgCode) {
                    case 0:
                        if(this.identifier.equals(HttpRequestHelper.ID_LOGIN)) {
                            // Runs before the listener is called, so the stored account already
                            // holds the new token when success is reported.
                            handleReLogin(jsonRet.getObject(RESPONSE_DATA));
                        }
                        // 通知监听器请求成功
                        listener.onJHttpRequestSuccess(this.identifier, jsonRet.getObject(RESPONSE_DATA));
                        break;
                    default:
                        // The ID_LOGIN check stops a failed re-login from starting another one.
                        // The failure is still reported after the re-login is sent, so the
                        // listener also sees code 12.
                        if(!this.identifier.equals(HttpRequestHelper.ID_LOGIN) && msgCode == 12) {
                            checkTokenExpire();
                        }
                        listener.onJHttpRequestFailed(this.identifier, msgCode);
                        break;
                }
            }
        } catch (Exception e) {
            // 返回信息格式错误，也有可能是response为空
            listener.onJHttpRequestFailed(identifier, -2);
            e.printStackTrace();
        }
    }

    /*************************************************************
     ** 处理ErrorResponse
     *************************************************************/
    @Override
    public void processErrorResponse(String errString) {
        // 请求错误以-1通知
        listener.onJHttpRequestFailed(identifier, -1);
        Log.e(TAG, errString);
    }

    /**************************************************************
     ** 处理重登录返回值
     **************************************************************/
    private void handleReLogin(Object jsonObj) {
        // 取得userInfo
        JSimpleJSONObject userInfo = new JSimpleJSONObject(jsonObj.toString());
        // When profile_img is absent, the avatar path stays empty. For example, cat avatars and
        // key abc give avatars/abc, while only cat set still gives avatars/.
        JSimpleJSONObject profileImg = userInfo.getJSONObject("profile_img");
        String imageFull = "";
        if (profileImg != null) {
            String imageCat = profileImg.getString("cat", "");
            String imageKey = profileImg.getString("image_key", "");
            if (imageCat.length() > 0 || imageKey.length() > 0) {
                imageFull = imageCat + "/" + imageKey;
            }
        }

        // 存储登录信息
        TTAccount account = TTAccount.getInstance(ct);
        // Missing fields are saved as -1 or empty text rather than skipped.
        account.setID(userInfo.getInteger("id", -1));
        account.setToken(userInfo.getString("token", ""));
        account.setAvatar(imageFull);
        account.setNickname(userInfo.getString("nickname", ""));
        account.setGender(userInfo.getString("gender", ""));
        account.setContactInfo(new Pair<String, String>(
                userInfo.getString("mobile", ""),
                userInfo.getString("email", "")
        ));
    }

    /**************************************************************
     ** Token失效时使用保存的账号信息重新登录
     **************************************************************/
    private void checkTokenExpire() {
        TTAccount account = TTAccount.getInstance(ct);
        HashMap<String, Object> postData = new HashMap<String, Object>();
        // The first value of getAuthInfo is sent as the user name and the second as the password.
        postData.put("username", account.getAuthInfo().first);
        postData.put("pwd", account.getAuthInfo().second);
        postData.put("device_type", "a");
        postData.put("device_token", account.getTokenXG());
        String url = HttpRequestHelper.genURL(ct, R.string.api_account_login);
        // auth is false because this login rests on the saved credentials rather than on the
        // expired token.
        Map<String, String> params = HttpRequestHelper.genParams(ct, postData, false);
        JHttpPostRequest request = new JHttpPostRequest(ct, listener, HttpRequestHelper.ID_LOGIN, url, params, "");
        request.execute(TTApplication.getInstance());
    }

}
