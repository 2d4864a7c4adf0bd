/*
 * Creates typefaces from the app's assets once per type id and keeps them in a static map, so
 * later calls with the same type reuse the cached object; getFont(con) asks for type 0.
 */
package com.synotor.moneyquiz.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontManager {

	private static HashMap<Integer, Typeface> _fontCache = new HashMap<Integer, Typeface>();
	
	public static Typeface getFont(Context con) {
		return getFont(con, 0);
	}
	
	public static Typeface getFont(Context con, int type) {
		Typeface font = _fontCache.get(type);
		
		if (font == null) {
			
			switch (type) {
			case 0:
				font = Typeface.createFromAsset(con.getAssets(), "");
				break;
			default:
				font = Typeface.createFromAsset(con.getAssets(), "");
				break;
			}
			
			_fontCache.put(type, font);
		}
		
		return font;
		
	}
	
	
	
}
