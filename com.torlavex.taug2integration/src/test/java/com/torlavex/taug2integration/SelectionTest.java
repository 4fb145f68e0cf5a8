/*
 * Tests the Set Tau Location dialog through the workbench UI, and the TauUtils queries that report
 * a Java selection to Tau: project name, source locations, qualified names, Java version and the
 * stored Tau project folder.
 */
package com.torlavex.taug2integration;

import static com.torlavex.taug2integration.TestSupport.onUi;
import static com.torlavex.taug2integration.TestSupport.ui;
import static com.torlavex.taug2integration.TestSupport.widgets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavex.taug2integration.utils.TauUtils;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

/**
 * Set Tau Location, and what TauUtils tells Tau about the selection.
 */
public class SelectionTest {

	private final TauUtils utils = TauUtils.getInstance();

	@Test
	public void setTauLocationAcceptsOnlyTauInstallations() throws Exception {
		File notTau = Files.createTempDirectory("notTau").toFile();
		// Cleared so that the dialog does not open with a valid directory already in its field.
		utils.setTauInstallationDir("");
		WizardTest.runTauMenuAction("SetTauLocation");
		Shell shell = TestSupport.shell(com.torlavex.taug2integration.actions.SetTauLocation.DIALOG_TITLE);
		Button ok = ui(() -> {
			for (Button button : widgets(shell, Button.class))
				if (button.getText().equals(IDialogConstants.OK_LABEL))
					return button;
			return null;
		});
		// The validator runs on each text change, so OK is disabled for a directory without a Tau
		// executable and enabled for STAND_IN.
		assertFalse(ui(() -> {
			widgets(shell, Text.class).get(0).setText(notTau.getPath());
			return ok.isEnabled();
		}));
		assertTrue(ui(() -> {
			widgets(shell, Text.class).get(0).setText(TestSupport.STAND_IN);
			return ok.isEnabled();
		}));
		onUi(() -> TestSupport.select(ok));
		// Pressing OK is handled on the display thread, so the stored location is polled.
		TestSupport.waitFor(() -> TestSupport.STAND_IN.equals(utils.getTauInstallationDir(false)));
		assertEquals("bin/tau", utils.getReleaseOrDebugExecutable());

		// Once notTau holds binD/tau it passes validation, and the reported executable switches to
		// binD/tau although STAND_IN is still stored: the last directory checked decides.
		new File(notTau, "binD").mkdir();
		new File(notTau, "binD/tau").createNewFile();
		assertTrue(utils.isValidTauInstallationDir(notTau.getPath()));
		assertEquals("binD/tau", utils.getReleaseOrDebugExecutable());
	}

	@Test
	public void selectionInfo() throws Exception {
		IJavaProject jProject = TestSupport.javaProject("Selected");
		IProject project = jProject.getProject();
		IType type = jProject.findType("pk.Foo");
		StructuredSelection typeSelection = new StructuredSelection(type);
		project.getFile("notes.txt").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);

		assertEquals("Selected", utils.getJavaProjectName(typeSelection));
		assertEquals("Selected", utils.getJavaProjectName(new StructuredSelection(project)));
		// The project name is found from a Java element, from the project itself, or from a plain
		// file in it.
		assertEquals("Selected", utils.getJavaProjectName(new StructuredSelection(project.getFile("notes.txt"))));
		assertEquals("{\"" + project.getLocation() + "\"}", utils.getJavaSourceLocations(typeSelection));
		assertEquals("pk.Foo", utils.getFullyQualifiedName(typeSelection));
		// A method's name is appended to its type's qualified name with a dot.
		assertEquals("pk.Foo.bar", utils.getFullyQualifiedName(new StructuredSelection(type.getMethod("bar", new String[0]))));
		assertNull(utils.getFullyQualifiedName(new StructuredSelection("no Java element")));
		assertNull(utils.getJavaProjectName(new StructuredSelection("no Java element")));
		// A text selection in a plain text editor carries no Java element, so no name is returned.
		assertNull(ui(() -> utils.getFullyQualifiedName(((ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage(),
				project.getFile("notes.txt"), "org.eclipse.ui.DefaultTextEditor")).getSelectionProvider().getSelection())));

		jProject.setOption(JavaCore.COMPILER_SOURCE, "1.5");
		assertEquals("JAVA_5", utils.getJavaVersion(typeSelection));
		jProject.setOption(JavaCore.COMPILER_SOURCE, "17");
		// Source level 1.5 maps to JAVA_5, and a later level such as 17 maps to JAVA_6.
		assertEquals("JAVA_6", utils.getJavaVersion(typeSelection));

		// No Tau project folder is stored for a new project, so the empty string comes back until
		// setTauProjectDir runs.
		assertEquals("", utils.getTauProjectDir(null, typeSelection, false));
		utils.setTauProjectDir(project, "/tau/selected");
		assertEquals("/tau/selected", utils.getTauProjectDir(null, typeSelection, false));
	}
}
