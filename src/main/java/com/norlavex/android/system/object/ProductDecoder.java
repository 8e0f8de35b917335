/*
 * Static decoders that turn product JSON into tour objects. decodeTourSnapshot reads the top-level
 * snapshot and passes its product value, as text, to decodeTourDetails. That method parses the
 * text again and fills the base fields, agent, terms, itinerary, prices and images through the
 * smaller decode methods. Each method starts from a fresh default object, sets a field only when
 * its key is present and non-null, and catches every exception. The result is therefore never
 * null, but it may be only partly filled.
 */
package com.norlavex.android.system.object;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ProductDecoder 
{
	
	/**
	 * Returns a snapshot whose fields keep their defaults when keys are absent; a non-numeric id
	 * aborts the remaining keys.
	 */
	public static TourSnapshotObject decodeTourSnapshot(JSONObject json)
	{
		TourSnapshotObject snapshot = new TourSnapshotObject();
		
		try
		{
			if (json.containsKey("id") && json.get("id") != null)
				snapshot.id = Integer.parseInt(json.get("id").toString());
			
			if (json.containsKey("expiry") && json.get("expiry") != null)
				snapshot.expire = json.get("expiry").toString();
			
			if (json.containsKey("remarks") && json.get("remarks") != null)
				snapshot.remarks = json.get("remarks").toString();
			
			if (json.containsKey("product") && json.get("product") != null)
				snapshot.tour = decodeTourDetails(json.get("product").toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return snapshot;
	}
	
	/**
	 * Parses a JSON text into a TourDetailsObject; text that does not parse leaves every field at
	 * its default.
	 */
	public static TourDetailsObject decodeTourDetails(String serial)
	{
		TourDetailsObject tour = new TourDetailsObject();
		
		try
		{
			// A new parser is made per call, so callers share no parser state.
			JSONParser parser = new JSONParser();
			JSONObject json = (JSONObject) parser.parse(serial);
			
			if (json.containsKey("id") && json.get("id") != null)
				tour.id = Integer.parseInt(json.get("id").toString());
			
			if (json.containsKey("base") && json.get("base") != null)
			{
				JSONObject temp = (JSONObject) json.get("base");
				
				if (temp.containsKey("num_days") && temp.get("num_days") != null)
					tour.numDays = Integer.parseInt(temp.get("num_days").toString());
				
				if (temp.containsKey("code") && temp.get("code") != null)
					tour.code = temp.get("code").toString();
				
				if (temp.containsKey("name_zh_CN") && temp.get("name_zh_CN") != null)
					tour.name = temp.get("name_zh_CN").toString();
				
				if (temp.containsKey("keywords") && temp.get("keywords") != null)
					tour.keyword = temp.get("keywords").toString();
				
				if (temp.containsKey("description") && temp.get("description") != null)
					tour.descShort = temp.get("description").toString();
				
				if (temp.containsKey("description_long") && temp.get("description_long") != null)
					tour.descLong = temp.get("description_long").toString();
				
				if (temp.containsKey("agent") && temp.get("agent") != null)
					tour.agent = decodeTourAgent((JSONObject) temp.get("agent"));
				
				// The terms list is built separately and assigned at the end, so tour.terms is
				// replaced only when general_terms exists and decodes fully.
				if (temp.containsKey("general_terms") && temp.get("general_terms") != null)
				{
					List<TourTermObject> terms = new ArrayList<TourTermObject>();
					JSONArray termsTemp = (JSONArray)temp.get("general_terms");
					for (int i=0; i<termsTemp.size(); i++) 
					{
						JSONObject termTemp = (JSONObject)termsTemp.get(i);
						TourTermObject term = decodeTourTerm(termTemp);
						terms.add(term);
					}
					tour.terms = terms;
				}
			}
			
			if (json.containsKey("itinerary") && json.get("itinerary") != null)
			{
				JSONArray temp = (JSONArray) json.get("itinerary");
				for (int i=0; i<temp.size(); i++)
				{
					// Itineraries are appended to the existing list in array order, with no
					// sorting by day.
					tour.itineraries.add(decodeTourItinerary((JSONObject) temp.get(i)));
				}
			}
			
			if (json.containsKey("price") && json.get("price") != null)
			{
				JSONArray temp = (JSONArray) json.get("price");
				for (int i=0; i<temp.size(); i++)
					tour.prices.add(decodeTourPrice((JSONObject) temp.get(i)));
			}
			
			// A value whose text is empty is skipped, so only a non-empty value reaches the cast
			// to JSONObject.
			if (json.containsKey("image") && json.get("image") != null && json.get("image").toString().length() > 0)
			{
				JSONObject temp = (JSONObject) json.get("image");
				
				// The category defaults to "product" and is passed to each image, so all images of
				// one tour share it.
				String cat = "product";
				if (temp.containsKey("cat") && temp.get("cat") != null)
					cat = temp.get("cat").toString();
				
				if (temp.containsKey("all") && temp.get("all") != null)
				{
					JSONArray all = (JSONArray) temp.get("all");
					for (int i=0; i<all.size(); i++)
						tour.images.add(decodeTourImage(cat, (JSONObject) all.get(i)));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return tour;
	}
	
	/**
	 * Fills an agent from id, code and the name_zh_CN key; update_dt is left empty here.
	 */
	public static TourAgentObject decodeTourAgent(JSONObject json)
	{
		TourAgentObject agent = new TourAgentObject();
		
		try
		{
			if (json.containsKey("id") && json.get("id") != null)
				agent.id = Integer.parseInt(json.get("id").toString());
			
			if (json.containsKey("code") && json.get("code") != null)
				agent.code = json.get("code").toString();
			
			if (json.containsKey("name_zh_CN") && json.get("name_zh_CN") != null)
				agent.name = json.get("name_zh_CN").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return agent;
	}
	
	/**
	 * Reads a day number and its details text; day stays at its default when absent.
	 */
	public static TourItineraryObject decodeTourItinerary(JSONObject json)
	{
		TourItineraryObject itinerary = new TourItineraryObject();
		
		try
		{
			if (json.containsKey("day")  && json.get("day") != null)
				itinerary.day = Integer.parseInt(json.get("day").toString());

			if (json.containsKey("details")  && json.get("details") != null)
				itinerary.details = json.get("details").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return itinerary;
	}
	
	/**
	 * Copies one price option; only opt is converted to an integer, and the people counts stay
	 * strings, so "2" remains "2".
	 */
	public static TourPriceObject decodeTourPrice(JSONObject json)
	{
		TourPriceObject price = new TourPriceObject();
		
		try
		{
			if (json.containsKey("opt") && json.get("opt") != null)
				price.opt = Integer.parseInt(json.get("opt").toString());
			
			if (json.containsKey("currency") && json.get("currency") != null)
				price.currency = json.get("currency").toString();
			
			if (json.containsKey("price") && json.get("price") != null)
				price.price = json.get("price").toString();
			
			if (json.containsKey("min_num_people") && json.get("min_num_people") != null)
				price.min_num_people = json.get("min_num_people").toString();
			
			if (json.containsKey("max_num_people") && json.get("max_num_people") != null)
				price.max_num_people = json.get("max_num_people").toString();
			
			if (json.containsKey("unit_zh_CN") && json.get("unit_zh_CN") != null)
				price.unit = json.get("unit_zh_CN").toString();
			
			if (json.containsKey("remarks") && json.get("remarks") != null)
				price.remarks = json.get("remarks").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return price;
	}
	
	/**
	 * cat is set before any key is read, so even a failed image keeps its category.
	 */
	public static TourImageObject decodeTourImage(String cat, JSONObject json)
	{
		TourImageObject img = new TourImageObject();
		
		try 
		{
			img.cat = cat;
			
			if (json.containsKey("image_key") && json.get("image_key") != null)
				img.key = json.get("image_key").toString();
			
			if (json.containsKey("is_thumbnail") && json.get("is_thumbnail") != null)
				img.thumb = Integer.parseInt(json.get("is_thumbnail").toString()) > 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return img;
	}

	/**
	 * Reads one general term's title and content; missing keys leave those fields at their
	 * defaults.
	 */
	public static TourTermObject decodeTourTerm(JSONObject json)
	{
		TourTermObject term = new TourTermObject();
		
		try
		{
			if (json.containsKey("title") && json.get("title") != null)
				term.title = json.get("title").toString();
			
			if (json.containsKey("content") && json.get("content") != null)
				term.content = json.get("content").toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return term;

	}
}
