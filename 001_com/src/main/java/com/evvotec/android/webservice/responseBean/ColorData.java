/*
 * Gson model pairing a colour's RGB value, read from "colorRGB", with its name.
 */
package com.evvotec.android.webservice.responseBean;

import com.google.gson.annotations.SerializedName;

/**
 * This class has color data.
 * 
 */
public class ColorData {

	@SerializedName("colorRGB")
	public String color;
	
	@SerializedName("colorName")
	public String colorName;
	
}
