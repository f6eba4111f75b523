/*
 * Holds one fandeck's description record: an id, a last-updated value, a sort order, a
 * description, and a local description with its key. It is a plain data holder with no validation
 * or derived values.
 */
package com.evvotec.android.database.model;

public class FandeckDescription {
	
	private long id;
	private long lastupdated;
	private int sortorder;
	private String description;
	private String localDescription;
	/**
	 * The key and the local description are stored independently; nothing here derives one from
	 * the other.
	 */
	private String localDescriptionKey;
	
	/**
	 * Each of the six fields is set from its argument unchanged, so null strings stay null.
	 */
	public FandeckDescription(long id, long lastupdated, int sortorder, String description, String localDescription, String localDescriptionKey){
		this.id = id;
		this.lastupdated = lastupdated;
		this.sortorder = sortorder;
		this.description = description;
		this.localDescription = localDescription;
		this.localDescriptionKey = localDescriptionKey;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getLastupdated() {
		return lastupdated;
	}
	public void setLastupdated(long lastupdated) {
		this.lastupdated = lastupdated;
	}
	public int getSortorder() {
		return sortorder;
	}
	public void setSortorder(int sortorder) {
		this.sortorder = sortorder;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLocalDescription() {
		return localDescription;
	}
	public void setLocalDescription(String localDescription) {
		this.localDescription = localDescription;
	}
	public String getLocalDescriptionKey() {
		return localDescriptionKey;
	}
	public void setLocalDescriptionKey(String localDescriptionKey) {
		this.localDescriptionKey = localDescriptionKey;
	}

}
