/*
 * Handles SetTauLocation by reading one parameter, storing it as the installation directory
 * through the TauUtils singleton and replying with success; no check is made on the value here.
 */
package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.ITauCommand;
import com.torlavex.taug2integration.utils.TauUtils;

import java.io.IOException;

public class SetTauLocationCommand implements ITauCommand {
	public String getTauCommandID(){
		return "SetTauLocation";
	}
	
	private CommandProcessor cProcessor=null;
	
	public SetTauLocationCommand(CommandProcessor cp) {
		cProcessor=cp;
	}

	public void doCommand() throws IOException
	{
		String tauDir = cProcessor.readParameter();
		TauUtils.getInstance().setTauInstallationDir(tauDir);
		cProcessor.reportSuccess();
	}
}
