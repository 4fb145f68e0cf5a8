package com.torlavex.taug2integration.commands;

import com.torlavex.taug2integration.CommandProcessor;
import com.torlavex.taug2integration.ITauCommand;

public class QuitCommand implements ITauCommand {

	public String getTauCommandID(){
		return "Quit";
	}
	
	private CommandProcessor cProcessor=null;
	
	public QuitCommand(CommandProcessor cp) {
		cProcessor = cp;
	}
	
	public void doCommand()
	{
		// The success reply is sent before the command loop stops and closes the connection.
		cProcessor.reportSuccess();
		cProcessor.stopProcessing();
	}
}
