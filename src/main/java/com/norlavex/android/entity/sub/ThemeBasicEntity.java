/*
 * Holds a theme's id, its topic in three locales and a banner reference. decode maps the JSON
 * topic_ keys onto the name_ fields and takes the banner key from a nested image object.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class ThemeBasicEntity implements Serializable{
	public int id = -1;
	public String name_zh_TW = "";
	public String name_zh_CN = "";
	public String name_en_US = "";
	/**
	 * decode never reads banner_cat, so it stays "theme" unless it is assigned directly.
	 */
	public String banner_cat = "theme";
	public String banner_key = "";
	

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		this.name_zh_TW = obj.getString("topic_zh_TW", "");
		this.name_zh_CN = obj.getString("topic_zh_CN", "");
		this.name_en_US = obj.getString("topic_en_US", "");
		
		JSimpleJSONObject imgObj = obj.getJSONObject("banner_img");
		// Without a banner_img object, banner_key keeps its prior value, which is empty on a new
		// instance.
		if(imgObj != null){
			this.banner_key = imgObj.getString("thumbnail", "");
		}
	}
}
