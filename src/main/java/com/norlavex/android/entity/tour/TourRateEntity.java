/*
 * Holds one currency rate, filled either from JSON by decode or through its setters. Each getter
 * and setter reads or writes one of the three private fields directly.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;

public class TourRateEntity implements Serializable{
	private String currency = "";
	private double rate = -1;
	private String update_dt = "";
	
	// ------------------------------------------------------------
	// Standards
	// ------------------------------------------------------------
	public void decode(JSimpleJSONObject obj){
		// The currency field is filled from the JSON code key, not from a key named currency.
		this.currency = obj.getString("code", "");
		// The float from getFloat is widened to double, and -1 remains when the rate key is
		// missing.
		this.rate = obj.getFloat("rate", -1);
		this.update_dt = obj.getString("update_dt", "");
	}

	public void setCurrency(String currency)	{	this.currency = currency;	}
	public String getCurrency()					{	return this.currency;		}

	public void setUpdateDate(String update)	{	this.update_dt = update;	}
	public String getUpdateDate()				{	return this.update_dt;		}

	public void setRate(double rate)			{	this.rate = rate;			}
	public double getRate()						{	return this.rate;			}
}
