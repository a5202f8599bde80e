/*
 * Runs the panel popup action end to end inside a live workbench. Each test writes workspace
 * files, sets a selection through the delegate and runs it. It then reads the generated
 * ActionScript classes, src/panel.xml and the resource class, or the Panel console. Because the
 * workspace is shared, setUp deletes every project so that each test starts from an empty
 * workspace.
 */
package com.zendebex.util.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the action as the workbench does: created from this bundle's popupMenus extension, given
 * the Project Explorer as its part and a selection of workspace files.
 */
public class PanelActionIT {
	/**
	 * Names project Game, package com.game.ui and resource class com.game.Res, so the expected
	 * outputs fall under /Game/src, such as /Game/src/com/game/ui/Bag.as and
	 * /Game/src/com/game/Res.as.
	 */
	private static final String CONFIG = "<config>\n\t<asProject>Game</asProject>\n"
			+ "\t<asPackage>com.game.ui</asPackage>\n\t<asResFile>com.game.Res</asResFile>\n</config>";
	/**
	 * The root's attributes are the panel name and type, and the two children are expected as
	 * public fields in their declared order.
	 */
	private static final String BAG = "<panel name=\"bag\" type=\"Sprite\">\n"
			+ "\t<child name=\"closeBtn\" type=\"SimpleButton\"/>\n\t<child name=\"title\" type=\"TextField\"/>\n</panel>";
	private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	/**
	 * A no-op Action serves only as the IAction handle the delegate methods require.
	 */
	private final IAction action = new Action() {
	};
	private IObjectActionDelegate delegate;

