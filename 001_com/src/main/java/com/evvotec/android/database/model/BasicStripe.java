package com.evvotec.android.database.model;

import java.util.List;

/**
 * One stripe of a fandeck: its row id, its name and its colors in stripe order.
 */
public class BasicStripe {

	private long id;
	private String name;
	private List<BasicRGBColor> colors;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<BasicRGBColor> getColors() {
		return colors;
	}
	public void setColors(List<BasicRGBColor> colors) {
		this.colors = colors;
	}

}
