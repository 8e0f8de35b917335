/*
 * Builds what the app's network requests need: server roots chosen by build mode, resource and API
 * URLs, signed request parameters and readable error messages. The identifier constants name each
 * API call; requests carry them, and translateErrorCode lowercases them into string resource
 * names. genURL joins the HTTPS root with a path from a string resource, while image and sound
 * URLs use the HTTP root. genParams wraps the request data as JSON text, optionally adds the
 * account's id and token, and signs that text with an MD5 hash taken over the text plus a secret
 * string resource.
 */
package com.norlavex.android.service.network;

import android.content.Context;

import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.JHash;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class HttpRequestHelper {
    // TAG
    public static final String TAG = HttpRequestHelper.class.getSimpleName();

    // IDs for api
    public static final String ID_REGISTER = "API_register";
    /**
     * Each value also acts as a prefix for error string resources: ID_LOGIN with code 5 looks up
     * error_api_login_5.
     */
    public static final String ID_LOGIN = "API_login";
    public static final String ID_LOGOUT = "API_logout";
    public static final String ID_UPDATE_INFO = "API_update_info";
    public static final String ID_CHECK_CREDIT = "API_check_credit";
    public static final String ID_SMS_PASSWORD = "API_sms_password";
    public static final String ID_USER_SEARCH = "API_user_search";
    public static final String ID_UPLOAD_AVATAR = "API_upload_avatar";
    public static final String ID_VERSION_CHECK = "API_version_check";
    public static final String ID_VERSION_FORCE = "API_version_force";
    public static final String ID_FETCH_CHANNEL = "API_fetch_channel";
    public static final String ID_FETCH_SNAP = "API_fetch_snap";
    public static final String ID_FETCH_MSG = "API_fetch_msg";
    public static final String ID_SEND_MSG = "API_send_msg";
    public static final String ID_SEND_PIC = "API_send_pic";
    public static final String ID_AGENT_INFO = "API_agent_info";
    public static final String ID_AGENT_CONTACT = "API_agent_contact";
    public static final String ID_SMS_REGISTER = "API_sms_register";
    public static final String ID_SMS_SEND = "API_sms_send";
    public static final String ID_THEME_TOUR = "API_theme_tour";
    public static final String ID_TALKIE_FORM = "API_talkie_form";
    public static final String ID_TALKIE_SOUND = "API_talkie_sound";
    public static final String ID_CR_CREATE = "API_cr_create";
    public static final String ID_CR_JOIN = "API_cr_join";
    public static final String ID_PR_CREATE = "API_pr_create";
    public static final String ID_PR_TO_CR = "API_pr_to_cr";
    public static final String ID_FETCH_TOUR = "API_fetch_tour";
    public static final String ID_TOURIST_PIC = "API_tourist_pic";
    public static final String ID_TOUR_STAT = "API_tour_stat";
    public static final String ID_TOURIST_UPLOAD = "API_tourist_upload";
    public static final String ID_KEEPALIVE = "API_keepalive";
    public static final String ID_ORDER_LIST = "API_order_list";
    public static final String ID_ORDER_DETAILS = "API_order_details";
    public static final String ID_COUPON_LIST = "API_coupon_list";
    public static final String ID_COUPON_INFO = "API_coupon_info";
    public static final String ID_NOTIFY_PAYMENT = "API_notify_payment";
    public static final String ID_RATING_LIST = "API_rating_list";
    public static final String ID_RATING_PHOTO = "API_rating_photo";
    public static final String ID_RATING_TOUR = "API_rating_tour";
    public static final String ID_COUPON_CHECK = "API_coupon_check";
    public static final String ID_COUPON_BIND = "API_coupon_bind";
    public static final String ID_COUPON_IMPORT = "API_coupon_import";
    public static final String ID_RESPONSE_OKAY = "API_response_okay";
    public static final String ID_RESPONSE_LIST = "API_response_list";
    public static final String ID_REQUEST_LIST = "API_request_list";
    public static final String ID_SIGN_CONTRACT = "API_sign_contract";
    public static final String ID_INSURANCE_LIST = "API_insurance_list";
    public static final String ID_INSURANCE_PICK = "API_insurance_pick";

    /*************************************************************
     ** 获取HTTPS HOST
     *************************************************************/
    public static String getRootHttps(Context ct) {
        // Any mode other than MODE.PRO picks the dev resource, not only a dev mode.
        return  TTApplication.getMode().equals(TTApplication.MODE.PRO) ?
                ct.getString(R.string.sys_api_root_pro) :
                ct.getString(R.string.sys_api_root_dev);
    }

    /*************************************************************
     ** 获取HTTP HOST
     *************************************************************/
    public static String getRootHttp(Context ct) {
        return  TTApplication.getMode().equals(TTApplication.MODE.PRO) ?
                ct.getString(R.string.sys_api_root_http_pro) :
                ct.getString(R.string.sys_api_root_http_dev);
    }

    /*************************************************************
     ** 获取文件服务Root
     *************************************************************/
    public static String getRootFile(Context ct) {
        return  TTApplication.getMode().equals(TTApplication.MODE.PRO) ?
                ct.getString(R.string.sys_api_file_pro) :
                ct.getString(R.string.sys_api_file_dev);
    }

    /*************************************************************
     ** 生成没有压缩的图片下载地址
     *************************************************************/
    public static String genImageURL(Context ct, String pic) {
        // The pieces are joined as they are, with no separator added and pic not encoded.
        return getRootHttp(ct) + ct.getString(R.string.api_system_image_load) + pic;
    }

    /*************************************************************
     ** 生成声音地址
     *************************************************************/
    public static String genSoundURL(Context ct, String key) {
        return getRootHttp(ct) + ct.getString(R.string.api_system_sound_load) + key;
    }

    /*************************************************************
     ** 生成缩略图下载地址
     *************************************************************/
    public static String genImageThumbURL(Context ct, String pic) {
        // Same as genImageURL, with the thumbnail suffix appended after the picture key.
        return getRootHttp(ct) + ct.getString(R.string.api_system_image_load) + pic +
                ct.getString(R.string.api_system_image_thumb);
    }

    /*************************************************************
     ** 生成URL地址
     *************************************************************/
    public static String genURL(Context ct, int api) {
        // api is a string resource id, such as R.string.api_account_login, whose text is the path
        // after the HTTPS root.
        return getRootHttps(ct) + ct.getString(api);
    }

    /*************************************************************
     ** 生成取数请求需要的参数,需要验证时包含userID和Token
     *************************************************************/
    public static Map<String, String> genParams(Context ct, Map<String, Object> data, boolean auth) {
        // 参数空检查
        if(data == null) {
            // A null map is replaced so that the auth fields and JSON wrapping still work; a
            // non-null map is changed in place.
            data = new HashMap<String, Object>();
        }

        // 如果需要验证则插入userID和token
        if(auth) {
            TTAccount account = TTAccount.getInstance(ct);
            // These put calls overwrite any id or token keys the caller already set.
            data.put("id", account.getID());
            data.put("token", account.getToken());
        }

        // 生成JSON Data
        JSONObject inData = new JSONObject();
        // The signature and the data value both call toJSONString on this same unchanged object,
        // so the signed text is the sent text.
        inData.putAll(data);

        // 签名: 数据加密钥的MD5
        String hmac = JHash.genMd5Hash(inData.toJSONString() + ct.getString(R.string.sys_api_secret));

        // 伴随数据
        String channel = ct.getString(R.string.sys_api_channel);

        // 拼接参数
        Map<String, String> params = new HashMap<String, String>();
        // The result always holds exactly three keys: data, hmac and channel.
        params.put("data", inData.toJSONString());
        params.put("hmac", hmac);
        params.put("channel", channel);
        return params;
    }

    /*************************************************************
     ** 转换错误代码
     *************************************************************/
    public static String translateErrorCode(Context ct, String identifier, int errCode) {
        // Stays empty for negative codes and for codes that have no matching resource.
        String errMsg = "";

        // 负数代码表示通用的错误类型
        if(errCode < 0) {
            errCode = Math.abs(errCode); // 取绝对值对应通用错误资源
            // For example, -2 becomes error_api_common_2. The message is shown as a short toast
            // here, not returned.
            String res_id = "error_api_common_" + errCode;
            int strId = ct.getResources().getIdentifier(res_id, "string", ct.getPackageName());
            // getIdentifier returns 0 when no resource has that name, so unknown codes produce no
            // output.
            if(strId != 0) {
                JToast.customize(
                        ct,
                        ct.getString(strId),
                        R.mipmap.icon_toast,
                        JToast.DFT_SHORT
                );
            }
        } else {
            // Zero and positive codes use the API-specific name; for example, API_login with 12
            // becomes error_api_login_12. identifier must be non-null on this path.
            String res_id = "error_" + identifier.toLowerCase() + "_" + errCode;
            int strId = ct.getResources().getIdentifier(res_id, "string", ct.getPackageName());
            if(strId != 0) {
                errMsg = ct.getString(strId);
            }
        }
        return errMsg;
    }


}
