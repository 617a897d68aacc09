/*
 * Stand-in: the RS485 bus on comm:COM1 with simulated Modbus RTU extension modules, set with
 * -Dbus.slaves=<address>:<type>,... (types 4DO, 10DI, 8AI, 4AO, PRO2E; e.g. 1:4DO,2:10DI,3:8AI,4:4AO,100:PRO2E).
 * Each slave keeps its holding registers (its type code in register 5) and answers FC3 (read holding registers),
 * FC6 (preset single register) and FC8 (diagnostic) at once, with CRC; other addresses and bad frames stay silent.
 * Bytes put on the bus reach the module at the port's speed (11 bits a character).
 * Writes to output registers (300-303) and the PRO2E's LEDs (500-513) are printed as SLAVE <address> <register> = <value>.
 * Console: slave <address> <register> <value> sets a slave's register (register -1 set to 0
 * unplugs it: it stops answering; 1 plugs it in again);
 * for an address no simulated slave has, a master on the bus sends the FC6 write to the module (Modbus slave
 * mode) and its answer is printed as MASTER <address> <register> = <value> OK / exception <code> / no answer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;

public class Bus {
	private static final List<String> TYPES = Arrays.asList("4DO", "10DI", "8AI", "4AO", "PRO2E");
	private static final int[] CODES = { 1, 2, 3, 28, 100 };

	// address -> holding registers
	private static final Map<Integer, Map<Integer, Integer>> slaves = new HashMap<Integer, Map<Integer, Integer>>();
	// bytes on the bus for the module to read: {byte, System.nanoTime() it has arrived}
	private static final LinkedList<long[]> rx = new LinkedList<long[]>();
	// nanoseconds a character takes on the bus
	private static long charTime = 11000000000L / 19200;
	// what the module answers the master, while the master waits
	private static ByteArrayOutputStream answer;

	static {
		for (String s : System.getProperty("bus.slaves", "").split(",")) {
			if (s.trim().length() > 0) {
				String[] at = s.trim().split(":");
				int type = TYPES.indexOf(at[1].toUpperCase());
				if (type < 0) {
					throw new IllegalArgumentException("bus.slaves: " + s);
				}
				Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
				registers.put(5, CODES[type]);
				slaves.put(Integer.valueOf(at[0]), registers);
			}
		}
	}

	// a slave's holding register changes (an input wired to it, for example), or a master writes the module's
	public static void slave(int address, int register, int value) {
		synchronized (Bus.class) {
			if (slaves.containsKey(address)) {
				slaves.get(address).put(register, value & 0xFFFF);
				return;
			}
		}
		byte[] got = master(new byte[] { (byte) address, 6, (byte) (register >> 8), (byte) register, (byte) (value >> 8), (byte) value });
		String line = "MASTER " + address + " " + register + " = " + value;
		if (got.length == 8 && crc(got, 8) && got[1] == 6) {
			Console.print(line + " OK");
		} else if (got.length == 5 && crc(got, 5) && (got[1] & 0xFF) == 0x86) {
			Console.print(line + " exception " + got[2]);
		} else {
			Console.print(line + " no answer");
		}
	}

	// sends a request to the module and returns its answer (empty when none came within a second)
	private static synchronized byte[] master(byte[] request) {
		answer = new ByteArrayOutputStream();
		send(request);
		long end = System.currentTimeMillis() + 1000;
		try {
			while (answer.size() == 0 && System.currentTimeMillis() < end) {
				Bus.class.wait(end - System.currentTimeMillis());
			}
		} catch (InterruptedException e) {
		}
		byte[] got = answer.toByteArray();
		answer = null;
		return got;
	}

	// one frame the module wrote on the bus
	private static synchronized void frame(byte[] f) {
		if (answer != null) {
			answer.write(f, 0, f.length);
			Bus.class.notifyAll();
			return;
		}
		Map<Integer, Integer> registers = slaves.get(f[0] & 0xFF);
		if (registers == null || Integer.valueOf(0).equals(registers.get(-1)) || f.length < 5 || !crc(f, f.length)) {
			return;
		}
		int register = f.length == 8 ? (f[2] & 0xFF) << 8 | f[3] & 0xFF : 0;
		int value = f.length == 8 ? (f[4] & 0xFF) << 8 | f[5] & 0xFF : 0;
		if (f[1] == 8 && f.length == 5) {
			send(new byte[] { f[0], (byte) 0x88, f[2] });
		} else if (f[1] == 3 && f.length == 8) {
			byte[] reply = new byte[3 + 2 * value];
			reply[0] = f[0];
			reply[1] = 3;
			reply[2] = (byte) (2 * value);
			for (int i = 0; i < value; i++) {
				Integer v = registers.get(register + i);
				int r = v == null ? 0 : v;
				reply[3 + 2 * i] = (byte) (r >> 8);
				reply[4 + 2 * i] = (byte) r;
			}
			send(reply);
		} else if (f[1] == 6 && f.length == 8) {
			registers.put(register, value);
			if (register >= 300 && register <= 303 || register >= 500 && register <= 513) {
				Console.print("SLAVE " + (f[0] & 0xFF) + " " + register + " = " + value);
			}
			send(Arrays.copyOf(f, 6));
		}
	}

	// puts a frame with its CRC on the bus for the module
	private static void send(byte[] f) {
		int c = crc16(f, f.length);
		byte[] all = Arrays.copyOf(f, f.length + 2);
		all[f.length] = (byte) c;
		all[f.length + 1] = (byte) (c >> 8);
		synchronized (rx) {
			long t = rx.isEmpty() ? System.nanoTime() : Math.max(System.nanoTime(), rx.getLast()[1]);
			for (byte b : all) {
				t += charTime;
				rx.add(new long[] { b & 0xFF, t });
			}
		}
	}

	// whether the last two bytes of f[0..len-1] are the CRC of the others
	private static boolean crc(byte[] f, int len) {
		int c = crc16(f, len - 2);
		return (f[len - 2] & 0xFF) == (c & 0xFF) && (f[len - 1] & 0xFF) == c >> 8;
	}

	// Modbus CRC-16 of f[0..len-1]
	private static int crc16(byte[] f, int len) {
		int c = 0xFFFF;
		for (int i = 0; i < len; i++) {
			c ^= f[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				c = (c & 1) != 0 ? (c >> 1) ^ 0xA001 : c >> 1;
			}
		}
		return c;
	}

	public static Connection open(String url) {
		synchronized (rx) {
			rx.clear();
		}
		final int baudrate = url.indexOf("baudrate=") >= 0 ? Integer.parseInt(url.replaceAll(".*baudrate=(\\d+).*", "$1")) : 19200;
		charTime = 11000000000L / baudrate;
		final InputStream in = new InputStream() {
			public int read() {
				synchronized (rx) {
					// Gives -1 when no byte has arrived yet, where InputStream.read blocks until
					// one does or the stream ends.
					return available() == 0 ? -1 : (int) rx.removeFirst()[0];
				}
			}

			public int available() {
				synchronized (rx) {
					int n = 0;
					long now = System.nanoTime();
					for (long[] b : rx) {
						if (b[1] > now) {
							break;
						}
						n++;
					}
					return n;
				}
			}
		};
		final OutputStream out = new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				// Each write is taken as one whole frame, where a real RTU bus delimits frames by
				// 3.5 character times of silence.
				frame(Arrays.copyOfRange(b, off, off + len));
			}
		};
		return Plugin.port(in, out, baudrate);
	}
}
