/*
 * Wraps a json-simple array so that reads never fail: bad input becomes an empty array, reads past
 * the end return placeholders, and object elements come back as JSimpleJSONObject.
 * JSimpleJSONObject.getJSONArray builds it from the text of a nested array.
 */
package com.lannorix.alib.utils.data;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class JSimpleJSONArray {
	private JSONArray jsonArray;
	
	public JSimpleJSONArray() {
		jsonArray = new JSONArray();
	}
	
	public JSimpleJSONArray(String stringJSONArray) {
		try {
			JSONParser parser = new JSONParser();
			// Text that is malformed, or that parses to something other than an array (such as an
			// object), throws here and lands in the empty-array fallback.
			jsonArray = (JSONArray) parser.parse(stringJSONArray);
		} catch (Exception e) {
			jsonArray = new JSONArray();
			e.printStackTrace();
		}
	}
	
	public Object getObject(int index) {
		// Past the end it returns a fresh Object rather than null, so callers can call toString
		// without a null check.
		return jsonArray != null && jsonArray.size() > index ? jsonArray.get(index) : new Object();
	}
	
	public JSimpleJSONObject getJSONObject(int index) {
		if (jsonArray != null && jsonArray.size() > index) {
			try {
				return new JSimpleJSONObject(jsonArray.get(index).toString());
			} catch (Exception e) {
				e.printStackTrace();
				return new JSimpleJSONObject();
			}
		}
		else {
			return new JSimpleJSONObject();
		}
	}
	
	public int getSize() {
		return jsonArray == null ? 0 : jsonArray.size();
	}
	
	public List<String> toStringArray() {
		List<String> temp;
		if (jsonArray == null || jsonArray.size() == 0) {
			temp = new ArrayList<String>();
		}
		else {
			temp = new ArrayList<String>();
			for (int i = 0; i < jsonArray.size(); i++) {
				temp.add(jsonArray.get(i).toString());
			}
		}
		return temp;
	}
}