	@Before
	public void setUp() throws Exception {
		for (IProject project : root.getProjects()) {
			project.delete(true, true, null);
		}
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			// Only the first action of this bundle's popupMenus contribution is created. If none
			// is found, delegate stays null and the call below throws.
			if ("com.zendebex.GamePanelUtil".equals(element.getContributor().getName())) {
				delegate = (IObjectActionDelegate) element.getChildren("action")[0]
						.createExecutableExtension("class");
			}
		}
		delegate.setActivePart(action, PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER));
	}

	@Test
	public void writesClassesRegistersPanelsAndResFile() throws Exception {
		write("/Game/panel_config.xml", CONFIG);
		IFile bag = write("/Game/bin/ui/Bag.xml", BAG);
		// Shop sits directly in bin, so its url has no folder, and its non-ASCII panel name must
		// survive into the generated class.
		IFile shop = write("/Game/bin/Shop.xml", "<panel name=\"商店\" type=\"MovieClip\"/>");
		run(bag, shop);

		String bagClass = read("/Game/src/com/game/ui/Bag.as");
		assertTrue(bagClass, bagClass.startsWith("package com.game.ui\n")
				&& bagClass.contains("public class Bag\n")
				&& bagClass.contains("\"bag\";") && bagClass.contains("\"Sprite\";")
				&& bagClass.contains("public var closeBtn:SimpleButton;\n\t\tpublic var title:TextField;"));
		// Shop.as lands in com/game/ui like Bag.as, so the folder under bin does not change the
		// package path.
		String shopClass = read("/Game/src/com/game/ui/Shop.as");
		assertTrue(shopClass, shopClass.contains("public class Shop\n") && shopClass.contains("\"商店\";"));
		String panels = read("/Game/src/panel.xml");
		// Each url is the XML file's path relative to bin, for example ui/Bag.xml.
		assertTrue(panels, panels.contains("<panel id=\"Bag\" url=\"ui/Bag.xml\"/>")
				&& panels.contains("<panel id=\"Shop\" url=\"Shop.xml\"/>"));
		String resFile = read("/Game/src/com/game/Res.as");
		assertTrue(resFile, resFile.startsWith("package com.game\n") && resFile.contains("public class Res\n")
				&& resFile.contains("Bag:String = \"ui/Bag.xml\";")
				&& resFile.contains("Shop:String = \"Shop.xml\";"));
	}

	@Test
	public void laterRunKeepsRegisteredUrlAndReplacesClass() throws Exception {
		write("/Game/panel_config.xml", CONFIG);
		IFile bag = write("/Game/bin/ui/Bag.xml", BAG);
		// An existing registry under a different root element, listing Bag with a url other than
		// its real one.
		write("/Game/src/panel.xml", "<messages><panel id=\"Bag\" url=\"old/Bag.xml\"/>"
				+ "<panel id=\"Shop\" url=\"Shop.xml\"/></messages>");
		write("/Game/src/com/game/ui/Bag.as", "old");
		run(bag);

		String panels = read("/Game/src/panel.xml");
		// Splitting on the id and subtracting one counts its occurrences, so a result of 1 means
		// Bag was not added a second time.
		assertEquals(panels, 1, panels.split("id=\"Bag\"").length - 1);
		assertTrue(panels, panels.contains("url=\"old/Bag.xml\""));
		assertTrue(read("/Game/src/com/game/ui/Bag.as").contains("public var closeBtn:SimpleButton;"));
		String resFile = read("/Game/src/com/game/Res.as");
		// The resource class follows the registry's urls, including the kept old/Bag.xml, rather
		// than the file's real path.
		assertTrue(resFile, resFile.contains("Bag:String = \"old/Bag.xml\";")
				&& resFile.contains("Shop:String = \"Shop.xml\";"));
	}

	@Test
	public void missingConfigIsReportedAndNothingRuns() throws Exception {
		write("/Game/panel_config.xml", CONFIG);
		IFile bag = write("/Game/bin/ui/Bag.xml", BAG);
		IFile other = write("/Other/bin/Bag.xml", BAG);
		// A selection that mixes a folder with a file must not write anything under /Game/src.
		run(bag.getParent(), bag);
		// Changing the selection without calling run must not generate anything.
		delegate.selectionChanged(action, new StructuredSelection(bag));
		// Other has no panel_config.xml of its own.
		run(other);

		assertConsole("配置文件panel_config.xml没有找到！");
		assertFalse(root.getFolder(new Path("/Game/src")).exists());
		assertFalse(root.getFolder(new Path("/Other/src")).exists());
	}

	@Test
	public void errorsGoToPanelConsole() throws Exception {
		// The config names a project, Missing, that does not exist; the error must name it, and
		// neither that project nor Lost's src may be created.
		write("/Lost/panel_config.xml", CONFIG.replace("Game", "Missing"));
		run(write("/Lost/bin/Bag.xml", BAG));
		assertConsole("'/Missing' does not exist");
		assertFalse(root.getProject("Missing").exists());
		assertFalse(root.getFolder(new Path("/Lost/src")).exists());

		write("/Game/panel_config.xml", CONFIG);
		// The unterminated start tag makes parsing fail, so the console line carries the file path
		// prefix and no class is written.
		run(write("/Game/bin/Broken.xml", "<panel name=\"broken\""));
		assertConsole("Broken.xml: ");
		assertFalse(root.getFile(new Path("/Game/src/com/game/ui/Broken.as")).exists());
	}

	@Test
	public void resFileNameSplitsAtLastDot() {
		CreateAsFilesHandler handler = new CreateAsFilesHandler();
		// Both helpers split at the last dot: "com.game.Res" gives "Res" and "com.game", and a
		// name with no dot gives the whole name and an empty path.
		assertEquals("Res", handler.lastSegment("com.game.Res"));
		assertEquals("com.game", handler.getPath("com.game.Res"));
		assertEquals("Res", handler.lastSegment("Res"));
		assertEquals("", handler.getPath("Res"));
	}

	private void run(Object... elements) {
		delegate.selectionChanged(action, new StructuredSelection(elements));
		delegate.run(action);
	}

	private IFile write(String path, String text) throws CoreException {
		IFile file = root.getFile(new Path(path));
		// Parents are created first because creating a file fails when its folder is missing.
		create(file.getParent());
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static void create(IContainer container) throws CoreException {
		if (container.exists()) {
			return;
		}
		// A new project starts closed and cannot hold resources until it is opened; folders
		// recurse upward until an existing container is reached.
		if (container instanceof IProject) {
			((IProject) container).create(null);
			((IProject) container).open(null);
		} else {
			create(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	private String read(String path) throws Exception {
		return new String(root.getFile(new Path(path)).getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Console output arrives asynchronously: the UI thread is spun until the text shows in the first
	 * console named Panel.
	 */
	private static void assertConsole(String expected) throws InterruptedException {
		String text = "";
		Display display = Display.getCurrent();
		// Polls for up to 10 seconds before failing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
				if ("Panel".equals(console.getName())) {
					text = ((MessageConsole) console).getDocument().get();
					// Only the first console named Panel is read; any others of that name are
					// ignored.
					break;
				}
			}
			if (text.contains(expected)) {
				return;
			}
			// This must run on the UI thread, where Display.getCurrent is non-null. When no event
			// is pending, a short sleep replaces a busy spin.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		fail("Panel console lacks \"" + expected + "\": " + text);
	}
}
