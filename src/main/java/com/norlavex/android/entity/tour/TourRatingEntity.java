/*
 * Holds one tour rating decoded from JSON: its date, its score, the rater's name and profile
 * image, ordered comments, and attached image keys under one category. The getters turn these
 * stored parts into display values. Image paths join a category and a key with a slash. Comments
 * are picked by position, and the empty string is returned when the list is absent or too short.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TourRatingEntity implements Serializable{
	private int id = -1;
	private String date = "";
	/**
	 * The rater fields start null and stay null when evaluate_by is absent; getRaterName then
	 * returns null, and getRaterImage gives "null/null" through string concatenation.
	 */
	private String raterName;
	private String raterImageCat;
	private String raterImageKey;
	private float score = -1;
	private List<String> comments;
	private String imageCat = "";
	private List<String> imageKeys;
	
	// ------------------------------------------------------------
	// Standards
	// ------------------------------------------------------------
	public void decode(JSimpleJSONObject obj){
		id = obj.getInteger("id", -1);
		date = obj.getString("evaluate_dt", "");
		
		JSimpleJSONObject rater = obj.getJSONObject("evaluate_by");
		if(rater != null){
			// A rater without a nickname gets the fallback "N/A".
			this.raterName = rater.getString("nickname", "N/A");
			
			JSimpleJSONObject image = rater.getJSONObject("profile_img");
			if(image != null){
				this.raterImageCat = image.getString("cat", "");
				this.raterImageKey = image.getString("image_key", "");
			}
		}
		
		this.score = obj.getFloat("rating", -1);
		
		this.comments = obj.getJSONArray("comments").toStringArray();

		// When the rating has no image object, imageCat stays empty and imageKeys stays null.
		JSimpleJSONObject image = obj.getJSONObject("image");
		if(image != null){
			this.imageCat = image.getString("cat", "");
			this.imageKeys = image.getJSONArray("keys").toStringArray();
		}
	}
	
	public String getDate()				{	return this.date;		}
	public String getRaterName()		{	return this.raterName;	}
	public String getRaterImage(){
		return (raterImageCat + "/" + raterImageKey);
	}
	public float getScore()				{	return this.score;		}
	/**
	 * Comments are positional: index 0 is overall, 1 guider, 2 itinerary, 3 dinner and 4
	 * transport. A list of two comments therefore gives "" for itinerary and the later ones.
	 */
	public String getCommentOverall()	{
		return (this.comments == null || this.comments.size() < 1) ? "" : this.comments.get(0);
	}
	public String getCommentGuider()	{
		return (this.comments == null || this.comments.size() < 2) ? "" : this.comments.get(1);		
	}
	public String getCommentItinerary()	{
		return (this.comments == null || this.comments.size() < 3) ? "" : this.comments.get(2);		
	}
	public String getCommentDinner()	{
		return (this.comments == null || this.comments.size() < 4) ? "" : this.comments.get(3);		
	}
	public String getCommentTransport()	{
		return (this.comments == null || this.comments.size() < 5) ? "" : this.comments.get(4);		
	}

	public int getImageCount(){
		// no image keys when the rating came without an image object
		return this.imageKeys == null ? 0 : this.imageKeys.size();
	}
	/**
	 * Builds a new list on every call: cat "c" with keys [k1, k2] gives ["c/k1", "c/k2"], and with
	 * no keys the result is an empty list.
	 */
	public List<String> getImages(){
		List<String> result = new ArrayList<String>();
		if(this.imageKeys == null){
			return result;
		}
		for(int i=0; i<this.imageKeys.size(); i++){
			result.add(this.imageCat + "/" + this.imageKeys.get(i));
		}
		return result;
	}
}
