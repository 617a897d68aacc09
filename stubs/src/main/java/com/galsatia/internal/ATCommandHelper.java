/*
 * Stand-in: the native side of com.galsatia.io.ATCommand in the modem's firmware: one AT interpreter per
 * handle, answering as an EHS6 from standin.Modem's state (SIM, network, message store, clock).
 * nativeWaitCom events: 1 response bytes, 7 then 6 an unsolicited result code, 4 wake-up.
 */
package com.galsatia.internal;

import com.galsatia.io.ATStringConverter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import standin.Console;
import standin.Modem;
import standin.Pins;

public class ATCommandHelper {
	private static final String OK = "\r\nOK\r\n";
	private static final String ERROR = "\r\nERROR\r\n";
	private static final Map<Integer, ATCommandHelper> open = new HashMap<Integer, ATCommandHelper>();
	private static int handles = 0;
	// AT^SCFG settings
	private static final Map<String, String> config = new HashMap<String, String>();

	private final StringBuilder line = new StringBuilder();
	private final StringBuilder out = new StringBuilder();
	private final LinkedList<String> urcs = new LinkedList<String>();
	private final StringBuilder urc = new StringBuilder();
	// ATE, AT+CMGF=1, AT+CSCS="IRA", AT+CNMI=x,1 (+CMTI), AT+CLIP=1 (RING, +CLIP)
	private boolean echo, textMode, ira, cnmi, clip;
	private boolean ready, urcRead, woken;
	// after AT+CMGS: the number whose text is being typed
	private String smsTo;
	private final StringBuilder sms = new StringBuilder();

	public static int nativeOpenATCommand(boolean echoOff) {
		synchronized (Modem.class) {
			ATCommandHelper at = new ATCommandHelper();
			at.echo = !echoOff;
			open.put(handles, at);
			return handles++;
		}
	}

	public static void nativeCloseATCommand(int handle) {
		synchronized (Modem.class) {
			open.remove(handle);
		}
	}

	public static void nativeNotifyCom(int handle) {
		synchronized (Modem.class) {
			open.get(handle).woken = true;
			Modem.class.notifyAll();
		}
	}

