/*
 * Gson model mapping each key of the JSON "general" object to a Masks entry.
 */
package com.evvotec.android.webservice.responseBean;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * This class have general data.
 * 
 */
public class General {

	@SerializedName("general")
	public Map<String, Masks> gen = new HashMap<String, Masks>();

}
