package com.torlavex.taug2integration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The Eclipse side of the connection to Tau: launches Tau, or sends scripts to the listening port
 * that Tau gave in the handshake.
 */
public class TauRemoteAccess {

	private static TauRemoteAccess tRAX = null;
	private String strTauServer = "127.0.0.1";
	private RAXSession raxSession = RAXSession.getInstance();

	private TauRemoteAccess() {
	}

	public static TauRemoteAccess getInstance() {
		if (tRAX == null)
			tRAX = new TauRemoteAccess();
		return tRAX;
	}

	/**
	 * Launches Tau with the given parameters when no Tau is known yet. A handshaker runs once, so a
	 * fresh one is used for each launch.
	 * 
	 * @return true if Tau was launched, false if a Tau is already known
	 */
	public static boolean launchTauWithParameters(String commandLineParameters) {
		if (RAXSession.getInstance().getTauListeningPort() != EclipseRemoteAccess.RAXERROR)
			return false;
		Handshaker.reset();
		return Handshaker.getInstance().initiateWithParameters(commandLineParameters);
	}

	/**
	 * Sends the script to Tau's listening port without waiting for an answer.
	 */
	public void sendCommandToTauNoAck(String script) {
		try {
			Socket socket = new Socket(InetAddress.getByName(strTauServer), raxSession.getTauListeningPort());
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			out.write(script);
			out.flush();
			socket.close();
		} catch (IOException e) {
			EclipseRemoteAccess.getInstance().logg("Error sending command to Tau: " + e + "\n");
		}
	}
}
