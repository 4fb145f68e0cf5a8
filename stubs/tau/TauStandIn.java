// A stand-in for the Tau modelling tool, not Tau itself: it plays Tau's side of the integration
// protocol (the handshake of Handshaker, and command lines to CommandProcessor) so that the
// plug-in can be run and tried without Tau. Written from the plug-in's own code.
//
//   tau -Integration <port> [args]   as Eclipse starts Tau: trade ports over <port>, print args
//   tau <command that starts the IDE> starts it with -Integration <temporary port> appended
//
// Then each line typed on standard input goes to Eclipse's port, and every line that comes back
// is printed; every line that Eclipse sends to this Tau's own port is printed too. It ends when
// its standard input ends.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TauStandIn {

	static final String PROTOCOL_VERSION = "1";
	static InetAddress host;
	static ServerSocket tauSocket;
	static int eclipsePort = -1;
	static Socket eclipseConnection;
	static PrintWriter toEclipse;

	public static void main(String[] args) throws Exception {
		host = InetAddress.getByName("127.0.0.1");
		tauSocket = new ServerSocket(0, 5, host);
		if (args.length >= 2 && args[0].equals("-Integration")) {
			System.out.println("Tau stand-in started by Eclipse, args: " + String.join(" ", Arrays.asList(args).subList(2, args.length)));
			tradePorts(new Socket(host, Integer.parseInt(args[1].trim())));
		} else if (args.length > 0) {
			ServerSocket temporary = new ServerSocket(0, 5, host);
			List<String> command = new ArrayList<String>(Arrays.asList(args));
			command.add("-Integration");
			command.add(String.valueOf(temporary.getLocalPort()));
			System.out.println("Tau stand-in starting: " + String.join(" ", command));
			new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			tradePorts(temporary.accept());
			temporary.close();
		} else {
			System.err.println("usage: tau -Integration <port> [args] | tau <command that starts Eclipse>");
			System.exit(2);
		}
		System.out.println("Handshake done: Eclipse port " + eclipsePort + ", Tau port " + tauSocket.getLocalPort());
		Thread listener = new Thread() {
			public void run() {
				listen();
			}
		};
		listener.setDaemon(true);
		listener.start();

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			sendToEclipse(line);
		}
		System.exit(0);
	}

	// Eclipse sends its version and port first, on either side of the handshake; Tau answers with its own
	static void tradePorts(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		String line;
		while (eclipsePort == -1 && (line = in.readLine()) != null) {
			String[] words = line.trim().split(" ");
			if (words[0].equals("version") && !words[1].equals(PROTOCOL_VERSION)) {
				System.out.println("Wrong protocol version from Eclipse: " + words[1]);
			} else if (words[0].equals("port")) {
				eclipsePort = Integer.parseInt(words[1]);
			}
		}
		out.write("version " + PROTOCOL_VERSION + "\nport " + tauSocket.getLocalPort() + "\n");
		out.flush();
		socket.close();
		if (eclipsePort == -1) {
			System.err.println("Handshake failed: no port from Eclipse");
			System.exit(1);
		}
	}

	// A connection ended by Eclipse (Quit, AckFromTau) is opened anew for the next line
	static synchronized void sendToEclipse(String line) throws IOException {
		if (eclipseConnection == null || eclipseConnection.isClosed()) {
			final Socket socket = new Socket(host, eclipsePort);
			eclipseConnection = socket;
			toEclipse = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			new Thread() {
				public void run() {
					printLines(socket, "Eclipse: ");
				}
			}.start();
		}
		toEclipse.println(line);
		toEclipse.flush();
	}

	static void listen() {
		while (true) {
			try {
				printLines(tauSocket.accept(), "To Tau: ");
			} catch (IOException e) {
				return;
			}
		}
	}

	static void printLines(Socket socket, String prefix) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(prefix + line);
			}
			socket.close();
		} catch (IOException e) {
			System.out.println(prefix + "connection ended: " + e.getMessage());
		}
	}
}
