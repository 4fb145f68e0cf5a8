/*
 * Drives the New Tau project wizard through its SWT widgets from the test thread, with each widget
 * call wrapped in ui or onUi, then checks what the wizard wrote into the workspace. The wizard
 * tests set the Tau installation directory first, then open fills the wizard and dialog fields
 * that page1, button and finish read, so open must run before those helpers. Other tests reach the
 * wizard through the Tau menu or through getTauProjectDir, and the last one checks the TauUtils
 * path and .u2 helpers without any UI.
 */
package com.torlavex.taug2integration;

import static com.torlavex.taug2integration.TestSupport.select;
import static com.torlavex.taug2integration.TestSupport.onUi;
import static com.torlavex.taug2integration.TestSupport.ui;
import static com.torlavex.taug2integration.TestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavex.taug2integration.utils.TauUtils;
import com.torlavex.taug2integration.wizards.TauProjectWizard;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * The New Tau project wizard, filled through its widgets as a user does, and the rules it rests on.
 */
public class WizardTest {

	private TauProjectWizard wizard;
	private WizardDialog dialog;

	private void open() {
		ui(() -> {
			wizard = new TauProjectWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			dialog = new WizardDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
			// With blocking off, open returns at once instead of running its own event loop, so
			// the syncExec ends and the test thread gets control back while the dialog stays open.
			dialog.setBlockOnOpen(false);
			return dialog.open();
		});
	}

	private Button button(String label) {
		for (Button button : widgets(dialog.getShell(), Button.class))
			if (button.getText().equals(label))
				return button;
		return null;
	}

	private TreeItem type(Tree tree, String name) {
		// Looks only at top-level items and their direct children; a deeper item is not found and
		// null is returned.
		for (TreeItem item : tree.getItems()) {
			if (item.getText().equals(name))
				return item;
			for (TreeItem child : item.getItems())
				if (child.getText().equals(name))
					return child;
		}
		return null;
	}

	/** Fills page 1 and returns the description shown for the type. */
	private String page1(String name, String type) {
		return ui(() -> {
			// Text index 0 receives the project name and index 1 is read back as the description;
			// setSelection sends no event, so select fires the tree's listeners to update the
			// page.
			widgets(wizard.page1.getControl(), Text.class).get(0).setText(name);
			Tree tree = widgets(wizard.page1.getControl(), Tree.class).get(0);
			tree.setSelection(type(tree, type));
			select(tree);
			return widgets(wizard.page1.getControl(), Text.class).get(1).getText();
		});
	}

	private void finish() {
		onUi(() -> select(button(IDialogConstants.FINISH_LABEL)));
	}

	private String read(IProject project, String file) throws Exception {
		return new String(Files.readAllBytes(project.getLocation().append(file).toFile().toPath()));
	}

	@Test
	public void javaCodeGenerationProject() throws Exception {
		TauUtils.getInstance().setTauInstallationDir(TestSupport.STAND_IN);
		open();
		page1("Wizarded", "Java Code Generation");
		finish();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Wizarded");
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		// The .ttp content is compared whole, with CRLF line ends, and its File entry names the
		// .u2 file beside it.
		assertEquals("{\"5\", \"@ADDINEclipseIntegration:STATE\", \"1\", NULL, {\"ACTIVE\"}}\r\n{\"File\", \"Wizarded.u2\"}\r\n", read(project, "Wizarded.ttp"));
		String u2 = read(project, "Wizarded.u2");
		assertTrue(u2.contains("Name=\"Wizarded\""));
		assertTrue(u2.contains("uid:@JavaView@javaPackage"));
		assertEquals(Platform.getLocation().toString(), TauUtils.getInstance().getTauProjectDir(null, new StructuredSelection(JavaCore.create(project)), false));
	}

