/*
 * Generates .as source files from selected panel XML files with FreeMarker templates and keeps a
 * panel registry in step with them. For each selected workspace file, action parses it with
 * PanelXMLLoader, renders Panel.ftl into <package>/<name>.as under the target project's src
 * folder, and records the file's id and bin-relative URL. After the loop it creates src/panel.xml
 * if it is absent, adds registry entries for ids it lacks, and then renders ResFile.ftl from the
 * whole registry into the resource class file. action sets the filename and context fields, and
 * createPanel and createIncludeFile read them, so those helpers depend on action having run first.
 * Errors go to the Panel console rather than being thrown.
 */
package com.zendebex.util.handler;

import com.zendebex.bean.Child;
import com.zendebex.bean.Panel;
import com.zendebex.loader.PanelXMLLoader;
import com.zendebex.util.ActionContext;
import com.zendebex.util.console.Console;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.console.MessageConsoleStream;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CreateAsFilesHandler implements Handler {
	private MessageConsoleStream mcs;
	/**
	 * Built once per handler in the constructor and reused for every template this handler
	 * renders.
	 */
	private Configuration cfg;
	/**
	 * Base name of the panel file being processed; createPanel passes it to the template.
	 */
	private String filename;
	/**
	 * Saved by action so the private helpers can read the config.
	 */
	private ActionContext context;
	
	/**
	 * Templates load from resource/as_ftl inside the com.zendebex.GamePanelUtil bundle, and toFileURL
	 * gives a file-system path. On IOException only a console message is printed.
	 */
	public CreateAsFilesHandler(){
		mcs = Console.getConsole("Panel");
		try {
			cfg = new Configuration();
			// Templates are read as UTF-8 regardless of the platform default.
			cfg.setDefaultEncoding("UTF-8");
			Bundle bundle = Platform.getBundle("com.zendebex.GamePanelUtil");
			URL url = FileLocator.find(bundle, new Path("./resource/as_ftl/"), null);
			url = FileLocator.toFileURL(url);
			File path = new File(url.getPath());
			
			cfg.setDirectoryForTemplateLoading(path);
			cfg.setObjectWrapper(new DefaultObjectWrapper());
		} catch (IOException e) {
			mcs.println(e.getMessage());
		}
	}

	/**
	 * Does nothing unless the selection is a non-empty StructuredSelection; elements that are not
	 * workspace files are skipped.
	 */
	@Override
	public void action(ActionContext context, Object... parameters) {
		this.context = context;
		IFolder srcFolder = null;
		if (context.getSelection() != null
				&& context.getSelection() instanceof StructuredSelection
				&& !context.getSelection().isEmpty()) {
			Iterator it = ((StructuredSelection) context
					.getSelection()).iterator();
			List<Panel> panelList = new ArrayList<Panel>();
			while (it.hasNext()) {
				Object obj = it.next();

				if (obj instanceof org.eclipse.core.internal.resources.File) {
					org.eclipse.core.internal.resources.File file = (org.eclipse.core.internal.resources.File) obj;
					// The target project is looked up by the name in the config, not taken from
					// the selected file, and its src folder receives all output.
					IProject project = file.getWorkspace().getRoot()
							.getProject(context.getConfig().getAsProject());

					srcFolder = project.getFolder("src");

					PanelXMLLoader loader = new PanelXMLLoader();
					loader.load(file.getLocation().toString());
					
					// These prints go only to standard output, not to the Panel console.
					System.out.println(file.getFullPath()
							.toString()
							.replace(
									project.getFullPath().toString() + "/bin/",
									""));
					System.out.println(file.getFullPath().toString());
					System.out.println(project.getFullPath().toString()
							+ "/bin/");
					// String.replace removes every ".xml", not just the suffix; e.g. ShopPanel.xml
					// gives ShopPanel.
					filename = file.getName().replace(".xml", "");
					Panel panelinfo = new Panel();
					panelinfo.setId(filename);
					// The target project's path plus "/bin/" is cut from the workspace path; e.g.
					// /Game/bin/ui/ShopPanel.xml with project /Game gives ui/ShopPanel.xml. A file
					// outside that bin folder keeps its full path.
					panelinfo.setUrl(file
							.getFullPath()
							.toString()
							.replace(
									project.getFullPath().toString() + "/bin/",
									""));
					// The panel is recorded before its class is generated, so it is still
					// registered when the steps below fail.
					panelList.add(panelinfo);
					List<Child> children = loader.getChildren();
					Child panel = loader.getPanel();

					try {
						Template temp = cfg.getTemplate("Panel.ftl");

						if (!srcFolder.exists()) {
							srcFolder.create(true, true, null);
						}

						IFolder folder = srcFolder;
						// Each package segment becomes one nested folder, created when missing;
						// e.g. com.game.ui yields src/com/game/ui.
						String[] dirs = context.getConfig().getAsPackage().split("\\.");
						for (int i = 0; i < dirs.length; i++) {
							folder = folder.getFolder(dirs[i]);
							if (!folder.exists()) {
								folder.create(true, true, null);
							}
						}

						IFile panelFile = folder.getFile(filename + ".as");
						// IFile.create fails on an existing resource, so earlier output is removed
						// and fully replaced.
						if (panelFile.exists()) {
							panelFile.delete(false, new NullProgressMonitor());// 暂时直接删除，应该保存已有代码
						}

						this.createPanel(temp, panelFile, panel, children);

					} catch (CoreException e) {
						mcs.println(e.getMessage());
					} catch (IOException e) {
						mcs.println(e.getMessage());
					}
				}
			}
			// 生成注册panel的模块
			try {
				// srcFolder is still null only when no selected element was a workspace file, and
				// then no registry or resource class is written.
				if (srcFolder != null) {
					IFile configFile = srcFolder.getFile("panel.xml");
					if (!configFile.exists()) {
						// registerPanel parses this file, so a new registry needs a well-formed
						// root element for panel entries to go under.
						byte[] bytes = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r<messages>\r</messages>"
								.getBytes("UTF-8");
						ByteArrayInputStream stream = new ByteArrayInputStream(
								bytes);
						configFile
								.create(stream, true, new NullProgressMonitor());
						stream.close();
					}
					// The registry must be updated before createIncludeFile reads it back, so that
					// the new panels appear in the resource class.
					this.registerPanel(configFile, panelList);

					// 把包名和文件名分离
					String packageName = getPath(context.getConfig().getAsResFile());
					IFolder folder = srcFolder;
					String[] dirs = packageName.split("\\.");
					for (int i = 0; i < dirs.length; i++) {
						folder = folder.getFolder(dirs[i]);
						if (!folder.exists()) {
							folder.create(true, true, null);
						}
					}

					Template temp = cfg.getTemplate("ResFile.ftl");
					IFile classesFile = folder.getFile(lastSegment(context.getConfig().getAsResFile()) + ".as");
					if (classesFile.exists()) {
						classesFile.delete(false, new NullProgressMonitor());
					}
					// Built from every entry in the registry, including panels from earlier runs,
					// not only those selected now.
					this.createIncludeFile(temp, packageName, classesFile,
							configFile);
				}
			} catch (UnsupportedEncodingException e) {
				mcs.println(e.getMessage());
			} catch (CoreException e) {
				mcs.println(e.getMessage());
			} catch (IOException e) {
				mcs.println(e.getMessage());
			}
		}
	}

	/**
	 * Puts package, filename, the panel's name and type, and the children (under the key "childs")
	 * into the model. It renders the template into a UTF-8 memory buffer and creates the file from
	 * those bytes, which requires the file not to exist yet.
	 */
	private void createPanel(Template temp, IFile file, Child panel,
			List<Child> children) {
		try {
			Map<String, Object> root = new HashMap<String, Object>();
			root.put("package", this.context.getConfig().getAsPackage());
			root.put("filename", filename);
			root.put("panelname", panel.getName());
			root.put("paneltype", panel.getType());
			root.put("childs", children);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(outStream, "UTF-8");
			temp.process(root, out);

			// 将输出结果保存
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					outStream.toByteArray());
			file.create(inputStream, true, new NullProgressMonitor());
			out.close();
			outStream.close();
			inputStream.close();
		} catch (IOException e) {
			mcs.println(e.getMessage());
		} catch (TemplateException e) {
			mcs.println(e.getMessage());
		} catch (CoreException e) {
			mcs.println(e.getMessage());
		}
	}

	/**
	 * Adds a panel element with id and url for each collected panel whose id the registry lacks.
	 * Entries that already exist are left as they are, url included, and the document is written
	 * back in place.
	 */
	private void registerPanel(IFile configFile, List<Panel> panelList) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputStream is = configFile.getContents();
			Document document;
			try {
				document = builder.parse(is);
			} finally {
				is.close();
			}

			Element root = document.getDocumentElement();

			Map<String, Node> panels = new HashMap<String, Node>();

			// Matches panel elements at any depth, and each one is expected to carry an id
			// attribute.
			NodeList nodes = document.getElementsByTagName("panel");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String id = node.getAttributes().getNamedItem("id")
						.getTextContent();
				panels.put(id, node);
			}

			Iterator<Panel> iter = panelList.iterator();
			while (iter.hasNext()) {
				Panel panel = iter.next();

				if (!panels.containsKey(panel.getId())) {
					Element element = document.createElement("panel");
					element.setAttribute("id", panel.getId());
					element.setAttribute("url", panel.getUrl());
					root.appendChild(element);
				}
			}

			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			// Output is UTF-8 with indentation, so repeated runs keep the registry readable.
			transformer.setOutputProperty("encoding", "UTF-8");
			transformer.setOutputProperty("indent", "yes");

			DOMSource source = new DOMSource();
			source.setNode(document.getDocumentElement());
			StreamResult result = new StreamResult();

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			result.setOutputStream(outStream);

			transformer.transform(source, result);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					outStream.toByteArray());
			// Replaces the registry's contents and keeps local history.
			configFile.setContents(inputStream, true, true,
					new NullProgressMonitor());
			outStream.close();
			inputStream.close();

		} catch (FileNotFoundException e) {
			mcs.println(e.getMessage());
		} catch (ParserConfigurationException e) {
			mcs.println(e.getMessage());
		} catch (IOException e) {
			mcs.println(e.getMessage());
		} catch (SAXException e) {
			mcs.println(e.getMessage());
		} catch (CoreException e) {
			mcs.println(e.getMessage());
		} catch (TransformerException e) {
			e.printStackTrace();
			mcs.println(e.getMessage());
		}
	}

	/**
	 * Reads the registry and turns each panel element, which must have both id and url attributes,
	 * into a Panel for the "panels" list. The package and class name come from asResFile, and the
	 * output file must not exist, as action ensures by deleting it first.
	 */
	private void createIncludeFile(Template temp, String packageName,
			IFile classesFile, IFile configFile) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputStream is = configFile.getContents();
			Document document;
			try {
				document = builder.parse(is);
			} finally {
				is.close();
			}

			Map<String, Object> root = new HashMap<String, Object>();
			root.put("package", packageName);
			root.put("filename", lastSegment(this.context.getConfig().getAsResFile()));

			List<Panel> panels = new ArrayList<Panel>();

			NodeList nodes = document.getElementsByTagName("panel");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String id = node.getAttributes().getNamedItem("id")
						.getTextContent();
				String url = node.getAttributes().getNamedItem("url")
						.getTextContent();
				Panel panel = new Panel();
				panel.setId(id);
				panel.setUrl(url);
				panels.add(panel);
			}
			root.put("panels", panels);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(outStream, "UTF-8");
			temp.process(root, out);

			// 将输出结果保存
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					outStream.toByteArray());
			classesFile.create(inputStream, true, new NullProgressMonitor());

			out.close();
			outStream.close();
			inputStream.close();

		} catch (FileNotFoundException e) {
			mcs.println(e.getMessage());
		} catch (ParserConfigurationException e) {
			mcs.println(e.getMessage());
		} catch (IOException e) {
			mcs.println(e.getMessage());
		} catch (SAXException e) {
			mcs.println(e.getMessage());
		} catch (CoreException e) {
			mcs.println(e.getMessage());
		} catch (TemplateException e) {
			mcs.println(e.getMessage());
		}
	}
	
	/**
	 * Returns the text after the last dot, or the whole string when it has none; e.g.
	 * ui.res.GameRes gives GameRes.
	 */
	protected String lastSegment(String fileName){
		String[] names = fileName.split("\\.");
		return names[names.length -1];
	}
	
	/**
	 * Joins every segment but the last with dots; e.g. ui.res.GameRes gives ui.res, and a name
	 * without dots gives an empty string.
	 */
	protected String getPath(String fileName){
		String[] names = fileName.split("\\.");
		StringBuffer path = new StringBuffer();
		for(int i = 0;i <names.length - 1; i++){
			path.append("." + names[i]);
		}
		// Drops the leading dot from the first append; skipped when nothing was appended.
		if(path.length() > 0){
			path.deleteCharAt(0);
		}
		return path.toString();
	}
}
