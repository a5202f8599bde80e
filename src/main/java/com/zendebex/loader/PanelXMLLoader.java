/*
 * Parses a panel XML file from a filesystem path into one Child for the root element and one Child
 * per direct child element, in document order. Callers run load first, then read getPanel and
 * getChildren. newBuilder is shared with ConfigXMLLoader.
 */
package com.zendebex.loader;

import com.zendebex.bean.Child;
import com.zendebex.util.console.Console;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a panel XML file: the root element is the panel and its child elements are the children,
 * each with name and type attributes. Errors are printed to the Panel console, and the panel then
 * stays without name and type.
 */
public class PanelXMLLoader {
	/**
	 * Starts as an empty Child, so getPanel never returns null even when load fails.
	 */
	private Child panel = new Child();
	/**
	 * Every load call appends here and nothing clears it, so one loader reused on several files
	 * accumulates all their children.
	 */
	private List<Child> children = new ArrayList<Child>();

	public void load(String path) {
		try {
			Element root = newBuilder().parse(new File(path)).getDocumentElement();
			panel = toChild(root);

			NodeList nodes = root.getChildNodes();
			// Only element nodes count, so whitespace and comments between children are skipped,
			// and grandchildren are never visited.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					children.add(toChild((Element) node));
				}
			}
		} catch (ParserConfigurationException e) {
			Console.getConsole("Panel").println(e.getMessage());
		} catch (IOException e) {
			Console.getConsole("Panel").println(e.getMessage());
		} catch (SAXException e) {
			// Only parse errors are prefixed with the path, so the malformed file can be named in
			// the console.
			Console.getConsole("Panel").println(path + ": " + e.getMessage());
		}
	}

	/**
	 * A document builder that resolves no external entities.
	 */
	static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With both external entity features off, the parser does not fetch files or URLs named by
		// entity declarations in a DOCTYPE.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}

	private Child toChild(Element element) {
		Child child = new Child();
		// A missing attribute gives an empty string, not null, under DOM getAttribute.
		child.setName(element.getAttribute("name"));
		child.setType(element.getAttribute("type"));
		return child;
	}

	public List<Child> getChildren() {
		return children;
	}

	public Child getPanel() {
		return panel;
	}
}
