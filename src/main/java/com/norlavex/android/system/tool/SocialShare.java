/*
 * Shares a fixed invite or product message to QQ, WeChat, WeChat Moments or Sina Weibo through
 * ShareSDK. The two static entry points build the title, links and message text from string
 * resources. Each creates a short-lived instance holding the Context and uses the target code to
 * pick one platform method. Each platform method initializes the SDK, fills a ShareParams with
 * only the fields that platform receives, registers the instance as the action listener and starts
 * the share. Results return through the listener callbacks, where only errors produce output.
 */
package com.norlavex.android.system.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.norlavex.android.R;

import java.util.HashMap;

public class SocialShare implements Handler.Callback, PlatformActionListener {
	private Context ct;
	
	/**
	 * Target codes accepted by the static share methods. Any other value makes them do nothing.
	 */
	public static final int SHARE_WECHAT = 1001;
	public static final int SHARE_CIRCLE = 1002;
	public static final int SHARE_QQ = 1003;
	public static final int SHARE_SINA = 1004;
	
	public SocialShare(Context context) {
		this.ct = context;
	}
	
	public static void shareInviteCode(Context ct, String code, int target) {
		String title = ct.getString(R.string.social_share_app_name);
		String titelUrl = "http://www.shareapp.example";
		// The message is the invite label, then the code wrapped in the bracket resources, then "
		// - " and the app URL resource.
		String text = ct.getString(R.string.social_share_invite_code) + ct.getString(R.string.app_bracket_pre) + code + ct.getString(R.string.app_bracket_post) + " - " + ct.getString(R.string.app_url);
		String imageUrl = "http://api.shareapp.example/assets/images/gimg/icon_256x256.png";
		String url = "http://www.shareapp.example";
		
		
		SocialShare ss = new SocialShare(ct);
		// Each target gets different arguments. Only QQ uses titelUrl, Moments and QQ add the
		// image, and Sina receives only text and image.
		switch (target) {
		case SHARE_WECHAT:
			ss.shareToWechat(title, text, url);
			break;
		case SHARE_CIRCLE:
			ss.shareToWechatMomentos(title, text, url, imageUrl);
			break;
		case SHARE_QQ:
			ss.shareToQQ(title, titelUrl, text, imageUrl);
			break;
		case SHARE_SINA:
			ss.shareToSina(text, imageUrl);
			break;
		}
	}
	
	public static void shareProduct(Context ct, String product, int target) {
		String title = ct.getString(R.string.social_share_app_name);
		String titelUrl = "http://www.shareapp.example";
		// Same layout as the invite text, but the product name follows the app name and the
		// product label follows the closing bracket.
		String text = ct.getString(R.string.social_share_app_name) + ct.getString(R.string.app_bracket_pre) + product + ct.getString(R.string.app_bracket_post) + ct.getString(R.string.social_share_product) + " - " + ct.getString(R.string.app_url);
		String imageUrl = "http://api.shareapp.example/assets/images/gimg/icon_256x256.png";
		String url = "http://www.shareapp.example";
		
		
		SocialShare ss = new SocialShare(ct);
		switch (target) {
		case SHARE_WECHAT:
			ss.shareToWechat(title, text, url);
			break;
		case SHARE_CIRCLE:
			ss.shareToWechatMomentos(title, text, url, imageUrl);
			break;
		case SHARE_QQ:
			ss.shareToQQ(title, titelUrl, text, imageUrl);
			break;
		case SHARE_SINA:
			ss.shareToSina(text, imageUrl);
			break;
		}
	}
	
	public void shareToQQ(String title, String titelUrl, String text, String imageUrl) {
		// The SDK is initialized on every call before getPlatform, so each method works without
		// any prior setup.
		ShareSDK.initSDK(ct);
		Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setTitleUrl(titelUrl);
        sp.setText(text);
        sp.setImageUrl(imageUrl);
 
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(this); 
        qq.share(sp);
	}
	
	public void shareToWechat(String title, String text, String url) {
		ShareSDK.initSDK(ct);
		Platform.ShareParams sp = new Platform.ShareParams();
	    // The webpage share type makes WeChat send url as a link carrying this title and text.
	    sp.setShareType(Platform.SHARE_WEBPAGE);
	    sp.setTitle(title);
	    sp.setText(text);
	    sp.setUrl(url);
	 
	    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
	    wechat.setPlatformActionListener(this);
	    wechat.share(sp);
	}
	
	public void shareToWechatMomentos(String title, String text, String url, String imageUrl) {
		ShareSDK.initSDK(ct);
		Platform.ShareParams sp = new Platform.ShareParams();
	    sp.setShareType(Platform.SHARE_WEBPAGE);
	    sp.setTitle(title);
	    sp.setText(text);
	    sp.setUrl(url);
	    sp.setImageUrl(imageUrl);
	    
	    Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
	    wechatMoments.setPlatformActionListener(this);
	    wechatMoments.share(sp);
	}
	
	public void shareToSina(String text, String imageUrl) {
		ShareSDK.initSDK(ct);
		Platform.ShareParams sp = new Platform.ShareParams();
	    sp.setText(text);
	    sp.setImageUrl(imageUrl);
	    
	    Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
	    sinaWeibo.setPlatformActionListener(this);
	    sinaWeibo.share(sp);
	}

	@Override
	public void onError(Platform palt, int action, Throwable t) {
		// Failures are only printed to the log; callers get no result back.
		t.printStackTrace();
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		
	}

	@Override
	public void onCancel(Platform plat, int action) {
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves the message for the next handler.
		return false;
	}
}
