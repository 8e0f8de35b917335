/*
 * Wraps one SharedPreferences file named by TT_APP, opened in private mode (0), with typed getters
 * and setters keyed by the string constants below. Getters return the caller's default when a key
 * is absent. Each setter opens its own editor, puts one value and commits it with apply().
 */
package com.norlavex.android.service.data.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class TTSP {
    public static final String TT_APP = "tt_account";
    public static final String TT_APP_FIRST = "tt_app_first_use";

    /**
     * These keys are read and written by TTAccount; each maps one account field to a stored value.
     */
    public static final String TT_USER_ID = "tt_account_userid";
    public static final String TT_USER_NAME = "tt_account_username";
    public static final String TT_PASSWORD = "tt_account_password";
    public static final String TT_NICKNAME = "tt_account_nickname";
    public static final String TT_MOBILE = "tt_account_mobile";
    public static final String TT_EMAIL = "tt_account_email";
    public static final String TT_GENDER = "tt_account_gender";
    public static final String TT_AVATAR = "tt_account_image";
    public static final String TT_TOKEN = "tt_account_token";
    public static final String TT_TOKEN_XG = "tt_account_xgtoken";

    public static final String TT_SEARCH_HISTORY = "tt_account_search_history";

    public static final String TT_RECOMMENDATION = "tt_account_recommendation";
    public static final String TT_CHANNEL_ACTIVE = "tt_account_channel_active";
    public static final String TT_MONTH_BANNER = "tt_account_recommendation_month_banner";
    public static final String TT_MONTH_PRODUCTS = "tt_account_recommendation_month_products";

    public static final String TT_HOMEPAGE_COLOR_BG = "tt_homepage_color_bg";
    public static final String TT_HOMEPAGE_COLOR_TITLE = "tt_homepage_color_title";
    public static final String TT_HOMEPAGE_COLOR_PANEL = "tt_homepage_color_panel";
    public static final String TT_HOMEPAGE_COLOR_TEXT = "tt_homepage_color_text";

    private SharedPreferences sp;
    /**
     * Reassigned on every setter call, so it only holds the editor of the most recent write.
     */
    private SharedPreferences.Editor editor;

    public TTSP(Context ct){
        this.sp = ct.getSharedPreferences(TTSP.TT_APP, 0);
    }

    /**
     * As with SharedPreferences in general, reading a key stored with another type throws
     * ClassCastException instead of returning the default.
     */
    public int getInt(String key, int dft){
        return this.sp.getInt(key, dft);
    }
    public void setInt(String key, int value){
        editor = sp.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later getter sees the new value right away.
        editor.apply();
    }

    public boolean getBoolean(String key, boolean dft){
        return this.sp.getBoolean(key, dft);
    }
    public void setBoolean(String key, boolean value){
        editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public String getStr(String key, String dft){
        return this.sp.getString(key, dft);
    }
    public void setStr(String key, String value){
        editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
