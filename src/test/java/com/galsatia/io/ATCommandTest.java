package com.galsatia.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Console;

// the stand-in modem behind ATCommand, as the program's callers use it
public class ATCommandTest {
	@BeforeAll
	static void testing() {
		Console.testing = true;
		Console.capture();
	}

	@Test
	void ati1GivesTheModemType() {
		ATCommand atc = new ATCommand(false);
		String[] info = atc.send("ATI1\r").split("\n");	// as Startup.java:96-98
		assertEquals("EHS6", info[2].trim());
		assertTrue(info[3].startsWith("REVISION ") && info[4].startsWith("A-REVISION "));
		atc.release();
	}

	@Test
	void smsIsSent() {
		ATCommand atc = new ATCommand(false);
		Console.clear();
		atc.send("AT+CMGF=1\r");	// as Send_SMS.send_sms
		assertTrue(atc.send("AT+CMGS=\"+31612345678\"\r").indexOf('>') >= 0);
		assertTrue(atc.send(ATStringConverter.Java2GSM("pump on @ 12:00 €5") + (char) 26).indexOf("OK") >= 0);
		assertNotNull(Console.await("SMS to +31612345678: pump on @ 12:00 €5", 1000));
		atc.release();
	}

	@Test
	void incomingSmsIsIndicatedAndRead() throws Exception {
		ATCommand atc = new ATCommand(false);
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		atc.addListener(new ATCommandListener() {
			public void ATEvent(String event) {
				events.add(event);
			}

			public void RINGChanged(boolean value) {
			}

			public void DSRChanged(boolean value) {
			}

			public void DCDChanged(boolean value) {
			}

			public void CONNChanged(boolean value) {
			}
		});
		atc.send("AT+CMGF=1\r");
		atc.send("AT+CNMI=2,1,0,0,1\r");
		Console.type("sms +31612345678 hello");
		String event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(event);
		assertTrue(event.indexOf("+CMTI: \"SM\",") >= 0, event);
		String sms = atc.send("AT+CMGR=" + event.substring(event.indexOf(',') + 1).trim() + "\r");
		assertTrue(sms.indexOf("\"+31612345678\"") >= 0 && sms.indexOf("\r\nhello\r\n") >= 0, sms);
		atc.release();
	}
}
