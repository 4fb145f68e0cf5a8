package com.torlavex.taug2integration;

import com.torlavex.taug2integration.utils.TauUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The handshaker - When establishing ways of communication between Tau and Eclipse
 * 
 * This class takes care of the initial handshaking in the Tau/Eclipse integration.
 * 
 * Protocol
 * - One side creates a temporary listen port
 * - The other side is started with the command line parameter: -Integration &lt;temporary port&gt;
 *   and connects to that port
 * - Eclipse sends its protocol version and listening port over the temporary connection
 * - Tau sends its protocol version and listening port back
 * - The temporary connection is closed
 *  
 */

public class Handshaker extends Thread {

	private static Handshaker handshaker = null;	//Not final so that reset() can replace it
	private ServerSocket tempListeningSocket = null;
	private Socket tempSocket = null;
	private String strServerAddress = "127.0.0.1";
	private String m_strTauStartFlag = "-Integration";
	private String PROTOCOLVERSION = "1";
	private RAXSession raxSession = RAXSession.getInstance();
	private int nTempPort = -1;
	private BufferedReader in = null;
	private PrintWriter out = null;
	public int RAXERROR = -1;
	private boolean bTempSocketEnabled = false;
	private boolean bHasSent = false;

	public static Handshaker getInstance() {
		if (handshaker == null)
			handshaker = new Handshaker();
		return handshaker;
	}

	//Replaces the singleton instance with a fresh one.
	public static void reset() {
		handshaker = new Handshaker();
	}
	
	/**
	 * Initiate the handshaking, launching Tau from Eclipse
	 */
	public void initiate() {
		RAXSession.getInstance().setTauListeningPort(RAXERROR);
		if (createTemporaryPort()) {
			launchTau(null);
		}
	}
	
	/**
	   * Initiate the handshaking with parameters, launching Tau from Eclipse.
	   */
	public boolean initiateWithParameters(String commandLineParameters) {
	    RAXSession.getInstance().setTauListeningPort(RAXERROR);
	    if (createTemporaryPort()) {
	    	return launchTau(commandLineParameters);  //possibly with null commandLineParameters
	    }
	    return false;
	}

	/**
	 * Respond to the handshaking initiated from Tau
	 */
	public void respond(int temporaryPort) {
		EclipseRemoteAccess.getInstance().logg("Responing to handshake. \n");
		RAXSession.getInstance().setTauListeningPort(RAXERROR);
		
		if (connectToTempPort(temporaryPort)) {
			sendJavaPort(raxSession.getEclipseListeningPort());
			processIncomingPort();
		}
	}

	public boolean createTemporaryPort() {
		if (!bTempSocketEnabled) {
			try {
				tempListeningSocket = new ServerSocket(0, 5, InetAddress
						.getByName(strServerAddress));
				nTempPort = tempListeningSocket.getLocalPort();
				EclipseRemoteAccess.getInstance().logg(
						"Temporary port created: " + nTempPort + "\n");
				bTempSocketEnabled = true;
				start();
			} catch (Exception e) {
				EclipseRemoteAccess.getInstance().logg("\nERROR: \n" + e);
				return false;
			}
		}
		return true;
	}

	private boolean connectToTempPort(int tmpPort) {
		EclipseRemoteAccess.getInstance().logg(
				"Connecting to temp port: " + tmpPort + "\n");
		try {
			tempSocket = new Socket(InetAddress.getByName(strServerAddress),
					tmpPort);
			in = new BufferedReader(new InputStreamReader(tempSocket.getInputStream(), "UTF-8"));
			out = new PrintWriter(new OutputStreamWriter(tempSocket.getOutputStream(), "UTF-8"));
			EclipseRemoteAccess.getInstance().logg("Connectiion done. \n");
		} catch (Exception e) {
			EclipseRemoteAccess.getInstance().logg(
					"Connectiion failed:" + e + "\n");
			return false;
		}
		return true;
	}

	private void sendJavaPort(int port) {
		// message: version <protocol version>\nport <port>\n
		String strOut = "version " + PROTOCOLVERSION + "\nport " + port + "\n";
		out.write(strOut);
		out.flush();
		bHasSent = true;
		if (raxSession.getTauListeningPort() != RAXERROR) {
			EclipseRemoteAccess.getInstance().logg("CLosing down post send -----***************--------");
			closeTemporarySocket();
		}
	}

