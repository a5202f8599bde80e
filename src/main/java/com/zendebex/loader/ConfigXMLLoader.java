/*
 * Parses a workspace file with the shared entity-restricted builder from PanelXMLLoader and copies
 * three element texts into a fresh PanelConfig. A read, parse or workspace failure is printed, and
 * the config is still returned, empty or partly filled, so callers must treat each setting as
 * possibly null.
 */
package com.zendebex.loader;

import com.zendebex.util.config.PanelConfig;
import com.zendebex.util.console.Console;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads panel_config.xml: a root element holding asProject, asPackage and asResFile elements.
 * Errors are printed to the Panel console, and the settings not read stay null.
 */
public class ConfigXMLLoader {

	public static PanelConfig load(IFile file) {
		PanelConfig config = new PanelConfig();
		try {
			InputStream is = file.getContents();
			Document document;
			try {
				document = PanelXMLLoader.newBuilder().parse(is);
			} finally {
				is.close();
			}

			// Each lookup is independent: a missing element gives null for that setting only,
			// never an exception.
			config.setAsProject(text(document, "asProject"));
			config.setAsPackage(text(document, "asPackage"));
			config.setAsResFile(text(document, "asResFile"));
		} catch (ParserConfigurationException e) {
			Console.getConsole("Panel").println(e.getMessage());
		} catch (IOException e) {
			Console.getConsole("Panel").println(e.getMessage());
		} catch (SAXException e) {
			Console.getConsole("Panel").println(e.getMessage());
		} catch (CoreException e) {
			Console.getConsole("Panel").println(e.getMessage());
		}
		return config;
	}

	/**
	 * Trimmed text of the first element of that name, or null when there is none.
	 */
	private static String text(Document document, String tag) {
		Node node = document.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent().trim();
	}
}
