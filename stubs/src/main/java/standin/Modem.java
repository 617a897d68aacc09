/*
 * Stand-in: the GSM network side of the EHS6 modem (SIM, network, SMS and calls), the state behind
 * com.galsatia.internal.ATCommandHelper. Its lock, Modem.class, guards the interpreters too.
 */
package standin;

import com.galsatia.internal.ATCommandHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Modem {
	public static String imei = "358407051234560";
	// the SIM's number: an SMS sent to it comes back
	public static String ownNumber = "+31600000001";
	public static String operator = "STAND-IN";
	// +CSQ rssi, 0..31
	public static int signal = 20;
	// the SIM's PIN (null: PIN check off) and whether it was entered
	public static String pin = null;
	public static boolean pinOk = false;
	// AT+COPS=2 takes the module off the network, AT+COPS=0 back
	public static boolean registered = true;
	// AT+CTZU=1: the clock takes the network's time on registration
	public static boolean timeUpdate = false;
	// AT+CCLK: ms the module's clock is ahead of the network's (the system clock)
	public static long clock = 0;
	// the SIM's message store, index i+1: {status, sender, time stamp, text}
	public static final String[][] store = new String[25][];
	// an incoming call rings until the module hangs up or 30 s pass
	public static boolean ringing = false;
	private static int calls = 0;
	private static int reference = 0;

	// yy/MM/dd,HH:mm:ss as AT+CCLK and the SMS time stamps give it
	public static SimpleDateFormat timeFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
		f.setLenient(false);
		return f;
	}

	// a person sends the module an SMS
	public static synchronized void sms(String number, String text) {
		for (int i = 0; i < store.length; i++) {
			if (store[i] == null) {
				long now = System.currentTimeMillis();
				int quarters = TimeZone.getDefault().getOffset(now) / 900000;
				String zone = (quarters < 0 ? "-" : "+") + (Math.abs(quarters) < 10 ? "0" : "") + Math.abs(quarters);
				store[i] = new String[] { "REC UNREAD", number, timeFormat().format(new Date(now)) + zone, text };
				ATCommandHelper.urc(true, "+CMTI: \"SM\"," + (i + 1));
				return;
			}
		}
	}

	// a person calls the module
	public static void call(final String number) {
		final int call;
		synchronized (Modem.class) {
			call = ++calls;
			ringing = true;
		}
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				synchronized (Modem.class) {
					if (!ringing || call != calls) {
						return;
					}
					ATCommandHelper.urc(false, "RING");
					ATCommandHelper.urc(false, "+CLIP: \"" + number + "\"," + (number.startsWith("+") ? 145 : 129));
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					return;
				}
			}
			synchronized (Modem.class) {
				if (call == calls) {
					ringing = false;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// the module sends an SMS; returns its message reference
	public static synchronized int send(String number, String text) {
		Console.print("SMS to " + number + ": " + text.trim().replaceAll("\r\n|\r|\n", " / "));
		if (number.equals(ownNumber)) {
			sms(ownNumber, text);
		}
		reference = reference % 255 + 1;
		return reference;
	}
}
