package com.evvotec.android.webservice.responseBean;

import com.google.gson.annotations.SerializedName;

/**
 * This class has Masks Data related to images.
 * 
 */
public class Masks {
	@SerializedName("filename")
	public String filename;

	/**
	 * A primitive int, so a missing "sortorder" reads as 0.
	 */
	@SerializedName("sortorder")
	public int sortorder;

	@SerializedName("masks")
	public MasksData masksData;
}
