/*
 * Builds a full tour view from a JSON object. Scalar values and the agent come from the nested
 * base object, and the terms come from base.general_terms. The itinerary, price and image arrays
 * are read from the top level. Each list is cleared before it is refilled, so calling decode again
 * on the same instance replaces entries instead of adding to them. Thumbnail images are skipped,
 * so images ends up holding only the other images.
 */
package com.norlavex.android.entity.tour;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TourDetailsEntity implements Serializable{
	public int id = -1;
	public int numDays = -1;
	public String type = "";
	public String code = "";
	public String name = "";
	public String keyword = "";
	public String descShort = "";
	public String descLong = "";
	public TourAgentEntity agent = new TourAgentEntity();

	public List<TourTermsEntity> terms = new ArrayList<TourTermsEntity>();
	public List<TourImageEntity> images = new ArrayList<TourImageEntity>();
	public List<TourPriceEntity> prices = new ArrayList<TourPriceEntity>();
	public List<TourItineraryEntity> itineraries = new ArrayList<TourItineraryEntity>();

	// ==============================
	// Standards
	// ==============================
	public void decode(JSimpleJSONObject obj){
		this.id = obj.getInteger("id", -1);
		// Most values live under base, but the id is read from the top level of obj.
		JSimpleJSONObject base = obj.getJSONObject("base");
		this.numDays = base.getInteger("num_days", -1);
		this.type = base.getString("type", "");
		this.code = base.getString("code", "");
		this.name = base.getString("name_zh_CN", "");
		this.keyword = base.getString("keywords", "");
		this.descShort = base.getString("description", "");
		this.descLong = base.getString("description_long", "");

		// The existing agent instance is decoded in place rather than replaced.
		this.agent.decode(base.getJSONObject("agent"));

		terms.clear();
		JSimpleJSONArray termsArray = base.getJSONArray("general_terms");
		for(int i=0; i<termsArray.getSize(); i++){
			// This local name shadows the terms field, which is why the add below goes through
			// this.terms.
			TourTermsEntity terms = new TourTermsEntity();;
			terms.decode(termsArray.getJSONObject(i));
			this.terms.add(terms);
		}

		itineraries.clear();
		JSimpleJSONArray itiArray = obj.getJSONArray("itinerary");
		for(int i=0; i<itiArray.getSize(); i++){
			TourItineraryEntity iti = new TourItineraryEntity();
			iti.decode(itiArray.getJSONObject(i));
			itineraries.add(iti);
		}

		prices.clear();
		JSimpleJSONArray priceArray = obj.getJSONArray("price");
		for(int i=0; i<priceArray.getSize(); i++){
			TourPriceEntity price = new TourPriceEntity();
			price.decode(priceArray.getJSONObject(i));
			prices.add(price);
		}

		images.clear();
		JSimpleJSONObject imageObj = obj.getJSONObject("image");
		// An image object without cat uses the fallback "product" for every image in it.
		String cat = imageObj.getString("cat", "product");
		JSimpleJSONArray imageArray = imageObj.getJSONArray("all");
		for(int i=0; i<imageArray.getSize(); i++){
			TourImageEntity image = new TourImageEntity();
			image.decode(cat, imageArray.getJSONObject(i));
			// Entries whose is_thumbnail is above zero are dropped: a value of 1 is skipped, while
			// 0 or a missing flag keeps the image.
			if(!image.thumb)	images.add(image);
		}
	}
}
