/*
 * Holds one shared session record with the Eclipse and Tau listening ports, both starting at -1,
 * and the user name taken from the "user.name" system property. The setters store any value and
 * always return true, including -1, which callers use to mark that no port is known.
 */
package com.torlavex.taug2integration;

public class RAXSession {

	private static RAXSession raxSession = null;
	/**
	 * -1 matches the RAXERROR value that callers compare these ports against.
	 */
	private int NOPORT = -1;
	private int EclipseListeningPort = NOPORT;
	private int TAUListeningPort = NOPORT;
	private String user = "";

	public static RAXSession getInstance() {
		if (raxSession == null)
			raxSession = new RAXSession();
		return raxSession;
	}

	private RAXSession(int EclipsePort, int TauPort, String userIn) {
		EclipseListeningPort = EclipsePort;
		TAUListeningPort = TauPort;
		user = userIn;
	}

	private RAXSession(String userIn) {
		user = userIn;
	}

	private RAXSession() {
		user = System.getProperty("user.name");
	}

	public String getUser() {
		return user;
	}

	public boolean setEclipseListeningPort(int i) {
		EclipseListeningPort = i;
		return true;
	}

	public boolean setTauListeningPort(int i) {
		TAUListeningPort = i;
		return true;
	}

	public int getEclipseListeningPort() {
		return EclipseListeningPort;
	}

	public int getTauListeningPort() {
		return TAUListeningPort;
	}

}
