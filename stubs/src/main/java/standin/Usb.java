/*
 * Stand-in: the PC on the module's USB port (comm:USB5 / comm:USB1): a line typed on the console
 * (usb <line>) is sent to the module, what the module writes is printed line by line as USB> ...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

public class Usb {
	private static Plugin.Received pc;

	// the line a person types on the PC
	public static void type(String line) {
		try {
			byte[] b = (line + "\r\n").getBytes("ISO-8859-1");
			pc.add(b, b.length);
		} catch (Exception e) {
			Console.print("USB port not open");
		}
	}

	static CommConnection open() {
		pc = new Plugin.Received();
		final OutputStream out = new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			public synchronized void write(int b) {
				if (b == '\n') {
					Console.print("USB> " + line.toString().replace("\r", ""));
					line.reset();
				} else {
					line.write(b);
				}
			}
		};
		return Plugin.port(pc, out, 115200);
	}
}
