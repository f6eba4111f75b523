package com.evvotec.android.webservice.responseBean;

import com.google.gson.annotations.SerializedName;

/**
 * This class has impression data.
 * 
 */
public class ImpressionData {

	/**
	 * Starts as an empty General, so it is never null when the key is absent.
	 */
	@SerializedName("general")
	public General general = new General();

}
