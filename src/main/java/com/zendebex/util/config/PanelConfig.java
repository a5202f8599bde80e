/*
 * Settings loaded from panel_config.xml: the target project name, the dotted package for generated
 * panel classes, and the dotted full name of the generated resource class.
 */
package com.zendebex.util.config;

public class PanelConfig {
	private String asProject;
	private String asPackage;
	private String asResFile;
	public String getAsProject() {
		return asProject;
	}
	public void setAsProject(String asProject) {
		this.asProject = asProject;
	}
	public String getAsPackage() {
		return asPackage;
	}
	public void setAsPackage(String asPackage) {
		this.asPackage = asPackage;
	}
	public String getAsResFile() {
		return asResFile;
	}
	public void setAsResFile(String asResFile) {
		this.asResFile = asResFile;
	}
}
