/*
 * Stand-in: the web portal server (TLS line protocol of dratevel.TCP_portal) on this machine, port 6010 (the port
 * the web stand-in's port look-up gives). It sends lines ended by \n, as TCP_portal reads them, and leads a session:
 * IDN on connecting, RMDATA after the module's IDN, MODDATA until MODDATAREADY, then CONNECTION_OK and H heartbeats
 * every -Dportal.heartbeat seconds (default 10; 0: none), read at each beat. The module's messages (framed by ~~,
 * the I/O list ended by ||, or the bare heartbeat answer W) are printed as PORTAL> ..., one line each. The latest session is the open one.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

public class Portal {
	public static final int PORT = 6010;

	private static OutputStream session;
	private static volatile boolean connected;
	// (tests) the server hangs: a new session is accepted and gets no IDN
	public static volatile boolean silent;

	static void start(SSLContext tls) throws Exception {
		final ServerSocket server = tls.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Peers.daemon(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					Peers.daemon(() -> serve(socket));
				} catch (Exception e) {
					Console.print("portal: " + e);
					return;
				}
			}
		});
		Peers.daemon(() -> {
			while (true) {
				int seconds = Integer.getInteger("portal.heartbeat", 10);
				try {
					Thread.sleep(1000L * Math.max(seconds, 1));
				} catch (InterruptedException e) {
					return;
				}
				if (seconds > 0 && connected) {
					type("H");
				}
			}
		});
	}

	private static void serve(Socket socket) {
		OutputStream out = null;
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			out = s.getOutputStream();
			synchronized (Portal.class) {
				session = out;
				connected = false;
			}
			if (!silent) {
				type("IDN");
			}
			byte[] buf = new byte[16384];
			StringBuilder message = new StringBuilder();
			int n;
			while ((n = in.read(buf)) > 0) {
				message.append(new String(buf, 0, n, "UTF-8"));
				String m = message.toString();
				if (m.endsWith("~~") || m.endsWith("||") || m.equals("W")) {
					message.setLength(0);
					received(m);
				}
			}
		} catch (IOException e) {
			// the module closed the session
		}
		synchronized (Portal.class) {
			if (session == out) {
				session = null;
				connected = false;
			}
		}
	}

	// one message from the module
	private static void received(String message) {
		Console.print("PORTAL> " + message.replace("\r", " / "));
		String[] fields = message.split("~~");
		String word = fields.length > 1 ? fields[1] : message;
		if (word.equals("IDN")) {
			type("RMDATA");
		} else if (word.equals("RMDATA") || word.equals("MODDATA")) {
			type("MODDATA");
		} else if (word.equals("MODDATAREADY")) {
			type("CONNECTION_OK");
			connected = true;
		}
	}

	// a line the portal operator sends to the module
	public static synchronized void type(String line) {
		if (session == null) {
			Console.print("? portal: the module is not connected");
			return;
		}
		try {
			session.write((line + "\n").getBytes("UTF-8"));
			session.flush();
		} catch (IOException e) {
			// the session ends in its reader
		}
	}
}
