/*
 * Pairs a numeric id with a packed int RGB value, read and written through getters and setters.
 */
package com.evvotec.android.database.model;

public class BasicRGBColor {
	
	private long id;
	private int rgb;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getRGB() {
		return rgb;
	}
	public void setRGB(int rgb) {
		this.rgb = rgb;
	}

}
