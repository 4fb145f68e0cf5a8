/*
 * Reads commands from a line-based stream, one per line, and hands each to the ITauCommand handler
 * registered under exactly that id. Handlers call back into this processor to read their parameter
 * lines and to write results or status lines. The constructor registers the default command set,
 * so it must run before processCommands. The processCommands loop ends when the stream runs out,
 * when stopProcessing sets the flag, or when "AckFromTau" arrives. Status replies are a marker
 * line, "#PROBLEM#" or "#SUCCESS#", and a problem marker is followed by its message line.
 */
package com.torlavex.taug2integration;

import com.torlavex.taug2integration.commands.CreateLinkToTauFolderCommand;
import com.torlavex.taug2integration.commands.CreateProjectCommand;
import com.torlavex.taug2integration.commands.GetDefaultProjectLocationCommand;
import com.torlavex.taug2integration.commands.GetProjectSourceLocationsCommand;
import com.torlavex.taug2integration.commands.NavigateToJavaElementCommand;
import com.torlavex.taug2integration.commands.QuitCommand;
import com.torlavex.taug2integration.commands.RefreshResourceCommand;
import com.torlavex.taug2integration.commands.SetTauLocationCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Processor class for handling commands received from one Tau Developer
 */
public class CommandProcessor {
	
	private boolean bStopProcessing = false;
	private BufferedReader in = null;
	private PrintWriter out = null;
	/**
	 * Maps command id strings to handlers, and lookups are case-sensitive, unlike the check for
	 * AckFromTau.
	 */
	private HashMap regCommands = new HashMap();
	
	public CommandProcessor(BufferedReader in, PrintWriter out) {
		super();
		this.in = in;
		this.out = out;
		registerDefaultCommandSet();
	}
	
	public void reportProblem(String p) {
		System.err.println("Tau Integration problem: " + p);
		EclipseRemoteAccess.getInstance().logg(p + "\n");
		//relay to Tau
		out.println("#PROBLEM#");
		out.println(p);
		out.flush();
	}
	
	public void reportSuccess() {
		//relay to Tau
		out.println("#SUCCESS#");
		out.flush();
	}
	
	public String readParameter() throws IOException {
		return in.readLine();
	}
	
	public String readOptionalParameter() throws IOException {
		//will read one line with "0" or "1" to indicate if there will be a line with parameter
		String isPresent = in.readLine();
		// Any first line other than "0" counts as present, so "1" or anything else leads to
		// reading one more line.
		if (isPresent.compareTo("0") == 0)
			return null;
		else
			return in.readLine();
	}
	
	public void returnValue(String result)throws IOException {
		out.println(result);
		out.flush();
	}
	
	public void returnValues(String[] result) throws IOException {
		//will return an array of strings but will write the length first again
		out.println(result.length);
		for (int i=0; i < result.length; i++)
		  out.println(result[i]);
		out.flush();
	}
	
	public void registerCommand(ITauCommand c) {
		//register command with command processor
		//fetch id
		String id = c.getTauCommandID();
		//if existing by the same name - report error
		if (regCommands.get(id) != null) {
			// A duplicate id keeps the first handler, and the problem is also sent to the peer on
			// the output stream.
			reportProblem("Command with id '" + id + "'is already registered!");
		} else {
			regCommands.put(id, c);
		}
	}
	
	private boolean registerDefaultCommandSet() {
		
		//register default set of commands
		registerCommand(new CreateProjectCommand(this));
		registerCommand(new CreateLinkToTauFolderCommand(this));
		registerCommand(new GetDefaultProjectLocationCommand(this));
		registerCommand(new SetTauLocationCommand(this));
		registerCommand(new RefreshResourceCommand(this));
		registerCommand(new GetProjectSourceLocationsCommand(this));
		registerCommand(new NavigateToJavaElementCommand(this));
		registerCommand(new QuitCommand(this));
		return true;
	}
	
	
	public void stopProcessing() {
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (Exception ex) {
			EclipseRemoteAccess.getInstance().logg("Error in cp: " +  ex);
		}
		// The loop in processCommands tests this flag only before each read, so a running command
		// finishes first.
		bStopProcessing = true;
	}
	
	public void processCommands() {
		String strTauCommand = null;
		ITauCommand tauCommand = null;
		EclipseRemoteAccess.getInstance().logg("Starts processing messages.");
		try {
			while (!bStopProcessing && (strTauCommand = in.readLine()) != null){
				System.out.println("Tau: " + strTauCommand);
				EclipseRemoteAccess.getInstance().logg("in to command processor: " + strTauCommand + "\n");
				// The ack ends processing without any reply to the peer.
				if (strTauCommand.equalsIgnoreCase("AckFromTau")){
					EclipseRemoteAccess.getInstance().logg("ack received.\n");
					bStopProcessing = true;
					return;
				} else {
				  //map against known commands
					tauCommand = (ITauCommand) regCommands.get(strTauCommand);
					// An unknown id gets a problem reply, and the loop goes on to read the next
					// command.
					if (tauCommand == null)
						reportProblem("Unknown command");
					else
						tauCommand.doCommand();
				}
			}
		} catch (IOException e) {
			// A read error ends processing quietly, and the caller then closes the connection.
			EclipseRemoteAccess.getInstance().logg("Exception in processCommands:\n" +  e);
		}
	}
}
