/*
 * Holds a panel's id and the url of its panel XML file as plain properties, both null until set.
 */
package com.zendebex.bean;

/**
 * A panel entry of src/panel.xml: the id and the url of its panel XML file.
 */
public class Panel {
	private String id;
	private String url;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
