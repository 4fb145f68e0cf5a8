package com.torlavex.taug2integration;

import java.io.IOException;

/**
 * Interface for a Tau/Eclipse command (function)
 */
public interface ITauCommand {
	public String getTauCommandID();
	public void doCommand() throws IOException;
}
