/*
 * Stand-in: the module maker's web server (www.devicevendor.example, devicevendor.example), HTTPS on port 443:
 * the data connection ping (GV.ping_url), the mobile app's posts (GV.app_url, printed as APP <action> <json>),
 * the portal's port and IP look-ups (GV.remotePortalRequestPort/IP) and the online firmware version
 * (GV.http_URL?text=fw2: the number set with -Dweb.fw, by default the running firmware's).
 * An answer goes out in one write (one TLS record) with Connection: close; a slow one (tests) in two.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Web {
	// (tests) the server is down: each connection is dropped unanswered
	public static volatile boolean stopped;
	// (tests) a slow server: the body follows the headers after this many milliseconds
	public static volatile int slow;

	static void start(SSLContext tls) throws Exception {
		final ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		Peers.daemon(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					Peers.daemon(() -> serve(socket));
				} catch (Exception e) {
					Console.print("web: " + e);
					return;
				}
			}
		});
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			if (stopped) {
				return;
			}
			InputStream in = new BufferedInputStream(s.getInputStream());
			StringBuilder head = new StringBuilder();
			int c;
			while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
				head.append((char) c);
			}
			String[] lines = head.toString().split("\r\n");
			// Only Content-Length sets the body's size here; a chunked request body, which
			// HTTP/1.1 allows, is not read, so its bytes never reach the answer.
			int length = 0;
			for (String line : lines) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			String body = new String(in.readNBytes(length), "UTF-8");
			String[] target = lines[0].split(" ")[1].split("\\?", 2);
			String answer = answer(target[0], target.length > 1 ? target[1] : "", body);
			String text = answer == null ? "not found" : answer;
			String reply = "HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: text/plain\r\nContent-Length: "
					+ text.getBytes("UTF-8").length + "\r\nConnection: close\r\n\r\n";
			if (slow > 0) {
				s.getOutputStream().write(reply.getBytes("UTF-8"));
				Thread.sleep(slow);
				reply = "";
			}
			s.getOutputStream().write((reply + text).getBytes("UTF-8"));
		} catch (Exception e) {
			// the module went away: its request ends here
		}
	}

	// the answer to a request for path?query with a form body; null: no such page
	static String answer(String path, String query, String body) throws Exception {
		if (path.equals("/pro2/http_gsm.php")) {
			return query.equals("text=fw2") ? System.getProperty("web.fw", "413112225") : "OK";
		}
		if (path.equals("/csv/port.php") || path.equals("/csv/csv-test/port.php")) {
			return Integer.toString(Portal.PORT);
		}
		if (path.equals("/csv/ip.php")) {
			return "127.0.0.1";
		}
		if (path.equals("/pro2/app/pro2_module.php")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String field : body.split("&")) {
				String[] kv = field.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			Console.print("APP " + form.get("action") + " " + form.get("data"));
			// the app server confirms the module's parameters (action 21)
			return "PRO2 ANSWER: OK" + ("21".equals(form.get("action")) ? " PARAMS" : "");
		}
		return null;
	}
}
