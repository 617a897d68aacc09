/*
 * Opens the serial port named by port and baud and keeps its connection and both streams in static
 * fields. A reader thread turns each line the port receives into a "USB||timestamp||text||" entry
 * on GV.incoming_message_buffer. Process_SMS writes USB replies straight to outStream, so
 * startComListener has to succeed before any USB reply. Reading ends when GV.serialPortOpen turns
 * false or the stream ends.
 */
package hardware;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import main.Diagnostics;
import main.GV;

public class USB implements Runnable {

	public static CommConnection cc;
	public static InputStream inStream;
	public static OutputStream outStream;

	public void startComListener(String port, String baud) {
		try {
			cc = (CommConnection) Connector.open("comm:" + port + ";" + "baudrate=" + baud);
			inStream = cc.openInputStream();
			outStream = cc.openOutputStream();
			new Thread(this).start();
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in startComListener: " + e.toString() + "\r");
		}
	}

	//each line from the PC goes to the command interpreter as a message from USB
	public void run() {
		StringBuffer line = new StringBuffer();
		try {
			while (GV.serialPortOpen) {
				int c = inStream.read();
				if (c < 0) {
					break;
				}
				// A CR or LF ends a line; an empty line is skipped, so "\r\n" queues one entry,
				// not two.
				if (c != '\r' && c != '\n') {
					line.append((char) c);
				} else if (line.length() > 0) {
					GV.incoming_message_buffer.addElement("USB||" + GV.fullTimeStamp + "||" + line.toString() + "||");
					GV.incoming_message_buffer_time = GV.incoming_message_buffer_time_val;
					line.setLength(0);
				}
			}
		} catch (Exception e) {
			// Once GV.serialPortOpen is false, an exception from the read is not reported.
			if (GV.serialPortOpen) {
				Diagnostics.System_out_println("Exception found in USB run: " + e.toString() + "\r");
			}
		}
	}
}
