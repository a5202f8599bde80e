/*
 * Holds the shell, current selection and loaded panel configuration that an action gathers and
 * then passes to a handler; each starts null until its setter runs.
 */
package com.zendebex.util;

import com.zendebex.util.config.PanelConfig;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;

public class ActionContext {
	private Shell shell;
	private ISelection selection;
	private PanelConfig config;
	
	public Shell getShell() {
		return shell;
	}
	public void setShell(Shell shell) {
		this.shell = shell;
	}
	public ISelection getSelection() {
		return selection;
	}
	public void setSelection(ISelection selection) {
		this.selection = selection;
	}
	public PanelConfig getConfig() {
		return config;
	}
	public void setConfig(PanelConfig config) {
		this.config = config;
	}
	
}
