/*
 * Holds the name and type read from one panel XML element; both stay null until their setters run.
 */
package com.zendebex.bean;

/**
 * A named, typed element of a panel XML file: the panel itself or one of its children.
 */
public class Child {
	private String name;
	private String type;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