	@Test
	public void emptyModelInAnotherFolder() throws Exception {
		File folder = Files.createTempDirectory("models").toFile();
		TauUtils.getInstance().setTauInstallationDir(TestSupport.STAND_IN);
		open();
		page1("Modelled", "Modelling");
		onUi(() -> {
			select(button(IDialogConstants.NEXT_LABEL));
			List<Button> buttons = widgets(wizard.page2.getControl(), Button.class);
			// On page 2, button 1 is unchecked and its listeners fired, while button 3 is only
			// unchecked without an event.
			buttons.get(1).setSelection(false);
			select(buttons.get(1));
			buttons.get(3).setSelection(false);
		});
		onUi(() -> widgets(wizard.page2.getControl(), Text.class).get(1).setText(folder.getPath()));
		finish();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Modelled");
		// The model lives in the chosen folder outside the workspace and the project holds a link
		// to it, so the content is read from the folder itself.
		assertTrue(project.getFile("Modelled.u2").isLinked());
		String u2 = new String(Files.readAllBytes(new File(folder, "Modelled.u2").toPath()));
		assertFalse(u2.contains("<Package"));
	}

	private File template(File examples, String name, String guid) throws Exception {
		// Builds a template folder with a readme.txt and two .u2 files whose Guids refer to each
		// other; with guid "1111", a.u2 has Guid 1111-a and refers to 1111-b, and sub/b.u2 has the
		// reverse.
		File dir = new File(examples, name);
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "readme.txt").toPath(), ("The " + name + " template").getBytes());
		Files.write(new File(dir, "a.u2").toPath(), ("<Package Guid=\"" + guid + "-a\"><r R=\"uid:" + guid + "-b\"/></Package>").getBytes());
		Files.write(new File(dir, "sub/b.u2").toPath(), ("<Package Guid=\"" + guid + "-b\"><r R=\"uid:" + guid + "-a\"/></Package>").getBytes());
		return dir;
	}

	@Test
	public void templateProjects() throws Exception {
		File tau = Files.createTempDirectory("tau").toFile();
		template(new File(tau, "examples"), "T", "1111");
		template(new File(tau, "examples"), "DoDAFFastPass", "2222");
		TauUtils.getInstance().setTauInstallationDir(tau.getPath());

		open();
		// The description is the readme text plus Text.DELIMITER, and T sits under a tree node
		// labelled Templates.
		assertEquals("The T template" + Text.DELIMITER, page1("Templated", "T"));
		assertEquals("Templates", ui(() -> type(widgets(wizard.page1.getControl(), Tree.class).get(0), "T").getParentItem().getText()));
		finish();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Templated");
		String a = read(project, "a.u2");
		String b = read(project, "sub/b.u2");
		// No old Guid survives the copy, and the new Guid cut from a.u2 (from 6 characters past
		// Guid=" up to the first ">) is the one b.u2 now refers to.
		assertFalse(a.contains("1111") || b.contains("1111"));
		String newA = a.substring(a.indexOf("Guid=\"") + 6, a.indexOf("\">"));
		assertTrue(b.contains("R=\"uid:" + newA + "\""));
		assertTrue(project.getFile("readme.txt").exists());

		open();
		page1("Fast", "DoDAFFastPass");
		finish();
		// DoDAFFastPass is copied with its Guids unchanged, unlike T.
		assertTrue(read(ResourcesPlugin.getWorkspace().getRoot().getProject("Fast"), "a.u2").contains("Guid=\"2222-a\""));
	}

	@Test
	public void finishNeedsProjectType() throws Exception {
		TauUtils.getInstance().setTauInstallationDir(TestSupport.STAND_IN);
		open();
		onUi(() -> widgets(wizard.page1.getControl(), Text.class).get(0).setText("Untyped"));
		// A name without a selected type leaves Finish disabled, and closing the dialog creates no
		// project.
		assertFalse(ui(() -> button(IDialogConstants.FINISH_LABEL).isEnabled()));
		ui(() -> dialog.close());
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("Untyped").exists());
	}

	private static IAction find(IContributionItem[] items, String id) {
		for (IContributionItem item : items) {
			// Unwraps SubContributionItem so the inner action item can match by id, and recurses
			// depth-first into items that are themselves contribution managers, such as submenus;
			// the first match wins and null means none was found.
			if (item instanceof SubContributionItem)
				item = ((SubContributionItem) item).getInnerItem();
			if (item instanceof ActionContributionItem && id.equals(item.getId()))
				return ((ActionContributionItem) item).getAction();
			IAction action = (item instanceof IContributionManager) ? find(((IContributionManager) item).getItems(), id) : null;
			if (action != null)
				return action;
		}
		return null;
	}

	/** Runs an action of the Tau menu as the menu does; it returns when its dialog closes. */
	public static void runTauMenuAction(String id) {
		// asyncExec lets the test thread continue while the action runs on the display thread and
		// its dialog blocks there; the test then finds that dialog's shell by title.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			find(window.getMenuBarManager().getItems(), "com.torlavex.taug2integration.actions." + id).run();
		});
	}

	@Test
	public void createTauProjectFromMenu() throws Exception {
		TauUtils.getInstance().setTauInstallationDir(TestSupport.STAND_IN);
		runTauMenuAction("CreateTauProject");
		Shell shell = TestSupport.shell("New Tau project");
		onUi(() -> shell.close());
	}

	@Test
	public void tauProjectDirAsksForTauProject() throws Exception {
		IJavaProject jProject = TestSupport.javaProject("Asked");
		List<String> tauProjectDir = new Vector<String>();
		// getTauProjectDir runs on its own thread because it returns only after the wizard it
		// opens is finished; the test thread fills that wizard, and the Vector carries the result
		// between the two threads.
		Thread tau = new Thread(() -> tauProjectDir.add(TauUtils.getInstance().getTauProjectDir(
				PlatformUI.getWorkbench().getWorkbenchWindows()[0], new StructuredSelection(jProject))));
		tau.start();
		Shell shell = TestSupport.shell("New Tau project");
		dialog = (WizardDialog) ui(() -> shell.getData());
		wizard = (TauProjectWizard) dialog.getCurrentPage().getWizard();
		page1("Asked", "Modelling");
		finish();
		// If the thread has not ended after 30 seconds, the list is empty and get(0) throws
		// instead of the assertion failing.
		tau.join(30000);
		assertEquals(Platform.getLocation().toString(), tauProjectDir.get(0));
	}

	@Test
	public void relativePathsAndU2Files() throws Exception {
		// A path under the base becomes plain relative, one in a sibling branch climbs with ../
		// (/a/b/c/d from /a/b/x gives ../c/d), and one with no common part stays absolute.
		assertEquals("c/d", TauUtils.getRelativePath(new Path("/a/b/c/d"), new Path("/a/b")));
		assertEquals("../c/d", TauUtils.getRelativePath(new Path("/a/b/c/d"), new Path("/a/b/x")));
		assertEquals("/x/y", TauUtils.getRelativePath(new Path("/x/y"), new Path("/a/b")));

		File dir = Files.createTempDirectory("u2").toFile();
		new File(dir, "m.U2").createNewFile();
		new File(dir, "d.u2/sub").mkdirs();
		new File(dir, "d.u2/sub/n.u2").createNewFile();
		new File(dir, "readme.txt").createNewFile();
		// A directory named d.u2 is not a .u2 file; collection descends into subfolders, matches
		// the extension in any case (m.U2) and skips readme.txt, so it finds exactly two files.
		assertFalse(TauUtils.isU2File(new File(dir, "d.u2")));
		Vector found = new Vector();
		TauUtils.collectU2Files(dir, found);
		assertEquals(2, found.size());
		assertTrue(found.contains(new File(dir, "m.U2")));
		assertTrue(found.contains(new File(dir, "d.u2/sub/n.u2")));
	}
}
