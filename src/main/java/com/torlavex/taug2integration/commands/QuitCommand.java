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
		// Stops the command loop first. The success reply for this command is sent afterwards.
		cProcessor.stopProcessing();
		cProcessor.reportSuccess();
	}
}
