/*
 * Gives tests three kinds of help: polling a condition until it holds, running code on the SWT
 * display thread and searching widget trees, and a socket client that writes lines to the port
 * RAXSession reports and reads back a fixed number of answer lines. shell() combines waitFor with
 * ui, so the test thread sleeps between polls and each poll step runs on the display thread.
 * javaProject sets the Tau installation directory from the tau.standin property before it creates
 * the project.
 */
package com.torlavex.taug2integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavex.taug2integration.commands.CreateProjectCommand;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * What the tests share: a connection to the plug-in's port that talks as Tau does, UI access from
 * the test thread, and a small Java project.
 */
public class TestSupport {

	/**
	 * Read once when the class loads; it is null if the property is absent, and tests pass it to
	 * setTauInstallationDir.
	 */
	public static final String STAND_IN = System.getProperty("tau.standin");

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for at most 600 rounds, about 60 seconds; the assertion checks the
		// condition once more, so a condition that becomes true during the last sleep still
		// passes.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/** Runs on the display thread and returns the result. */
	public static <T> T ui(Callable<T> callable) {
		List<Object> result = new ArrayList<Object>();
		Display.getDefault().syncExec(() -> {
			try {
				result.add(callable.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) result.get(0);
	}

	public static void onUi(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}

	public static <T> List<T> widgets(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Walks depth-first with the parent before its children, so get(0) in callers is the first
		// match in tree order.
		if (type.isInstance(root))
			found.add((T) root);
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren())
				found.addAll(widgets(child, type));
		return found;
	}

	public static void select(Widget widget) {
		// Only the Selection listeners run, with a blank Event; a Button's checked state is not
		// changed, so callers set it first when it matters.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	public static Shell shell(String title) throws InterruptedException {
		waitFor(() -> ui(() -> findShell(title)) != null);
		return ui(() -> findShell(title));
	}

	private static Shell findShell(String title) {
		for (Shell shell : Display.getDefault().getShells())
			if (title.equals(shell.getText()) && shell.isVisible())
				return shell;
		return null;
	}

	/** A Java project whose root is its source folder, made by the plug-in's own code, holding pk.Foo. */
	public static IJavaProject javaProject(String name) throws Exception {
		TauUtils.getInstance().setTauInstallationDir(STAND_IN);
		IProject project = TauUtils.getInstance().CreateProject(name, Platform.getLocation());
		IJavaProject jProject = new CreateProjectCommand(null).iProjToJavaProj(project);
		project.getFolder("pk").create(true, true, null);
		IFile foo = project.getFile("pk/Foo.java");
		foo.create(new ByteArrayInputStream("package pk;\npublic class Foo {\n\tpublic void bar() {}\n}\n".getBytes()), true, null);
		return jProject;
	}

	/** A connection to the plug-in's listening port, as Tau opens it. */
	public static class Tau implements AutoCloseable {
		private Socket socket;
		private BufferedReader in;
		private PrintWriter out;

		public Tau() throws Exception {
			// The port reads 0 or less until the plug-in is listening, so the constructor waits
			// for it before connecting to the loopback address.
			waitFor(() -> RAXSession.getInstance().getEclipseListeningPort() > 0);
			socket = new Socket("127.0.0.1", RAXSession.getInstance().getEclipseListeningPort());
			socket.setSoTimeout(60000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		}

		/** Sends the lines and returns the given number of answer lines. */
		public List<String> ask(int answers, String... lines) throws Exception {
			for (String line : lines)
				out.println(line);
			out.flush();
			List<String> result = new ArrayList<String>();
			// Reads exactly the requested number of lines; after the stream ends readLine gives
			// null, so the list then holds null entries rather than being shorter.
			for (int i = 0; i < answers; i++)
				result.add(in.readLine());
			return result;
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
