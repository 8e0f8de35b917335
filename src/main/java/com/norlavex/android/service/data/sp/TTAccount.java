/*
 * Keeps the signed-in user's account fields in memory and mirrors each one to preferences through
 * TTSP. The constructor fills the fields from storage, so a new instance reflects whatever the
 * last setters wrote. Each setter updates the field and the stored key together, so the two stay
 * equal. getInstance hands out one shared instance, and cleanToLogout resets the account through
 * the same setters, so storage is cleared as well.
 */
package com.norlavex.android.service.data.sp;

import android.content.Context;
import android.util.Pair;

public class TTAccount
{
    /**
     * Created lazily by getInstance; once set, it is reused for the life of the process.
     */
    private static TTAccount instance = null;
    private Context ct;
    private TTSP sp;
    private int id;
    private String username;
    private String password;
    private String nickname;
    private String mobile;
    private String email;
    private String gender;
    private String avatar;
    private String token;
    private String tokenXG;

    public TTAccount(Context ct){
        this.id = -1;
        this.username = "";
        this.password = "";
        this.nickname = "";
        this.mobile = "";
        this.email = "";
        this.gender = "";
        this.avatar = "";
        this.token = "";
        this.tokenXG = "";
        this.ct = ct;
        this.sp = new TTSP(ct);

        // Runs after sp is created because it reads through it; keys never stored fall back to -1
        // or the empty string, the same values set above.
        this.initiateFromSP();
    }

    public static TTAccount getInstance(Context ct)
    {
        // Only the Context of the first call is used; later calls return the existing instance and
        // ignore their argument.
        if(instance == null){
            instance = new TTAccount(ct);
        }
        return instance;
    }

    private void initiateFromSP(){
        this.id = sp.getInt(TTSP.TT_USER_ID, -1);
        this.username = sp.getStr(TTSP.TT_USER_NAME, "");
        this.password = sp.getStr(TTSP.TT_PASSWORD, "");
        this.nickname = sp.getStr(TTSP.TT_NICKNAME, "");
        this.mobile = sp.getStr(TTSP.TT_MOBILE, "");
        this.email = sp.getStr(TTSP.TT_EMAIL, "");
        this.gender = sp.getStr(TTSP.TT_GENDER, "");
        this.avatar = sp.getStr(TTSP.TT_AVATAR, "");
        this.token = sp.getStr(TTSP.TT_TOKEN, "");
        this.tokenXG = sp.getStr(TTSP.TT_TOKEN_XG, "");
    }

    /**
     * Clears id (to -1), token, nickname, gender, avatar, username, password, mobile and email,
     * both in memory and in preferences; tokenXG is not touched.
     */
    public void cleanToLogout(){
        this.setID(-1);
        this.setToken("");
        this.setNickname("");
        this.setGender("");
        this.setAvatar("");
        this.setAuthInfo(new Pair<String, String>("", ""));
        this.setContactInfo(new Pair<String, String>("", ""));
    }

    public int getID() {return this.id;}

    public void setID(int id){
        this.id = id;
        this.sp.setInt(TTSP.TT_USER_ID, id);
    }

    public String getNickname() {return this.nickname;}

    public void setNickname(String name){
        this.nickname = name;
        this.sp.setStr(TTSP.TT_NICKNAME, name);
    }

    public String getAvatar() {return this.avatar;}

    public void setAvatar(String url){
        this.avatar = url;
        this.sp.setStr(TTSP.TT_AVATAR, url);
    }

    public String getGender() {return this.gender;}

    public void setGender(String gender){
        this.gender = gender;
        this.sp.setStr(TTSP.TT_GENDER, gender);
    }

    /**
     * Builds a new Pair on each call, with mobile as first and email as second.
     */
    public Pair<String, String> getContactInfo(){
        return new Pair<String, String>(this.mobile, this.email);
    }

    /**
     * first is stored as mobile and second as email; a null pair throws NullPointerException
     * before anything is stored.
     */
    public void setContactInfo(Pair<String, String> contact){
        this.mobile = contact.first;
        this.email = contact.second;
        this.sp.setStr(TTSP.TT_MOBILE, mobile);
        this.sp.setStr(TTSP.TT_EMAIL, email);
    }

    public Pair<String, String> getAuthInfo()
    {
        return new Pair<String, String>(this.username, this.password);
    }

    public void setAuthInfo(Pair<String, String> auth){
        this.username = auth.first;
        this.password = auth.second;
        this.sp.setStr(TTSP.TT_USER_NAME, username);
        this.sp.setStr(TTSP.TT_PASSWORD, password);
    }

    public String getToken() {return this.token;}

    public void setToken(String token) {
        this.token = token;
        this.sp.setStr(TTSP.TT_TOKEN, token);
    }

    public String getTokenXG() {return this.tokenXG;}

    public void setTokenXG(String token) {
        this.tokenXG = token;
        this.sp.setStr(TTSP.TT_TOKEN_XG, token);
    }
}
