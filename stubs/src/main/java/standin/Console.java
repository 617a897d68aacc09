/*
 * Stand-in: the module's outside world as one text console. It stands for the person at the module
 * (SMS senders, callers, the input wiring, the PC on the USB port, the portal operator) and shows what
 * the module does, one line each. Words are read from standard input; tests call the static methods.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Console {
	// set by tests: a module reset is only recorded, the JVM goes on
	public static boolean testing = false;

	private static final List<String> lines = new ArrayList<String>();
	private static boolean captured = false;

	// one line of output
	public static void print(String line) {
		System.out.println(line);
	}

	// (tests) records every line printed from now on, the module's own output too
	public static synchronized void capture() {
		if (captured) {
			return;
		}
		captured = true;
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			public synchronized void write(int b) {
				out.write(b);
				if (b == '\n') {
					synchronized (lines) {
						lines.add(line.toString());
						lines.notifyAll();
					}
					line.reset();
				} else {
					line.write(b);
				}
			}
		}, true));
	}

	// the first line since the last clear() that holds text, waiting up to ms; null when none came
	public static String await(String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (lines) {
			while (true) {
				for (String line : lines) {
					if (line.indexOf(text) >= 0) {
						return line;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				try {
					lines.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
	}

	// forget the lines printed so far
	public static void clear() {
		synchronized (lines) {
			lines.clear();
		}
	}

	// the module resets (AT+CFUN=1,1 or the watchdog): ./run starts it again on exit code 3
	public static void reset() {
		print("RESET");
		if (!testing) {
			System.exit(3);
		}
	}

	// one line as a person types it
	public static void type(String line) {
		String[] w = line.trim().split("\\s+", 3);
		try {
			if (w[0].equals("sms")) {
				Modem.sms(w[1], w.length > 2 ? w[2] : "");
			} else if (w[0].equals("call")) {
				Modem.call(w[1]);
			} else if (w[0].equals("adc")) {
				Pins.adc(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			} else if (w[0].equals("pulses")) {
				Pins.pulses(Integer.parseInt(w[1]));
			} else if (w[0].equals("tamper")) {
				Pins.tamper(Integer.parseInt(w[1]));
			} else if (w[0].equals("gps")) {
				Pins.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
			} else if (w[0].equals("usb")) {
				Usb.type(line.trim().substring(3).trim());
			} else if (w[0].equals("portal")) {
				Portal.type(line.trim().substring(6).trim());
			} else if (w[0].equals("slave")) {
				Bus.slave(Integer.parseInt(w[1]), Integer.parseInt(w[2].split("\\s+")[0]), Integer.parseInt(w[2].split("\\s+")[1]));
			} else if (w[0].equals("network")) {
				Modem.registered = w[1].equals("1");
			} else if (w[0].equals("quit")) {
				Plugin.quit();
			} else if (w[0].length() > 0) {
				print("? sms <number> <text> | call <number> | adc <channel> <mV> | pulses <n> | tamper <0|1> | gps <lat> <lon> | usb <line> | portal <line> | slave <address> <register> <value> | network <0|1> | quit");
			}
		} catch (RuntimeException e) {
			print("? " + e);
		}
	}

	// reads standard input until it ends
	static void listen() {
		Thread t = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) {
						type(line);
					}
				} catch (Exception e) {
					print("console: " + e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
