/*
 * Puts the modem into text mode and sets up new-message indications and caller ID, then reacts to
 * the modem's unsolicited events. On a new-message indication the message is read, deleted and
 * queued on GV.incoming_message_buffer in the "sender||timestamp||text||" form that Process_SMS
 * expects. On an incoming call the call is rejected and the number is queued once on
 * GV.ring_buffer. startAtListener has to run first, because event handling uses the static atc.
 */
package modem;

import com.galsatia.io.ATCommand;
import com.galsatia.io.ATCommandListener;

import main.Diagnostics;
import main.GV;

public class AT_listener implements ATCommandListener {

	public static ATCommand atc;

	public void startAtListener() {
		try {
			atc = new ATCommand(false);
			atc.addListener(this);
			atc.send("AT+CMGF=1\r");				//text mode
			atc.send("AT+CSCS=\"IRA\"\r");			//plain ascii texts
			atc.send("AT+CNMI=2,1,0,0,1\r");		//indicate new messages with +CMTI
			atc.send("AT+CLIP=1\r");				//caller id with RING
			GV.AT_listener_running = true;
		} catch (Exception e) {
			GV.AT_listener_running = false;
			Diagnostics.System_out_println("Exception found in startAtListener: " + e.toString() + "\r");
		}
	}

	//called on the event thread of atc, one event at a time
	public void ATEvent(String event) {
		try {
			if (event.indexOf("+CMTI:") >= 0) {
				// The storage index follows the first comma; for example, '+CMTI: "SM",3' gives
				// "3".
				read_sms(event.substring(event.indexOf(',') + 1).trim());
			}
			if (event.indexOf("+CLIP:") >= 0) {
				int start = event.indexOf('"') + 1;
				String number = event.substring(start, event.indexOf('"', start));
				atc.send("AT+CHUP\r");				//reject the call
				// A number already waiting in ring_buffer is not added again.
				if (!GV.ring_buffer.contains(number)) {
					GV.ring_buffer.addElement(number);
					GV.ring_buffer_time = GV.ring_buffer_time_val;
				}
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in AT_listener ATEvent: " + e.toString() + "\r");
		}
	}

	//read message <index>, delete it and queue it for the command interpreter
	private void read_sms(String index) {
		String sms = atc.send("AT+CMGR=" + index + "\r");
		// The message is deleted straight after it is read, before its header is parsed.
		atc.send("AT+CMGD=" + index + "\r");
		int start = sms.indexOf("+CMGR:");
		if (start < 0) {
			return;
		}
		int end = sms.indexOf("\r\n", start);
		String header = sms.substring(start, end);
		// The sender is the quoted field after the first comma. The time stamp is the last quoted
		// field, found by skipping the header's closing quote.
		int q1 = header.indexOf('"', header.indexOf(',')) + 1;
		String sender = header.substring(q1, header.indexOf('"', q1));
		String timestamp = header.substring(header.lastIndexOf('"', header.length() - 2) + 1, header.length() - 1);
		// The text runs from the line after the header to the final "OK", trimmed.
		String text = sms.substring(end + 2, sms.lastIndexOf("OK")).trim();
		GV.incoming_message_buffer.addElement(sender + "||" + timestamp + "||" + text + "||");
		GV.incoming_message_buffer_time = GV.incoming_message_buffer_time_val;
	}

	public void RINGChanged(boolean value) {
	}

	public void DSRChanged(boolean value) {
	}

	public void DCDChanged(boolean value) {
	}

	public void CONNChanged(boolean value) {
	}
}
