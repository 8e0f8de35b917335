/*
 * Wraps a json-simple object with typed getters that fall back to a caller-supplied default
 * instead of throwing, so missing keys, JSON nulls and unparseable text all read as the default.
 * Nested objects and arrays are pulled out by turning the stored value back into JSON text and
 * parsing that into a new wrapper, so each call returns an independent copy and changes made
 * through put on it do not reach this object.
 */
package com.lannorix.alib.utils.data;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSimpleJSONObject {
	private JSONObject obj;
	
	public JSimpleJSONObject() {
		obj = new JSONObject();
	}

	public JSimpleJSONObject(String stringJSONObject) {
		if (stringJSONObject == null || stringJSONObject.length() == 0) {
			obj = new JSONObject();
		}
		else {
			try {
				JSONParser parser = new JSONParser();
				// Text that parses to an array or a scalar fails this cast and leaves an empty
				// object.
				obj = (JSONObject) parser.parse(stringJSONObject);
			} catch (Exception e) {
				obj = new JSONObject();
				e.printStackTrace();
			}
		}
	}

	
	public boolean containsKey(String paramString) {
		return obj.containsKey(paramString);
	}

	
	public void put(String paramString, Object paramObject) {
		if (obj == null) {
			obj = new JSONObject();
		}
		obj.put(paramString, paramObject);
	}

	
	public String getString(String key, String defaultValue) {
		return obj.containsKey(key) && obj.get(key) != null ? obj.get(key).toString() : defaultValue;
	}

	public int getInteger(String key, int defaultValue) {
		if (obj.containsKey(key) && obj.get(key) != null) {
			try {
				// The value is read through its text, so a parsed 42 yields 42, but 3.5 fails
				// parseInt and the default is returned.
				return Integer.parseInt(obj.get(key).toString());
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	public float getFloat(String key, float defaultValue) {
		if (obj.containsKey(key) && obj.get(key) != null) {
			try {
				return Float.parseFloat(obj.get(key).toString());
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		if (obj.containsKey(key) && obj.get(key) != null) {
			try {
				// parseBoolean never throws: any text other than "true" in any letter case, such
				// as "1", yields false rather than the default.
				return Boolean.parseBoolean(obj.get(key).toString());
			} catch (Exception e) {
				
			}
		}
		return defaultValue;
	}
	
	public Object getObject(String key) {
		return obj.containsKey(key) && obj.get(key) != null ? obj.get(key) : new Object();
	}

	
	public JSimpleJSONObject getJSONObject(String key) {
		
		if (obj.containsKey(key) && obj.get(key) != null) {
			try {
				return new JSimpleJSONObject(obj.get(key).toString());
			} catch (Exception e) {
				e.printStackTrace();
				return new JSimpleJSONObject();
			}
		}
		
		return  new JSimpleJSONObject();
	}

	
	public JSimpleJSONArray getJSONArray(String key) {
		if (obj.containsKey(key) && obj.get(key) != null) {
			try {
				return new JSimpleJSONArray(obj.get(key).toString());
			} catch (Exception e) {
				e.printStackTrace();
				return new JSimpleJSONArray();
			}
		}
		return  new JSimpleJSONArray();
	}
}
