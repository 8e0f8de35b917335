/*
 * Data holder for one tour image: strings start empty and thumb starts false.
 */
package com.norlavex.android.system.object;

public class TourImageObject {
	public String cat;
	public String key;
	public boolean thumb;
	
	public TourImageObject() {
		cat = "";
		key = "";
		thumb = false;
	}
}
