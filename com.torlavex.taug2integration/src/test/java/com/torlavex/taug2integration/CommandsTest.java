/*
 * Drives the plug-in's command port as Tau would, through TestSupport's Tau class, and checks both
 * the replies and the workspace effects of each command. ask reads as many reply lines as its
 * first argument. A reply starts with #SUCCESS# or #PROBLEM#, and a problem is followed by one
 * message line. Several tests put a second command in the same request to show that the connection
 * keeps serving after a problem. Every test first points the Tau installation at STAND_IN, which
 * assertJavaProject relies on for the library path.
 */
package com.torlavex.taug2integration;

import static com.torlavex.taug2integration.TestSupport.ui;
import static com.torlavex.taug2integration.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavex.taug2integration.TestSupport.Tau;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each command that Tau sends, through the plug-in's port, with the problems that it reports.
 */
public class CommandsTest {

	private static final String STAND_IN = TestSupport.STAND_IN;

	@BeforeEach
	public void setTauLocation() {
		TauUtils.getInstance().setTauInstallationDir(STAND_IN);
	}

	/**
	 * Checks what CreateProject sets up: the Java nature plus the plug-in's own nature, a src
	 * source folder that is not derived, a derived bin folder, the JRE container, the tor.jar
	 * library under the Tau installation, and the project's compliance level.
	 */
	private void assertJavaProject(IProject project, String level) throws Exception {
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		assertNotNull(project.getNature("com.torlavex.taug2integration.natures.project"));
		IJavaProject jProject = JavaCore.create(project);
		List<IClasspathEntry> entries = Arrays.asList(jProject.getRawClasspath());
		assertTrue(entries.contains(JavaCore.newSourceEntry(project.getFullPath().append("src"))));
		assertFalse(project.getFolder("src").isDerived());
		assertTrue(project.getFolder("bin").isDerived());
		assertTrue(entries.contains(JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER"))));
		assertTrue(entries.contains(JavaCore.newLibraryEntry(new Path(STAND_IN).append("addins/JavaApplication/Etc/TOR/tor.jar"), null, null)));
		// Reads the project option with inheritance from the workspace, so it shows the level
		// CreateProject gave this project.
		assertEquals(level, jProject.getOption(JavaCore.COMPILER_COMPLIANCE, true));
	}

	@Test
	public void createProject() throws Exception {
		File location = Files.createTempDirectory("tau").toFile();
		String workspaceLevel = JavaCore.getOption(JavaCore.COMPILER_COMPLIANCE);
		try (Tau tau = new Tau()) {
			// Arguments are project name, Java level, a flag and a location. As the asserts below
			// show, with flag 1 the given folder becomes the project location, and with flag 0 and
			// no folder the project goes under the workspace.
			assertEquals("#SUCCESS#", tau.ask(1, "CreateProject", "CP5", "JAVA_5", "1", location.getPath()).get(0));
			// An unrecognised level such as JAVA_X yields compliance 1.4, as the second
			// assertJavaProject call checks.
			assertEquals("#SUCCESS#", tau.ask(1, "CreateProject", "CP4", "JAVA_X", "0").get(0));
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CP5");
		assertEquals(new Path(location.getPath()), project.getLocation());
		assertJavaProject(project, "1.5");
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("CP4");
		assertEquals(Platform.getLocation().append("CP4"), project.getLocation());
		assertJavaProject(project, "1.4");
		// The workspace-wide compliance is unchanged, so the levels are set per project only.
		assertEquals(workspaceLevel, JavaCore.getOption(JavaCore.COMPILER_COMPLIANCE));
	}

	@Test
	public void createLinkToTauFolder() throws Exception {
		IJavaProject jProject = TestSupport.javaProject("Linked");
		File ttp = File.createTempFile("model", ".ttp");
		try (Tau tau = new Tau()) {
			// Arguments are the Java project, the Tau project folder, the file name and the .ttp
			// file to link. The file appears in the project as a link, and the folder is
			// remembered for the project.
			assertEquals("#SUCCESS#", tau.ask(1, "CreateLinkToTauFolder", "Linked", "/tau/project", "model.ttp", ttp.getPath()).get(0));
			// Three lines are read: the problem pair for the missing project, then the first line
			// of the following GetDefaultProjectLocation reply.
			assertEquals(Arrays.asList("#PROBLEM#", "Error while creating a link to Tau project: No project 'Missing' found", "#SUCCESS#"),
					tau.ask(3, "CreateLinkToTauFolder", "Missing", "/tau/project", "model.ttp", ttp.getPath(), "GetDefaultProjectLocation"));
		}
		assertTrue(jProject.getProject().getFile("model.ttp").isLinked());
		assertEquals("/tau/project", TauUtils.getInstance().getTauProjectDir(null, new StructuredSelection(jProject), false));
	}

	@Test
	public void getDefaultProjectLocationAndSetTauLocation() throws Exception {
		try (Tau tau = new Tau()) {
			// GetDefaultProjectLocation answers with the workspace location as its second line.
			assertEquals(Arrays.asList("#SUCCESS#", Platform.getLocation().toString()), tau.ask(2, "GetDefaultProjectLocation"));
			assertEquals("#SUCCESS#", tau.ask(1, "SetTauLocation", "/opt/tau").get(0));
		}
		// The path set through the port is read back unchanged.
		assertEquals("/opt/tau", TauUtils.getInstance().getTauInstallationDir(false));
	}

	@Test
	public void refreshResource() throws Exception {
		IProject project = TestSupport.javaProject("Refreshed").getProject();
		// Written through java.nio, so the workspace does not know the file until RefreshResource
		// runs.
		Files.write(project.getLocation().append("outside.txt").toFile().toPath(), "x".getBytes());
		try (Tau tau = new Tau()) {
			assertEquals("#SUCCESS#", tau.ask(1, "RefreshResource", "/Refreshed").get(0));
			assertEquals(Arrays.asList("#PROBLEM#", "Error while refreshing a resource: No resource '/Nowhere' found"),
					tau.ask(2, "RefreshResource", "/Nowhere"));
		}
		assertTrue(project.getFile("outside.txt").exists());
	}

	@Test
	public void getProjectSourceLocations() throws Exception {
		IProject project = TestSupport.javaProject("Sources").getProject();
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("Plain");
		plain.create(null);
		plain.open(null);
		try (Tau tau = new Tau()) {
			// The reply is success, then the number of locations, then each location; this test
			// project has one, its own folder.
			assertEquals(Arrays.asList("#SUCCESS#", "1", project.getLocation().toString()), tau.ask(3, "GetProjectSourceLocations", "/Sources"));
			assertEquals("#PROBLEM#", tau.ask(2, "GetProjectSourceLocations", "/Nowhere").get(0));
			// A project without the Java nature gives a problem, and the next command in the
			// request still succeeds.
			List<String> answer = tau.ask(3, "GetProjectSourceLocations", "/Plain", "GetDefaultProjectLocation");
			assertEquals("#PROBLEM#", answer.get(0));
			assertEquals("#SUCCESS#", answer.get(2));
		}
	}

	private String activeEditorTitle() {
		IEditorPart editor = page().getActiveEditor();
		return editor == null ? null : editor.getTitle();
	}

	private IWorkbenchPage page() {
		// Uses the first workbench window; it must run on the display thread, which the ui call
		// arranges.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	@Test
	public void navigateToJavaElement() throws Exception {
		TestSupport.javaProject("Navigated");
		try (Tau tau = new Tau()) {
			assertEquals("#SUCCESS#", tau.ask(1, "NavigateToJavaElement", "/Navigated", "pk.Foo", "type").get(0));
			// The editor may open after the reply arrives, so the test polls on the display thread
			// until Foo.java is the active editor.
			waitFor(() -> "Foo.java".equals(ui(this::activeEditorTitle)));
			assertEquals("#SUCCESS#", tau.ask(1, "NavigateToJavaElement", "/Navigated", "pk", "package").get(0));
			waitFor(() -> ui(() -> page().findView("org.eclipse.jdt.ui.PackageExplorer")) != null);

			assertEquals(Arrays.asList("#PROBLEM#", "Error while locating Java element: No resource '/Nowhere' found"),
					tau.ask(2, "NavigateToJavaElement", "/Nowhere", "pk.Foo", "type"));
			// The element kind is matched with case, so Type is rejected while type works.
			assertEquals(Arrays.asList("#PROBLEM#", "Error while locating Java element: Wrong element kind"),
					tau.ask(2, "NavigateToJavaElement", "/Navigated", "pk.Foo", "Type"));
			assertEquals(Arrays.asList("#PROBLEM#", "Error while locating Java element: No element found with qualified name 'pk.Bar'"),
					tau.ask(2, "NavigateToJavaElement", "/Navigated", "pk.Bar", "type"));
		}
	}

	@Test
	public void quitAndAckEndTheConnection() throws Exception {
		try (Tau tau = new Tau()) {
			// Quit answers success and then ends the connection, so the second line read is null.
			assertEquals(Arrays.asList("#SUCCESS#", null), tau.ask(2, "Quit"));
		}
		try (Tau tau = new Tau()) {
			// AckFromTau ends the connection without any reply.
			assertNull(tau.ask(1, "AckFromTau").get(0));
		}
		try (Tau tau = new Tau()) {
			// A new connection still works, so neither command closes the plug-in's port.
			assertEquals("#SUCCESS#", tau.ask(1, "GetDefaultProjectLocation").get(0));
		}
	}
}
