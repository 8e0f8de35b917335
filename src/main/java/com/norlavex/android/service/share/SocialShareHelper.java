/*
 * Builds the share payload for an invite code or a tour product, returned as an untyped Object
 * that the matching SocialShareManager method casts back: a WXMediaMessage for WECHAT and CIRCLE,
 * a WeiboMessage for SINA, a Bundle for QQ. Failures show a reject toast and return null.
 * handleSinaShareResponse turns a Weibo result code into a toast.
 */
package com.norlavex.android.service.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannorix.alib.ui.customize.JToast;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourBasicEntity;

public class SocialShareHelper {

	public static Object forShareInviteCode(Context ct, String code,
			SocialShareManager.MEDIA type) {
		try {
			// Title, description and link all come from string resources, with code wrapped by the
			// common_bracket format.
			String title = ct.getString(R.string.social_share_app_name);
			String desc = ct.getString(R.string.social_share_invite_code)
					+ ct.getString(R.string.common_bracket, code) + " - "
					+ ct.getString(R.string.app_url);
			String url = ct.getString(R.string.app_url);
			Bitmap bmp = BitmapFactory.decodeResource(ct.getResources(),
					R.mipmap.app_share);
			Bitmap imageBmp = Bitmap.createScaledBitmap(bmp, 156, 156, true);
			// The full-size resource is recycled as soon as the thumbnail exists; only the
			// thumbnail is handed on.
			bmp.recycle();

			switch (type) {
			case WECHAT:
			case CIRCLE:
				return SocialShareManager.createWeChatWebPageObj(title, desc,
						url, imageBmp);
			case SINA:
				return SocialShareManager
						.createSinaWebPageObj(title, desc, url, imageBmp);
			case QQ:
				// The QQ payload carries no image; the app name fills its appName field.
				return SocialShareManager.createQQWebPageObj(title, desc, url,
						ct.getString(R.string.app_name));
			}
		} catch (Exception e) {
			JToast.customize(ct, ct.getString(R.string.msg_share_reject),
					R.mipmap.icon_toast, JToast.DFT_SHORT);
			e.printStackTrace();
		}
		return null;
	}

	public static Object forShareProduct(Context ct, TourBasicEntity product,
			Bitmap image, SocialShareManager.MEDIA type) {
		try {
			// The product name fills the title format, and the description is wrapped in "**", so
			// a description "Lake walk" becomes the share prefix followed by "**Lake walk**".
			String title = ct.getString(R.string.social_share_product_title,
					product.name);
			String desc = ct.getString(R.string.social_share_product)
					+ "**" + product.description + "**";
			String url = ct.getString(R.string.app_url_product_preview)
					+ product.id;

			// A null image falls back to the default share artwork; the caller's bitmap is
			// recycled below, so the caller must not use it after this call.
			if (image == null)
				image = BitmapFactory.decodeResource(ct.getResources(),
						R.mipmap.app_share);
			Bitmap thumb = Bitmap.createScaledBitmap(image, 156, 156, true);
			image.recycle();

			switch (type) {
			case WECHAT:
			case CIRCLE:
				return SocialShareManager.createWeChatWebPageObj(title, desc,
						url, thumb);
			case SINA:
				return SocialShareManager.createSinaWebPageObj(title, desc, url,
						thumb);
			case QQ:
				return SocialShareManager.createQQWebPageObj(title, desc, url,
						ct.getString(R.string.app_name));
			}
		} catch (Exception e) {
			JToast.customize(ct, ct.getString(R.string.msg_share_reject),
					R.mipmap.icon_toast, JToast.DFT_SHORT);
			e.printStackTrace();
		}
		return null;
	}

	public static void handleSinaShareResponse(Context ct, BaseResponse resp) {
		if (resp != null) {
			// 0: success, 1: cancelled, 2: failed
			switch (resp.errCode) {
			case 0:
				JToast.customize(ct, ct.getString(R.string.msg_share_okay),
						R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			case 1:
				JToast.customize(ct, ct.getString(R.string.msg_share_cancel),
						R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			case 2:
				String msg = ct.getString(R.string.msg_share_reject) + " - "
						+ resp.errMsg;
				JToast.customize(ct, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
				break;
			}
		}
	}
}
