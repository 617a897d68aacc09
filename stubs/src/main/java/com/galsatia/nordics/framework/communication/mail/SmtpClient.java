/*
 * Stand-in: the modem maker's device framework, mail part (com.galsatia.nordics.framework.communication.mail):
 * an SMTP client over a plain or TLS socket (implicit TLS, javax.net.ssl with the JVM's trust store), with
 * EHLO and AUTH PLAIN. The bearer parameters of open() are the modem's: here the machine's network is used.
 * With debug on, each line sent and received goes to the log (standard output when none is given).
 */
package com.galsatia.nordics.framework.communication.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Base64;

import javax.net.ssl.SSLSocketFactory;

public class SmtpClient {
	private final String localHost;
	private final PrintStream log;
	private boolean debug;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;

	// localHost: the name given in EHLO (null: localhost)
	public SmtpClient(String localHost, PrintStream log) {
		this.localHost = localHost == null ? "localhost" : localHost;
		this.log = log == null ? System.out : log;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void open(String host, int port, boolean ssl, String bearer, String apn, String apnUser, String apnPassword,
			String dns, String proxy, int timeout, String user, String password) throws IOException, MailException {
		socket = ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
		socket.setSoTimeout(timeout * 1000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		out = socket.getOutputStream();
		command(null, 220);
		command("EHLO " + localHost, 250);
		if (user != null) {
			command("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes("UTF-8")), 235);
		}
	}

	public void sendMessage(Envelope envelope) throws IOException, MailException {
		Message m = envelope.message;
		command("MAIL FROM:<" + m.from + ">", 250);
		command("RCPT TO:<" + m.to + ">", 250);
		command("DATA", 354);
		send("From: " + m.from);
		send("To: " + m.to);
		send("Subject: " + m.subject);
		send("");
		for (String line : m.body) {
			send(line.startsWith(".") ? "." + line : line);
		}
		command(".", 250);
		if (envelope.last) {
			command("QUIT", 221);
			socket.close();
		}
	}

	// sends a command (null: none) and reads its reply, all lines of it; a reply other than expected is refused
	private void command(String command, int expected) throws IOException, MailException {
		if (command != null) {
			send(command);
		}
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("Connection closed");
			}
			if (debug) {
				log.println("SMTP< " + line);
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(Integer.toString(expected))) {
			throw new MailException(line);
		}
	}

	private void send(String line) throws IOException {
		if (debug) {
			log.println("SMTP> " + line);
		}
		out.write((line + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}
}