	public static int nativeWaitCom(int handle) throws IOException {
		synchronized (Modem.class) {
			ATCommandHelper at = open.get(handle);
			while (true) {
				if (at.woken) {
					at.woken = false;
					return 4;
				}
				if (at.urcRead) {
					at.urcRead = false;
					return 6;
				}
				if (at.ready) {
					at.ready = false;
					return 1;
				}
				// no URC while a command runs: a line being typed, an SMS text after the prompt, a response unread
				if (!at.urcs.isEmpty() && at.line.length() == 0 && at.smsTo == null && at.out.length() == 0) {
					at.urc.append(at.urcs.removeFirst());
					at.urcRead = true;
					return 7;
				}
				try {
					Modem.class.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
	}

	public static void nativeSendBytes(int handle, byte[] b, int off, int len) throws IOException {
		boolean reset = false;
		synchronized (Modem.class) {
			ATCommandHelper at = open.get(handle);
			if (at == null) {
				throw new IOException("AT interpreter closed");
			}
			for (int i = off; i < off + len; i++) {
				char c = (char) (b[i] & 0xff);
				if (at.echo && c != 26 && c != 27) {
					at.out.append(c);
				}
				if (at.smsTo != null && c == 26) {
					at.out.append("\r\n+CMGS: " + Modem.send(at.smsTo, at.decode(at.sms.toString())) + "\r\n" + OK);
					at.smsTo = null;
				} else if (at.smsTo != null) {
					at.sms.append(c);
				} else if (c == '\r') {
					reset |= at.execute(at.line.toString().trim());
					at.line.setLength(0);
				} else if (c == 27) {
					at.line.setLength(0);
				} else if (c != '\n') {
					at.line.append(c);
				}
			}
			at.ready |= at.out.length() > 0;
			Modem.class.notifyAll();
		}
		if (reset) {
			Console.reset();
		}
	}

	public static int nativeReadBytes(int handle, byte[] b, int off, int len) throws IOException {
		synchronized (Modem.class) {
			return take(open.get(handle).out, b, off, len);
		}
	}

	public static int nativeReadUrc(int handle, byte[] b, int off, int len) throws IOException {
		synchronized (Modem.class) {
			return take(open.get(handle).urc, b, off, len);
		}
	}

	public static int nativeAvailableBytes(int handle) {
		synchronized (Modem.class) {
			return open.get(handle).out.length();
		}
	}

	// no serial lines, data calls or DTR on the module's AT interpreters
	public static int nativeReadV24(int handle) {
		return 0;
	}

	public static int nativeReadOpt(int handle) {
		return 0;
	}

	public static void nativeSetDtrHW(int handle, boolean value) {
	}

	public static boolean nativeGetCSDSupport(int handle) {
		return false;
	}

	public static void nativeBreakData(int handle) {
	}

	// the network raises a URC for the interpreters that asked for it: +CMTI (sms) or RING and +CLIP
	public static void urc(boolean sms, String text) {
		synchronized (Modem.class) {
			for (ATCommandHelper at : open.values()) {
				if (sms ? at.cnmi : at.clip) {
					at.urcs.add("\r\n" + text + "\r\n");
				}
			}
			Modem.class.notifyAll();
		}
	}

	private static int take(StringBuilder from, byte[] b, int off, int len) {
		int n = Math.min(len, from.length());
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) from.charAt(i);
		}
		from.delete(0, n);
		return n;
	}

	// runs one command line; true for a module reset (AT^SJOTAP: the modem fetches the firmware set with
	// AT^SJOTAP=..., here the same one, installs it and restarts the module)
	private boolean execute(String cmd) {
		if (cmd.length() > 0) {
			out.append(answer(cmd, cmd.toUpperCase(), cmd.indexOf('=') < 0 ? "" : cmd.substring(cmd.indexOf('=') + 1).trim()));
		}
		return cmd.equalsIgnoreCase("AT+CFUN=1,1") || cmd.equalsIgnoreCase("AT^SJOTAP");
	}

	private String answer(String cmd, String u, String arg) {
		if (u.equals("AT") || u.startsWith("AT+CFUN=") || u.startsWith("AT+CTZR=") || u.startsWith("AT^SPOW=")
				|| u.startsWith("AT^SJNET=") || u.startsWith("AT^SJOTAP")) {
			return OK;
		}
		if (u.equals("ATE0") || u.equals("ATE1")) {
			echo = u.equals("ATE1");
			return OK;
		}
		if (u.equals("ATI") || u.equals("ATI1")) {
			return ok("Cinterion\r\nEHS6\r\nREVISION 03.001" + (u.equals("ATI1") ? "\r\nA-REVISION 00.000.51" : ""));
		}
		if (u.equals("AT+CGSN")) {
			return ok(Modem.imei);
		}
		if (u.equals("AT+CPIN?")) {
			return ok("+CPIN: " + (Modem.pin == null || Modem.pinOk ? "READY" : "SIM PIN"));
		}
		if (u.startsWith("AT+CPIN=")) {
			if (Modem.pin == null || Modem.pinOk || !unquote(arg).equals(Modem.pin)) {
				return ERROR;
			}
			Modem.pinOk = true;
			return OK;
		}
		boolean registered = Modem.registered && (Modem.pin == null || Modem.pinOk);
		if (u.equals("AT+CREG?")) {
			return ok("+CREG: 0," + (registered ? 1 : 0));
		}
		if (u.equals("AT+CSQ")) {
			return ok("+CSQ: " + Modem.signal + ",99");
		}
		if (u.equals("AT+COPS?")) {
			return ok(registered ? "+COPS: 0,0,\"" + Modem.operator + "\",2" : "+COPS: " + (Modem.registered ? 0 : 2));
		}
		if (u.startsWith("AT+COPS=")) {
			if (arg.startsWith("2")) {
				Modem.registered = false;
			} else if (!arg.startsWith("3")) {
				Modem.registered = true;
				if (Modem.timeUpdate) {
					Modem.clock = 0;
				}
			}
			return OK;
		}
		if (u.startsWith("AT+CTZU=")) {
			Modem.timeUpdate = arg.equals("1");
			return OK;
		}
		if (u.equals("AT+CCLK?")) {
			return ok("+CCLK: \"" + Modem.timeFormat().format(new Date(System.currentTimeMillis() + Modem.clock)) + "\"");
		}
		if (u.startsWith("AT+CCLK=")) {
			try {
				Modem.clock = Modem.timeFormat().parse(unquote(arg)).getTime() - System.currentTimeMillis();
				return OK;
			} catch (ParseException e) {
				return ERROR;
			}
		}
		if (u.equals("AT+CMGF=0") || u.equals("AT+CMGF=1")) {
			textMode = arg.equals("1");
			return OK;
		}
		if (u.equals("AT+CSCS=\"GSM\"") || u.equals("AT+CSCS=\"IRA\"")) {
			ira = u.indexOf("IRA") > 0;
			return OK;
		}
		if (u.startsWith("AT+CNMI=")) {
			cnmi = arg.split(",").length > 1 && arg.split(",")[1].trim().equals("1");
			return OK;
		}
		if (u.startsWith("AT+CLIP=")) {
			clip = arg.equals("1");
			return OK;
		}
		if (u.startsWith("AT+CMGS=") && textMode) {
			smsTo = unquote(arg.split(",")[0]);
			sms.setLength(0);
			return "\r\n> ";
		}
		if (u.startsWith("AT+CMGR=") && textMode) {
			int i = index(arg);
			if (i < 0 || Modem.store[i] == null) {
				return i < 0 ? ERROR : OK;
			}
			String r = ok("+CMGR: " + header(Modem.store[i]) + encode(Modem.store[i][3]));
			Modem.store[i][0] = "REC READ";
			return r;
		}
		if (u.startsWith("AT+CMGL") && textMode) {
			String stat = arg.length() == 0 ? "REC UNREAD" : unquote(arg).toUpperCase();
			if (!stat.equals("ALL") && !stat.equals("REC UNREAD") && !stat.equals("REC READ")) {
				return ERROR;
			}
			String r = "";
			for (int i = 0; i < Modem.store.length; i++) {
				String[] m = Modem.store[i];
				if (m != null && (stat.equals("ALL") || stat.equals(m[0]))) {
					r += "\r\n+CMGL: " + (i + 1) + "," + header(m) + encode(m[3]);
					m[0] = "REC READ";
				}
			}
			return r + (r.length() > 0 ? "\r\n" : "") + OK;
		}
		if (u.startsWith("AT+CMGD=")) {
			int i = index(arg);
			if (i < 0) {
				return ERROR;
			}
			Modem.store[i] = null;
			return OK;
		}
		if (u.startsWith("ATD") && u.endsWith(";")) {
			Console.print("CALL to " + cmd.substring(3, cmd.length() - 1));
			return OK;
		}
		if (u.equals("AT+CHUP") || u.equals("ATH") || u.equals("ATH0")) {
			Modem.ringing = false;
			return OK;
		}
		if (u.startsWith("AT^SCFG=")) {
			String[] p = arg.split(",");
			String type = unquote(p[0]);
			if (p.length > 1) {
				config.put(type, unquote(p[p.length - 1]));
			}
			return config.containsKey(type) ? ok("^SCFG: \"" + type + "\",\"" + config.get(type) + "\"") : ERROR;
		}
		if (u.startsWith("AT^SRADC=")) {
			return ok("^SRADC: " + arg.split(",")[0].trim() + ",1," + Pins.millivolts());
		}
		return ERROR;
	}

	private static String ok(String info) {
		return "\r\n" + info + "\r\n" + OK;
	}

	private static String unquote(String s) {
		return s.replace("\"", "").trim();
	}

	// the store index 0.. of a message number 1..
	private static int index(String arg) {
		try {
			int i = Integer.parseInt(arg.split(",")[0].trim()) - 1;
			return i >= 0 && i < Modem.store.length ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// "<status>","<sender>",,"<time stamp>" and the line break before the text
	private static String header(String[] m) {
		return "\"" + m[0] + "\",\"" + m[1] + "\",,\"" + m[2] + "\"\r\n";
	}

	// text in this interpreter's character set (AT+CSCS)
	private String encode(String text) {
		String s = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			try {
				s += ira ? (c < 128 ? String.valueOf(c) : "?") : ATStringConverter.Java2GSM(String.valueOf(c));
			} catch (IllegalArgumentException e) {
				s += "?";
			}
		}
		return s;
	}

	// text from this interpreter's character set (AT+CSCS)
	private String decode(String text) {
		if (ira) {
			return text;
		}
		String s = "";
		for (int i = 0; i < text.length(); i++) {
			int x = text.charAt(i) == 27 && i + 1 < text.length() ? ATStringConverter.EXTENSION_CODES.indexOf(text.charAt(i + 1)) : -1;
			if (x >= 0) {
				s += ATStringConverter.EXTENSION.charAt(x);
				i++;
			} else if (text.charAt(i) != 27) {
				s += ATStringConverter.GSM.charAt(text.charAt(i) & 127);
			}
		}
		return s;
	}
}
