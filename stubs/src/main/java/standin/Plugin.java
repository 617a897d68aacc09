/*
 * Stand-in: the module's connection layer, as a MicroEmulator plug-in (Headless --impl standin.Plugin).
 * socket:// and ssl:// URLs carry module parameters (;bearer_type=...;timeout=5; ;sni=off) that MicroEmulator
 * can't parse: they are dropped and the URL goes on to MicroEmulator's own connector, whose input stream is
 * wrapped so that available() reports the bytes already received, as the module's streams do.
 * comm:USB5 / comm:USB1 is the PC on the USB port (the console), comm:COM1 the RS485 bus.
 * It also starts the console and the peers on this machine.
 */
package standin;

import com.galsatia.io.CommConnectionControlLines;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.io.SocketConnection;

import main.IMlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class Plugin implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ConnectorAdapter net = new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				int semicolon = name.indexOf(';');
				if (semicolon >= 0) {
					name = name.substring(0, semicolon);
				}
				if (name.startsWith("ssl:")) {
					return new Stream((SocketConnection) new org.microemu.cldc.ssl.Connection().open(name));
				}
				return new Stream((SocketConnection) new org.microemu.cldc.socket.Connection().open(name));
			}
		};
		ImplFactory.registerGCF("socket", net);
		ImplFactory.registerGCF("ssl", net);
		ImplFactory.registerGCF("comm", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				if (name.startsWith("comm:USB")) {
					return Usb.open();
				}
				return Bus.open(name);
			}
		});
		if (Console.testing) {
			Console.capture();
		} else {
			Console.listen();
		}
		Peers.start();
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	// the host stops the MIDlet
	public static void quit() {
		try {
			MIDletBridge.getMIDletAccess(IMlet.getInstance()).destroyApp(true);
		} catch (Exception e) {
			Console.print("quit: " + e);
		}
		Console.print("Stopped");
		if (!Console.testing) {
			System.exit(0);
		}
	}

	// a comm: port of the module on the given streams
	static CommConnectionControlLines port(final InputStream in, final OutputStream out, final int baudrate) {
		return new CommConnectionControlLines() {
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
				return baudrate;
			}

			public int setBaudRate(int rate) {
				return baudrate;
			}
		};
	}

	// what has arrived and is not read yet, for any thread that reads (n < 0: the far end closed)
	static class Received extends InputStream {
		private byte[] data = new byte[0];
		private int pos;
		private boolean end;

		synchronized void add(byte[] buf, int n) {
			byte[] more = new byte[data.length - pos + Math.max(n, 0)];
			System.arraycopy(data, pos, more, 0, data.length - pos);
			System.arraycopy(buf, 0, more, data.length - pos, Math.max(n, 0));
			data = more;
			pos = 0;
			end = n < 0;
			notifyAll();
		}

		public synchronized int available() {
			return data.length - pos;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public synchronized int read(byte[] b, int off, int len) throws IOException {
			while (pos == data.length && !end) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException(e.toString());
				}
			}
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n == 0 && len > 0 ? -1 : n;
		}
	}

	// a socket whose input stream reports in available() what has arrived
	static class Stream implements SecureConnection {
		private final SocketConnection socket;
		private Received in;

		Stream(SocketConnection socket) {
			this.socket = socket;
		}

		public synchronized InputStream openInputStream() throws IOException {
			if (in == null) {
				final InputStream from = socket.openInputStream();
				final Received to = new Received();
				in = to;
				Thread pump = new Thread() {
					public void run() {
						byte[] buf = new byte[4096];
						try {
							int n;
							while ((n = from.read(buf)) > 0) {
								to.add(buf, n);
							}
						} catch (IOException e) {
						}
						to.add(buf, -1);
					}
				};
				pump.setDaemon(true);
				pump.start();
			}
			return in;
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			return socket.openOutputStream();
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() throws IOException {
			socket.close();
		}

		public String getAddress() throws IOException {
			return socket.getAddress();
		}

		public String getLocalAddress() throws IOException {
			return socket.getLocalAddress();
		}

		public int getLocalPort() throws IOException {
			return socket.getLocalPort();
		}

		public int getPort() throws IOException {
			return socket.getPort();
		}

		public int getSocketOption(byte option) throws IOException {
			return socket.getSocketOption(option);
		}

		public void setSocketOption(byte option, int value) throws IOException {
			socket.setSocketOption(option, value);
		}

		public SecurityInfo getSecurityInfo() throws IOException {
			return ((SecureConnection) socket).getSecurityInfo();
		}
	}
}
