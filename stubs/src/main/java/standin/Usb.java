/*
 * Stand-in: the PC on the module's USB port (comm:USB5 / comm:USB1): a line typed on the console
 * (usb <line>) is sent to the module, what the module writes is printed line by line as USB> ...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.microedition.io.CommConnection;

public class Usb {
	private static PipedOutputStream pc;

	// the line a person types on the PC
	public static void type(String line) {
		try {
			pc.write((line + "\r\n").getBytes("ISO-8859-1"));
			pc.flush();
		} catch (Exception e) {
			Console.print("USB port not open");
		}
	}

	static CommConnection open() throws IOException {
		pc = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(pc, 4096);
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
		return new CommConnection() {
			public InputStream openInputStream() {
				return in;
			}

			public DataInputStream openDataInputStream() {
				return new DataInputStream(in);
			}

			public OutputStream openOutputStream() {
				return out;
			}

			public DataOutputStream openDataOutputStream() {
				return new DataOutputStream(out);
			}

			public void close() throws IOException {
				in.close();
			}

			public int getBaudRate() {
				return 115200;
			}

			public int setBaudRate(int baudrate) {
				return 115200;
			}
		};
	}
}
