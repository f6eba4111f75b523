/*
 * Extends the base response with a timestamp read from JSON.
 */
package com.evvotec.android.webservice;

import com.google.gson.annotations.SerializedName;

public class DemoCheckResponse extends BaseResponse {

	@SerializedName("timestamp")
	public String timestamp;
}
