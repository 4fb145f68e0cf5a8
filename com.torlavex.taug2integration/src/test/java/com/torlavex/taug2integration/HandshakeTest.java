/*
 * Tests the plug-in's side of the Tau link: that the started plug-in answers on its port and
 * writes to its log, both directions of the startup handshake, and that opening a model sends an
 * OpenDocument script to Tau's port. The tests share the RAXSession singleton, so the stored Tau
 * port is cleared after each one.
 */
package com.torlavex.taug2integration;

import static com.torlavex.taug2integration.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavex.taug2integration.TestSupport.Tau;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Start, the handshakes both ways, and the script that opens a file in Tau.
 */
public class HandshakeTest {

	private final RAXSession session = RAXSession.getInstance();

	@AfterEach
	public void forgetTau() {
		session.setTauListeningPort(-1);
	}

	@Test
	public void startOpensPortThatAnswersTau() throws Exception {
		assertNotNull(TauG2IntegrationPlugin.getDefault());
		try (Tau tau = new Tau()) {
			// An unknown command still gets a two-line problem reply, which shows that the port is
			// open and answering.
			assertEquals(Arrays.asList("#PROBLEM#", "Unknown command"), tau.ask(2, "NoSuchCommand"));
		}
		// TAU_ECLIPSE_DEBUG is set, beside a multi-line variable, by the test configuration
		List<String> logged = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		TauG2IntegrationPlugin.getDefault().getLog().addLogListener(listener);
		// logg writes to the plug-in log, since the listener captures exactly this one message.
		EclipseRemoteAccess.getInstance().logg("logged for Tau");
		TauG2IntegrationPlugin.getDefault().getLog().removeLogListener(listener);
		assertEquals(Arrays.asList("logged for Tau"), logged);
	}

	/** Answers as Tau on a temporary port that Eclipse connects to; returns what Eclipse sent. */
	private String[] respondAsTau(String version) throws Exception {
		// Binds a free loopback port with a backlog of one; Eclipse's respond connects here as if
		// this were Tau's handshake port.
		try (ServerSocket temporary = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread eclipse = new Thread(() -> Handshaker.getInstance().respond(temporary.getLocalPort()));
			// getInstance is called inside the thread, after this reset, so the thread gets a
			// fresh handshaker.
			Handshaker.reset();
			eclipse.start();
			try (Socket socket = temporary.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Eclipse speaks first: a version line, then the port that Eclipse listens on.
				String[] sent = { in.readLine(), in.readLine() };
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.println("version " + version);
				out.println("port 4711");
				// Waits for Eclipse to read the reply and store Tau's port before the caller
				// checks the session.
				eclipse.join(10000);
				return sent;
			}
		}
	}

	@Test
	public void tauStartsEclipse() throws Exception {
		String[] sent = respondAsTau("1");
		assertEquals("version 1", sent[0]);
		assertEquals("port " + session.getEclipseListeningPort(), sent[1]);
		// Version 1 is accepted and Tau's port 4711 is stored.
		assertEquals(4711, session.getTauListeningPort());

		session.setTauListeningPort(-1);
		respondAsTau("2");
		// With version 2 the port is not stored and stays -1.
		assertEquals(-1, session.getTauListeningPort());
	}

	@Test
	public void eclipseStartsTau() throws Exception {
		// a Tau location with a space in its path, as Set Tau Location stores it: checked first, which picks bin/tau
		File tauDir = new File(Files.createTempDirectory("tau").toFile(), "Tau dir");
		// The link named Tau dir gives a path with a space in it that points at the STAND_IN
		// installation.
		Files.createSymbolicLink(tauDir.toPath(), new File(TestSupport.STAND_IN).toPath());
		assertTrue(TauUtils.getInstance().isValidTauInstallationDir(tauDir.getPath()));
		TauUtils.getInstance().setTauInstallationDir(tauDir.getPath());
		// Launches because no Tau port is known; waitFor then lasts until the launched Tau
		// completes its handshake and its port is stored.
		assertTrue(TauRemoteAccess.launchTauWithParameters("\"/tmp/m.u2\""));
		waitFor(() -> session.getTauListeningPort() > 0);
		// With a port known, a second launch is refused.
		assertFalse(TauRemoteAccess.launchTauWithParameters("\"/tmp/m.u2\""));
	}

	@Test
	public void openFileInRunningTau() throws Exception {
		try (ServerSocket tauPort = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			session.setTauListeningPort(tauPort.getLocalPort());
			TauUtils.openFileInTAU(new Path("/models/a b.u2"));
			try (Socket socket = tauPort.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// The script is framed by %% lines, and the path is quoted so its space survives.
				assertEquals("%%", in.readLine());
				assertEquals("OpenDocument \"/models/a b.u2\"", in.readLine());
				assertEquals("%%", in.readLine());
			}
		}
	}
}
