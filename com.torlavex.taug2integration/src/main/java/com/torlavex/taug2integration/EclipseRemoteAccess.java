package com.torlavex.taug2integration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

/**
 * The actual connection point, accessible from Tau.
 * 
 *  Creates the actual listening port on which Tau connects and sends its commands.
 *  
 *  If the parameter -Integration &lt;port&gt; IS PRESENT, it means Tau requested the launch,
 *  and Eclipse now responds to the handshake on that temporary port.
 * 
 */

public class EclipseRemoteAccess extends Thread {

	public static int RAXERROR = -1;
	private static EclipseRemoteAccess eRAX = null;
	private boolean bEnabled = false;
	private String strInServer = "127.0.0.1";
	private static String PORTKEY = "-Integration";
	private ServerSocket TauG2Socket = null;
	private BufferedReader in;
	private PrintWriter out;
	private RAXSession raxSession = RAXSession.getInstance();
	private String LOG = "DONNO";
	private CommandProcessor cProcessor;
	private Socket socket;
	private TauG2IntegrationPlugin plugin;

	private EclipseRemoteAccess() {
		super("Tau EclipseRemoteAccess listener");
	}

	public static EclipseRemoteAccess getInstance() {
		if (eRAX == null)
			eRAX = new EclipseRemoteAccess();
		return eRAX;
	}
	
	/**
	 * 
	 * @return the temporary port following PORTKEY on the command line, or RAXERROR if none
	 *         (Tau has then not initiated the launching event).
	 */
	private int checkCmdLine() {
		Integer tmpPort = null;
		String[] cmdArgs = Platform.getCommandLineArgs();
		  //Debug
      for (int k = 0; k < cmdArgs.length; k++)
        logg("Start parameter " + k + " :" + cmdArgs[k] +  "  \n");
		try {
			for (int i = 0; i < cmdArgs.length ; i++) {
				if ( cmdArgs[i].equals(PORTKEY)) 
					tmpPort = new Integer(cmdArgs[i + 1].trim());
			}
			if (tmpPort == null)
				return RAXERROR;
			else
				return tmpPort.intValue();
		} catch (Exception e) {
			System.out.println(e);
			return RAXERROR;
		}
	}

	public void enableRemoteAccess(TauG2IntegrationPlugin pluginIn) {
		plugin =  pluginIn;
		enableRemoteAccess();
	}

	public void enableRemoteAccess() {
		logg("\n\n\n-------------\n\n\n");
		logg("Integration plug-in loaded. \n");
		logg("OS: " + System.getProperty("os.name").toLowerCase() + "\n");
		int nPort = createListeningPort();
		if (!raxSession.setEclipseListeningPort(nPort)) {
			logg("Error setting up the eclipse port \n");
			return;
		}
		if (raxSession.getEclipseListeningPort() != RAXERROR) {
			int tempPort = checkCmdLine();
			if (tempPort != RAXERROR) {
				// is a tau launch!
				logg("eRAX decision: Tau initiated the launch \n");
				Handshaker.getInstance().respond(tempPort);
			}
		} else
			logg("Error opening eclipse socket. \n");

	}

	private int createListeningPort() {
		if (bEnabled)
			return RAXERROR;
		else {
			try {
				TauG2Socket = new ServerSocket(0, 5, InetAddress
						.getByName(strInServer));
				bEnabled = true;
				logg("Eclipse listening port created: " + TauG2Socket.getLocalPort() + "\n");
				start();
				return TauG2Socket.getLocalPort();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
				System.out
						.println("Tau Integration: Error while creating socket for Tau connections");
				return RAXERROR;
			}
		}
	}

	public void disableRemoteAccess() {
		try {
			bEnabled = false;
			if (TauG2Socket != null) {
				TauG2Socket.close();
				TauG2Socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			System.out
					.println("Tau Integration: Error while closing socket for Tau connections");
		}
	}

	/**
	 * This method reads the logging boolean. If the environment variable is set, logging is done. Else not.
	 */
	private boolean checkLogVariable() {
		String strVar = "TAU_ECLIPSE_DEBUG";
		try {
			Process p = null;
			Properties envVars = new Properties();
			Runtime r = Runtime.getRuntime();
			String OS = System.getProperty("os.name").toLowerCase();
			if (OS.indexOf("windows 9") > -1) {
				p = r.exec("command.com /c set");
			} else if ((OS.indexOf("nt") > -1) || (OS.indexOf("windows") > -1)) {
				p = r.exec("cmd.exe /c set");
			} else {
				// otherwise assume Unix (thus the use of env)
				p = r.exec("env");
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf('=');
				if (idx < 0)
					continue; // a line of a multi-line value
				String key = line.substring(0, idx);
				String value = line.substring(idx + 1);
				envVars.setProperty(key, value);
			}
			String theVar = envVars.getProperty(strVar);
			if (theVar == null){
				LOG = "NOLOG";
				return false;
			} else{
				LOG = "LOG";
			  return true;
			}
			 
		} catch (Exception e) {
			System.out.println(e);
		}
		return false;
	}
	
	public boolean logg(String str) {
		if (LOG.equalsIgnoreCase("NOLOG"))
			return false;
		else if (LOG.equalsIgnoreCase("DONNO") && (!checkLogVariable()))
			return false;
		else {			
			boolean toFile = false;
			boolean toLog = true;
			if (toFile) {
				File newEntry = new File("Eclipse_Tau_Output.txt");
				try {
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newEntry, true), "ASCII"));
					bw.write(str);
					bw.flush();
					bw.close();
					return true;
				} catch (Exception e) {
					System.out.println(e);
				}
			}
			if (plugin!= null &&  toLog) {
				plugin.log(str);
			}
		}
		return false;
	}
	
	/**
	 * This is the thread of EclipseRemoteAccess. It is started when the listening port is created.
	 * 
	 * It awaits new connections from Tau even after the handshaking is done, and serves each
	 * connection until it is closed.
	 */
	public void run() {
		logg("Listening on actual socket started: " + bEnabled + "\n");
		while (bEnabled) {
			try {
				socket = TauG2Socket.accept();
				String strAccept = "New user from [" + socket.getInetAddress() + ":" + socket.getPort() + "] to [" +
				                   socket.getLocalAddress() + ":" + socket.getLocalPort() + "]";
				logg (strAccept + " \n");
				in = null;
				out = null;
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

				cProcessor = new CommandProcessor(in, out);
				cProcessor.processCommands(); //The main extracting loop
				// will only enter this part when a disconnect is received.
				// cleaning house...
				logg("Closing down the actual socket. \n");
				out.close();
				in.close();
				socket.close();
				socket = null;
			} catch (SocketException e) {
				logg("Error with the permanent socket:\n" + e);
				this.disableRemoteAccess();
			} catch (IOException e) {
				e.printStackTrace();
				logg("Error:\n" + e);
				this.disableRemoteAccess();
			}
		}
	}

}