	/**
	 * Launches TE.
	 * 
	 * @param commandLineParameters or null
	 * @return true if seems OK
	 */
	private boolean launchTau(String commandLineParameters) {
		EclipseRemoteAccess.getInstance().logg("Launching Tau from handshaker. \n");
		String tauDir = TauUtils.getInstance().getTauInstallationDir();
		if (tauDir != null) {
			IPath tauExecutable = new Path(tauDir);
			tauExecutable = tauExecutable.append(TauUtils.getInstance()
					.getReleaseOrDebugExecutable());
			try {
				String launchString = tauExecutable.toOSString() + " "
						+ m_strTauStartFlag + " " + nTempPort;
				// An argument list keeps a path with spaces whole; a quoted parameter is one argument
				List<String> launchArgs = new ArrayList<String>(Arrays.asList(tauExecutable.toOSString(), m_strTauStartFlag, String.valueOf(nTempPort)));
				if (commandLineParameters != null) {
					launchString +=  " " + commandLineParameters;
					Matcher parameter = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLineParameters);
					while (parameter.find())
						launchArgs.add(parameter.group(1) != null ? parameter.group(1) : parameter.group(2));
				}
				EclipseRemoteAccess.getInstance().logg("LaunchString: " + launchString + " \n");
				Process p = Runtime.getRuntime().exec(launchArgs.toArray(new String[0]));
				// any error message?
				StreamGobbler errorGobbler = new StreamGobbler(this, p.getErrorStream(), "ERROR");
				// any output?
				StreamGobbler outputGobbler = new StreamGobbler(this, p.getInputStream(), "OUTPUT");

				// kick them off
				errorGobbler.start();
				outputGobbler.start();

			} catch (Exception e) {
				MessageDialog.openError(null, "Tau Error", "A problem occured while launching Tau Developer. \nHave you specified the correct Tau location?");
				e.printStackTrace();
				EclipseRemoteAccess.getInstance().logg(e.getMessage());
				return false;
			}
		}
		return true;
	}	

	/**
	 * Parse the incoming port from Tau
	 */
	private void processIncomingPort() {
		String strMessage = null;
		String strRemoteTauVersion = "";
		String[] strAr = null;
		EclipseRemoteAccess.getInstance().logg("Starts processing incoming messages. \n  ");
		try {
			while ((strMessage = in.readLine()) != null) {
				strAr = strMessage.split(" ");
				if (strAr[0].equalsIgnoreCase("version")) {
					strRemoteTauVersion = strAr[1];
					if (!strRemoteTauVersion.equalsIgnoreCase(PROTOCOLVERSION)) {
						EclipseRemoteAccess.getInstance().logg(
								"\n Wrong integration version: Tau/Eclipse \n"
										+ " Communication not possible. \n");
						closeTemporarySocket();
						return;
					}
				} else if (strAr[0].equalsIgnoreCase("port")) {
					raxSession.setTauListeningPort(new Integer(strAr[1])
							.intValue());
					EclipseRemoteAccess.getInstance().logg(
							"Parsing done. Port: "
									+ raxSession.getTauListeningPort()
									+ " version: " + strRemoteTauVersion + "\n");

					if (bHasSent) closeTemporarySocket(); // if we sent our port first!
					
					return;
				}
			}
		} catch (IOException e) {
			EclipseRemoteAccess.getInstance().logg(
					"ERROR: : " + e + " \n  ");
		} catch (Exception e) {
			EclipseRemoteAccess.getInstance().logg("\nERROR: " + e);
		}
	}
	
	
	private void closeTemporarySocket(){
		EclipseRemoteAccess.getInstance().logg("Closing down temporary socket. \n");
		bTempSocketEnabled = false; //will cause run() to exit!!!
		try {
			out.close();
			in.close();
			out = null;
			in = null; 
			if (tempSocket != null) {
				tempSocket.close();
				tempSocket= null;
			}
			if (tempListeningSocket != null) {
				tempListeningSocket.close();
				tempListeningSocket = null;
			}
			
		} catch (Exception e) {
			EclipseRemoteAccess.getInstance().logg ("ERROR closing down temporary socket: " + e);
		}
	}
	
	
	public void run() {
		String newUser;
		while (bTempSocketEnabled) {
			try {
				tempSocket = tempListeningSocket.accept();
				newUser = "Temp user from [" + tempSocket.getInetAddress() + ":" + tempSocket.getPort() + "] to [" +
		                   tempSocket.getLocalAddress() + ":" + tempSocket.getLocalPort() + "]";
				EclipseRemoteAccess.getInstance().logg(newUser + "\n");
				in = new BufferedReader(new InputStreamReader(tempSocket
						.getInputStream(), "UTF-8"));
				out = new PrintWriter(new OutputStreamWriter(tempSocket
						.getOutputStream(), "UTF-8"));

				// give Tau this machines java port
				sendJavaPort(raxSession.getEclipseListeningPort());
				// get TAUS Java port in return
				processIncomingPort();

			} catch (SocketException e) {
				//end of all!
				closeTemporarySocket();
			} catch (IOException e) {
				e.printStackTrace();
				EclipseRemoteAccess.getInstance().logg(e.getMessage());
			}
		}
	}

	/**
	 * StreamGobbler is a utility class for reading the output from the 
	 * process we create and launch for Tau.
	 */
	static class StreamGobbler extends Thread
	{
	    InputStream is;
	    String type;
	    OutputStream os;
		final Handshaker handshaker;
	    
	    StreamGobbler(final Handshaker handshaker, InputStream is, String type)
	    {
	    	this(handshaker, is, type, null);
	    }
	    
	    StreamGobbler(final Handshaker handshaker, InputStream is, String type, OutputStream redirect)
	    {
	  		this.handshaker = handshaker;
	        this.is = is;
	        this.type = type;
	        this.os = redirect;
	    }
	    
	    public void run()
	    {
	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line=null;
	            while ( (line = br.readLine()) != null)
	            {
	            	EclipseRemoteAccess.getInstance().logg(line);
	            }
	        } catch (IOException ioe)
	          {
	            ioe.printStackTrace();  
	          }
	    }
	}

}
