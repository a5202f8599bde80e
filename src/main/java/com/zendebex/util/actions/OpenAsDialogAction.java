/*
 * Connects a workbench object action to the file generator. The workbench reports the active part
 * and the selection, and the selection step loads panel_config.xml from the selected file's
 * project into a shared context. run passes that context to CreateAsFilesHandler, but only after
 * the load step has found the file.
 */
package com.zendebex.util.actions;

import com.zendebex.loader.ConfigXMLLoader;
import com.zendebex.util.ActionContext;
import com.zendebex.util.console.Console;
import com.zendebex.util.handler.CreateAsFilesHandler;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.console.MessageConsoleStream;

public class OpenAsDialogAction implements IObjectActionDelegate {
	private ActionContext context = new ActionContext();
	/**
	 * Set by selectionChanged; run does nothing while it is false.
	 */
	private boolean canOpen = false;
	
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		context.setShell(targetPart.getSite().getShell());
	}
	

	public void run(IAction action) {
		if(canOpen){
			CreateAsFilesHandler handler = new CreateAsFilesHandler();
			handler.action(context);
		}
	}

	/**
	 * Only the first selected element is checked, and only an IFile changes anything; any other
	 * element leaves the config and canOpen as they were.
	 */
	@SuppressWarnings("static-access")
	public void selectionChanged(IAction action, ISelection selection) {
		context.setSelection(selection);
		
		Object obj = ((StructuredSelection)context.getSelection()).getFirstElement();
		if(obj instanceof IFile){
			IFile file = (IFile) obj;
			IFile configFile = file.getProject().getFile("panel_config.xml");
			if(configFile.exists()){
				context.setConfig(new ConfigXMLLoader().load(configFile));
				canOpen = true;
			}else{
				MessageConsoleStream mcs = Console.getConsole("Panel");
				mcs.println("配置文件panel_config.xml没有找到！");
				canOpen = false;
			}
		}
	}

}
