package message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import main.GV;
import standin.Console;
import standin.Module;

// commands by SMS and USB on the sample configuration (admin and DO1 user +31612345678)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CommandTest {
	static final String ADMIN = "+31612345678";
	static File flash;

	@BeforeAll
	static void start() throws Exception {
		flash = Module.start("config.ccf");
	}

	@Test
	@Order(1)
	void outputsBySmsForTheOutputsUsersOnly() {
		assertNotNull(Module.answer("sms +31699999999 WDO11", "number not ok for internal do"));
		assertNull(Console.await("DO1 =", 2000), "a stranger changes nothing");
		assertNotNull(Module.answer("sms " + ADMIN + " WDO11", "DO1 = 1"));
		assertNotNull(Console.await("SMS to " + ADMIN + ": GSM-PRO2 demo Pump on", 15000));
		assertNotNull(Module.answer("sms " + ADMIN + " PUMP OFF", "DO1 = 0"));
		assertNotNull(Console.await("SMS to " + ADMIN + ": GSM-PRO2 demo Pump off", 15000));
		assertNotNull(Module.answer("sms " + ADMIN + " PUMP PULSE", "DO1 = 1"));
		// Taken after the DO1 = 1 reply, so at most 5 s pass before the one-shot ends; 4000 leaves
		// room for that gap.
		long on = System.currentTimeMillis();
		assertNotNull(Console.await("Pump on for 5 seconds", 15000));
		assertNotNull(Console.await("DO1 = 0", 15000), "the one-shot ends");
		assertTrue(System.currentTimeMillis() - on >= 4000, "after 5 seconds");
	}

	@Test
	@Order(2)
	void statusBySms() {
		GV.isGPS = true; // Startup.java:223-236 sets it at start from A:/eeprom/gps_init.txt
		Console.type("gps 52.1 5.1");
		// Cleared after the gps line, so the awaits below see only the replies.
		Console.clear();
		String[] commands = { "RALL", "RDO1", "RMUI", "STATUS", "IMEI", "HELP", "TIMEDO1", "CLRTIMEDI1", "FWV", "Location" };
		// All ten are sent at once, and the awaits follow the order they were sent in.
		for (int i = 0; i < commands.length; i++) {
			Console.type("sms " + ADMIN + " " + commands[i]);
		}
		String to = "SMS to " + ADMIN + ": ";
		assertNotNull(Console.await(to + "IO status: / Do1=", 60000));
		assertNotNull(Console.await(to + "Do1=", 20000));
		assertNotNull(Console.await(to + "Di1=0 / Ai2=0.0 V", 20000));
		assertTrue(Console.await(to + "GSM-PRO2 demo / ", 20000).indexOf(GV.imei) > 0, "STATUS");
		// An IMEI has 15 digits.
		assertEquals(15, GV.imei.length());
		assertNotNull(Console.await(to + "GSM-PRO2 demo IMEI: " + GV.imei, 20000));
		assertNotNull(Console.await(to + "RALL => read all IOs", 20000));
		assertNotNull(Console.await(to + "GSM-PRO2 demo DO1 was ON for: ", 40000));
		assertNotNull(Console.await(to + "GSM-PRO2 demo Hour counter DI1 cleared", 20000));
		assertNotNull(Console.await(to + "GSM-PRO2 demo firmware version: " + GV.firmwareVersion, 30000));
		assertNotNull(Console.await(to + "GSM-PRO2 demo location:  / http://www.google.com/maps/place/52.1,5.1", 30000));
	}

	@Test
	@Order(3)
	void usbPortCommands() {
		assertNotNull(Module.answer("usb RALL", "USB> IO status:"));
		assertNotNull(Console.await("USB> Do1=", 5000), "one line each");
		assertNotNull(Module.answer("usb WDO11", "DO1 = 1"));
		assertNotNull(Console.await("USB> GSM-PRO2 demo Pump on", 15000));
	}

	@Test
	@Order(4)
	void harmlessMistakes() {
		assertNotNull(Module.answer("sms " + ADMIN + " FOO", "unknown command: FOO"));
		assertNull(Console.await("SMS to", 5000), "no action, no reply");
		Console.clear();
		// A message with nothing after the number.
		Console.type("sms " + ADMIN + " ");
		Console.type("sms " + ADMIN + " IMEI");
		assertNotNull(Console.await("SMS to " + ADMIN + ": GSM-PRO2 demo IMEI: ", 20000));
		assertNull(Console.await("unknown command", 0), "the empty message is ignored");
		assertNull(Console.await("DO1 =", 0));
	}

	// last: TIME resets the module
	@Test
	@Order(5)
	void messagingOffAndOnAndTimeBySms() throws Exception {
		assertNotNull(Module.answer("sms " + ADMIN + " MESOFF", "SMS to " + ADMIN + ": GSM-PRO2 demo messaging off"));
		// MESOFF is kept in eep_messon.txt.
		Module.file(new File(flash, "eeprom/eep_messon.txt"), "false");
		assertNotNull(Module.answer("sms " + ADMIN + " RALL", "messaging turned off"));
		assertNull(Console.await("SMS to", 0), "no message while messaging is off");
		assertNotNull(Module.answer("sms " + ADMIN + " MESON", "SMS to " + ADMIN + ": GSM-PRO2 demo messaging on"));
		Module.file(new File(flash, "eeprom/eep_messon.txt"), "true");
		String reply = Module.answer("sms " + ADMIN + " TIME", "SMS to " + ADMIN + ": GSM-PRO2 demo time set: ");
		assertNotNull(reply);
		// 10 is the length of "time set: ", so stamp is the rest of the reply.
		String stamp = reply.substring(reply.indexOf("time set: ") + 10);
		assertNotNull(Console.await("AT+CCLK=\"" + stamp + "\"", 15000), "the message's time stamp goes to the modem");
		assertNotNull(Console.await("RESET", 20000), "and the module restarts");
	}
}
