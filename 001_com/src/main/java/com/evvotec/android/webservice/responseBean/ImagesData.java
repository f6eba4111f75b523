/*
 * Gson model for one image: its category, its URL and colours keyed by name.
 */
package com.evvotec.android.webservice.responseBean;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * This class has images data.
 * 
 */
public class ImagesData {

	@SerializedName("category")
	public String category;

	@SerializedName("colors")
	public Map<String, ColorData> colors = new HashMap<String, ColorData>();

	@SerializedName("url")
	public String url;

	/**
	 * Holds a Drawable at runtime; no JSON key is declared for it.
	 */
	public Drawable drawable;

}
