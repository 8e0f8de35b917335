package com.norlavex.android.system.library.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads fonts from the app's assets and keeps each one, so a font file is read only once.
 */
public class TextTypeFace {
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * Returns the font at the given asset path, or null (the default font) when it cannot be
	 * loaded.
	 */
	public static Typeface get(Context ct, String asset) {
		// The whole lookup is under one lock, so two threads asking for the same path never both
		// read the font file.
		synchronized (cache) {
			if (!cache.containsKey(asset)) {
				try {
					Typeface typeface = Typeface.createFromAsset(ct.getAssets(), asset);
					cache.put(asset, typeface);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed load is not cached, so every later call for that path tries the
					// asset again.
					return null;
				}
			}
			return cache.get(asset);
		}
	}
}
