/*
 * Stores one coupon decoded from a JSON object. decode copies five text fields, and the getters
 * return them unchanged, so the dates stay as the raw strings found in the JSON.
 */
package com.norlavex.android.entity.sub;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class CouponEntity implements Serializable{
	private String code = "";
	private String name = "";
	/**
	 * The date fields are never parsed; each decode call replaces them with the JSON value or with
	 * the empty-string fallback.
	 */
	private String expiry_dt = "";
	private String import_dt = "";
	private String redeem_dt = "";

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.code = obj.getString("code", "");
		this.name = obj.getString("name", "");
		this.expiry_dt = obj.getString("expiry_dt", "");
		this.import_dt = obj.getString("import_dt", "");
		this.redeem_dt = obj.getString("redeem_dt", "");
	}
	
	public String getCode(){
		return code;
	}
	
	public String getName(){
		return name;
	}

	public String getImportDate(){
		return import_dt;
	}

	public String getExpiryDate(){
		return expiry_dt;
	}

	public String getRedeemDate(){
		return redeem_dt;
	}
}
