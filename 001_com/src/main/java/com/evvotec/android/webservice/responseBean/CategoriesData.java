/*
 * Gson model holding one inspiration category's images as a keyed map.
 */
package com.evvotec.android.webservice.responseBean;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class has the categories data.
 * 
 */
public class CategoriesData {

	/**
	 * Starts empty, so a category whose JSON lacks "images" still has a usable map.
	 */
	@SerializedName("images")
	public Map<String, ImagesData> images = new LinkedHashMap<String, ImagesData>();

}
