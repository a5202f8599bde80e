/*
 * Finds or creates an Eclipse message console by name and returns a new stream to it, so every
 * caller passing "Panel" writes to one shared console.
 */
package com.zendebex.util.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Gives streams to the named message console of Eclipse's Console view.
 */
public class Console {

	/**
	 * Finds the console of that name, or creates and registers it, and returns a new stream to it.
	 */
	public static MessageConsoleStream getConsole(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		IConsole[] consoles = manager.getConsoles();
		for (int i = 0; i < consoles.length; i++) {
			// A console with this name that is not a MessageConsole is skipped, and a new
			// MessageConsole of the same name is then added beside it.
			if (name.equals(consoles[i].getName()) && consoles[i] instanceof MessageConsole) {
				return ((MessageConsole) consoles[i]).newMessageStream();
			}
		}
		MessageConsole console = new MessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		return console.newMessageStream();
	}
}
