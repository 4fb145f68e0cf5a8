/*
 * Handles GetDefaultProjectLocation by reading no parameters and replying with success followed by
 * the workspace root location as a single string value.
 */
package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.ITauCommand;

import java.io.IOException;

import org.eclipse.core.runtime.Platform;

public class GetDefaultProjectLocationCommand implements ITauCommand {
	public String getTauCommandID(){
		return "GetDefaultProjectLocation";
	}
	
	private CommandProcessor cProcessor=null;
	
	public GetDefaultProjectLocationCommand(CommandProcessor cp) {
		cProcessor=cp;
	}

	public void doCommand() throws IOException
	{
		cProcessor.reportSuccess();
		cProcessor.returnValue(Platform.getLocation().toString());
	}
}
