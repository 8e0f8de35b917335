/*
 * Saves the Weibo user id, token string and expiry value under three keys in one private
 * preferences file and rebuilds a token object from them. A write puts all three values and
 * commits them together. A read always returns a new token and falls back to empty strings and 0
 * for missing keys.
 */
package com.norlavex.android.service.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in the app's SharedPreferences between shares.
 */
public class SinaAccessTokenKeeper {
	/**
	 * Name of the preferences file; MODE_PRIVATE keeps it to this app.
	 */
	private static final String PREFERENCES_NAME = "tt_weibo_token";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	/**
	 * Holds the value from getExpiresTime, stored as a long and restored unchanged by
	 * readAccessToken.
	 */
	private static final String KEY_EXPIRES_IN = "expires_in";

	/**
	 * A null token is not stored.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context also skips the write.
		if (context == null || token == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		// commit writes the values synchronously before returning.
		editor.commit();
	}

	/**
	 * Returns the stored token; with nothing stored its fields are empty.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		// Only a null context gives null; a missing saved token still gives a token object.
		if (context == null) {
			return null;
		}
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
		return token;
	}
}
