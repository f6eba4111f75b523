/*
 * Holds a palette's nullable integer id and its name as public fields.
 */
package com.evvotec.android.database.model;

public class Palette {
	
	public Integer _id = null;
	public String name = null;
	
}
