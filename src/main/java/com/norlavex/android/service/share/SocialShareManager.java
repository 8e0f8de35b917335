/*
 * Sends a prepared share payload to WeChat (chat or Timeline), Sina Weibo or QQ through each
 * platform's SDK. An instance holds only the Context used for app ids, string resources and
 * toasts. The static wrappers build the payloads that SocialShareHelper picks between, and each
 * share method casts its Object argument back to that type. Every share method catches and prints
 * any exception, including a wrong payload type, so a failed share returns silently unless a toast
 * is shown.
 */
package com.norlavex.android.service.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lannorix.alib.ui.customize.JToast;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.norlavex.android.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class SocialShareManager {

	/**
	 * The Weibo and QQ callbacks also capture this context and show toasts through it after the
	 * share call returns.
	 */
	private Context ct;

	public SocialShareManager(Context ct) {
		this.ct = ct;
	}

	// region 0 -- to WeChat Timeline [meta data <WXMediaMessage>]
	public void shareToCircle(Object msg) {
		// msg must be a WXMediaMessage, such as one from createWeChatWebPageObj; the WeChat API
		// object is created and registered with the app id on every call.
		try {
			WXMediaMessage meta = (WXMediaMessage) msg;

			String appid = ct.getString(R.string.app_social_wechat_appid);
			IWXAPI shareAgent = WXAPIFactory.createWXAPI(ct, appid, false);
			shareAgent.registerApp(appid);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = meta;
			// The Timeline scene posts to WeChat Moments; shareToWechat differs only in using the
			// session (chat) scene.
			req.scene = SendMessageToWX.Req.WXSceneTimeline;

			shareAgent.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// endregion

	// region 1 -- to WeChat Friend [meta data <WXMediaMessage>]
	public void shareToWechat(Object msg) {
		try {
			WXMediaMessage meta = (WXMediaMessage) msg;

			String appid = ct.getString(R.string.app_social_wechat_appid);
			IWXAPI shareAgent = WXAPIFactory.createWXAPI(ct, appid, false);
			shareAgent.registerApp(appid);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = meta;
			req.scene = SendMessageToWX.Req.WXSceneSession;

			shareAgent.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// endregion

	// region 2 -- to Sina Weibo [meta data <WeiboMessage>]
	public void shareToSina(Activity activity, Object msg) {
		try {
			// msg must be a WeiboMessage, such as one from createSinaWebPageObj; the Weibo SDK
			// sends from activity, while ct supplies the ids and toasts.
			WeiboMessage meta = (WeiboMessage) msg;

			String appid = ct.getString(R.string.app_social_sina_appid);
			String direct = ct.getString(R.string.app_social_sina_redirect);
			String range = ct.getString(R.string.app_social_sina_scope);

			IWeiboShareAPI shareAgent = WeiboShareSDK.createWeiboAPI(activity,
					appid);
			shareAgent.registerApp();
			// If no installed Weibo app supports the share API, only a toast is shown and nothing
			// is sent.
			if (!shareAgent.isWeiboAppSupportAPI()) {
				JToast.customize(ct, ct
						.getString(R.string.app_social_sina_invalid),
						R.mipmap.icon_toast, JToast.DFT_SHORT);
			} else {
				// Clients at or above this API level get a multi-message request that carries the
				// same media object plus auth data; older clients get the plain single-message
				// request.
				if (shareAgent.getWeiboAppSupportAPI() >= 10351) {
					WeiboMultiMessage multi = new WeiboMultiMessage();
					multi.mediaObject = meta.mediaObject;

					SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
					req.transaction = String.valueOf(System
							.currentTimeMillis());
					req.multiMessage = multi;

					AuthInfo auth = new AuthInfo(ct, appid, direct, range);
					Oauth2AccessToken token = SinaAccessTokenKeeper
							.readAccessToken(ct);
					// With no saved token, an empty string is passed instead of null.
					String tokenString = "";
					if (token != null) {
						tokenString = token.getToken();
					}

					shareAgent.sendRequest(activity, req, auth, tokenString,
							new WeiboAuthListener() {

								@Override
								public void onWeiboException(
										WeiboException e) {

								}

								@Override
								public void onComplete(Bundle bundle) {
									// A token returned by authorization is parsed from the bundle
									// and saved through SinaAccessTokenKeeper for later shares.
									Oauth2AccessToken newToken = Oauth2AccessToken
											.parseAccessToken(bundle);
									SinaAccessTokenKeeper.writeAccessToken(ct,
											newToken);
									JToast.customize(ct, "onAuthorizeComplete token = "
											+ newToken.getToken(),
											R.mipmap.icon_toast,
											JToast.DFT_SHORT);
								}

								@Override
								public void onCancel() {

								}
							});

				} else {
					SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
					req.transaction = String.valueOf(System
							.currentTimeMillis());
					req.message = meta;

					shareAgent.sendRequest(activity, req);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// endregion

	// region 3 -- to QQ Friend [meta data <Bundle>]
	public void shareToQQ(Activity activity, Object msg) {
		try {
			// msg must be the Bundle from createQQWebPageObj.
			Bundle bParams = (Bundle) msg;

			String appid = ct.getString(R.string.app_social_qq_appid);
			Tencent shareAgent = Tencent.createInstance(appid, ct);

			// The listener maps QQ's outcome onto the same three toasts used for Weibo results:
			// okay, cancel, or reject with the error message appended.
			IUiListener qqListener = new IUiListener() {

				@Override
				public void onError(UiError error) {
					String msg = ct.getString(R.string.msg_share_reject)
							+ " - " + error.errorMessage;
					JToast.customize(ct, msg, R.mipmap.icon_toast,
							JToast.DFT_SHORT);
				}

				@Override
				public void onComplete(Object response) {
					JToast.customize(ct, ct.getString(R.string.msg_share_okay),
							R.mipmap.icon_toast, JToast.DFT_SHORT);
				}

				@Override
				public void onCancel() {
					JToast.customize(ct, ct.getString(R.string.msg_share_cancel),
							R.mipmap.icon_toast, JToast.DFT_SHORT);
				}
			};
			shareAgent.shareToQQ(activity, bParams, qqListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// endregion

	// region ----- wrappers

	public static WXMediaMessage createWeChatWebPageObj(String title,
			String desc, String url, Bitmap thumb) {
		// The thumbnail bitmap is attached through setThumbImage, and url becomes the page link
		// opened from the share.
		WXWebpageObject pageObj = new WXWebpageObject();
		pageObj.webpageUrl = url;

		WXMediaMessage meta = new WXMediaMessage(pageObj);
		meta.title = title;
		meta.description = desc;
		meta.setThumbImage(thumb);

		return meta;
	}

	public static WeiboMessage createSinaWebPageObj(String title, String desc,
			String url, Bitmap thumb) {
		WebpageObject pageObj = new WebpageObject();
		// Each Weibo page object gets a fresh GUID identifier, and the description doubles as its
		// default text.
		pageObj.identify = Utility.generateGUID();
		pageObj.title = title;
		pageObj.description = desc;
		pageObj.setThumbImage(thumb);
		pageObj.actionUrl = url;
		pageObj.defaultText = desc;

		WeiboMessage meta = new WeiboMessage();
		meta.mediaObject = pageObj;

		return meta;
	}

	public static Bundle createQQWebPageObj(String title, String desc,
			String url, String from) {
		Bundle bParams = new Bundle();
		// Only title, summary, targetUrl and appName are filled alongside req_type; no image key
		// is set.
		bParams.putInt("req_type", 1);
		bParams.putString("title", title);
		bParams.putString("summary", desc);
		bParams.putString("targetUrl", url);
		bParams.putString("appName", from);

		return bParams;
	}

	// endregion

	public enum MEDIA {
		/**
		 * WECHAT and CIRCLE yield the same payload in SocialShareHelper and differ only in which
		 * share method is called with it.
		 */
		WECHAT, CIRCLE, SINA, QQ
	}

}
