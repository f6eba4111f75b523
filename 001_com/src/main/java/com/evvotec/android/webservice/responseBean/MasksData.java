package com.evvotec.android.webservice.responseBean;

/**
 * This class has Masks images related Data.
 * 
 */
public class MasksData {

	/**
	 * Starts as an empty string rather than null.
	 */
	public String url = new String();;

	public MasksData() {

	}

	public MasksData(String url) {
		this.url = url;
	}
}
