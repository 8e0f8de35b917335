// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken (SDK not served here): a
// Weibo access token, its user id and when it expires (milliseconds since the epoch).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

    private String token = "";
    private String uid = "";
    private long expiresTime = 0;

    public Oauth2AccessToken() {
    }

    /** Reads access_token, uid and expires_in (seconds from now) as an authorisation returns them. */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null)
            return null;
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.setToken(bundle.getString("access_token"));
        t.setUid(bundle.getString("uid"));
        String expiresIn = bundle.getString("expires_in");
        if (expiresIn != null && expiresIn.length() > 0) {
            try {
                t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
            } catch (NumberFormatException ignored) {
                // the expiry stays 0 (already expired)
            }
        }
        return t;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
