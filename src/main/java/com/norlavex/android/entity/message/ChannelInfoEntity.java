/*
 * Holds a conversation party's id, display name and image path, decoded from a profile JSON;
 * decodePR does not set type, code or unread.
 */
package com.norlavex.android.entity.message;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class ChannelInfoEntity implements Serializable {
	public int id = -1;
	public String type = "";
	public String code = "";
	public String topic = "";
	public String image = "";
	public boolean unread = false;
	
	public void decodePR(JSimpleJSONObject jobj) {
		this.id = jobj.getInteger("id", -1);
		this.topic = jobj.getString("nickname", "");
		
		JSimpleJSONObject imagejobj = jobj.getJSONObject("profile_img");
		
		String image_cat = imagejobj.getString("cat", "");
		String image_key = imagejobj.getString("image_key", "");
		// Both parts are required, e.g. cat "avatar" and key "k1" give "avatar/k1"; otherwise
		// image keeps its earlier value.
		if (image_cat.length() > 0 && image_key.length() > 0) {
			this.image = image_cat + "/" + image_key;
		}
	}
}
