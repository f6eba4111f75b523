/*
 * Response body that adds two things to BaseResponse: the "inspiration" categories by key, and a
 * two-level map of Masks arrays from "premasked".
 */
package com.evvotec.android.webservice.responseBean;

import com.google.gson.annotations.SerializedName;
import com.evvotec.android.webservice.BaseResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class has inspiration Data.
 * 
 */
public class InspirationResponse extends BaseResponse {

	@SerializedName("inspiration")
	public Map<String, CategoriesData> categories = new LinkedHashMap<String, CategoriesData>();

	/**
	 * Has no initializer, so it is null when the response has no "premasked" key.
	 */
	@SerializedName("premasked")
	public Map<String, Map<String, Masks[]>> premasked;
}
