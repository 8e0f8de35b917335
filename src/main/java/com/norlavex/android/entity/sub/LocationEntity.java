/*
 * Holds one location record decoded from a JSON object. It has two integer links and several text
 * values, including names in three locales and a pinyin form, each read from a key of the same
 * name.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class LocationEntity implements Serializable{
	public int upper_id = -1;
	public int lower_id = -1;

	public String d1 = "";
	public String d2 = "";
	public String d3 = "";
	public String d4 = "";
	public String code = "";
	public String name_zh_TW = "";
	public String name_zh_CN = "";
	public String name_en_US = "";
	public String name_pinyin = "";
	public String update_dt = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		// Missing ids fall back to -1, the value the fields start with, so a result of -1 means
		// the key was absent or actually held -1.
		this.upper_id = obj.getInteger("upper_id", -1);
		this.lower_id = obj.getInteger("lower_id", -1);
		this.d1 = obj.getString("d1", "");
		this.d2 = obj.getString("d2", "");
		this.d3 = obj.getString("d3", "");
		this.d4 = obj.getString("d4", "");
		this.name_zh_TW = obj.getString("name_zh_TW", "");
		this.name_zh_CN = obj.getString("name_zh_CN", "");
		this.name_en_US = obj.getString("name_en_US", "");
		this.name_pinyin = obj.getString("name_pinyin", "");
		this.update_dt = obj.getString("update_dt", "");
	}
}
