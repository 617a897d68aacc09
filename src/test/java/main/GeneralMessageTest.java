package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.galsatia.misc.Watchdog;

import dratevel.TCP_portal;
import files.LogFile;
import files.RMS;
import standin.Console;
import standin.Module;

// logs, general-user messages, input confirmation, pulse counter, tamper and watchdog
// with src/test/resources/logs.ccf; the power-down ends the module, so it comes last
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GeneralMessageTest {
	static final String SERVICE = "SMS to +31687654321: GSM-PRO2 logs";
	static File flash;

	@BeforeAll
	static void start() throws Exception {
		flash = Module.start("src/test/resources/logs.ccf");
	}

	@Test
	@Order(1)
	void startupMessageGoesOnceToTheGeneralUsers() throws Exception {
		assertNotNull(Console.await(SERVICE + " / module started", 30000));
		assertNotNull(Console.await("SMS to +31622222222: GSM-PRO2 logs / module started", 10000));
		TCP_portal.check_startup_message(); // what the portal does on CONNECTION_OK
		// The startup message was queued at start; a second check must not queue it again.
		assertFalse(GV.settings_message_buffer.toString().indexOf("module started") >= 0, "not again on a portal reconnect");
	}

	@Test
	@Order(2)
	void eventAndAiLogsAreWrittenAndCleared() throws Exception {
		File events = new File(flash, "eeprom/" + LogFile.eep_evlog);
		File ai = new File(flash, "eeprom/" + LogFile.eep_ailog);
		Console.type("call +31612345678");
		assertNotNull(Module.answer("adc 1 900", "UI2: Level = 9.0 V"));
		GV.AiLogTimestamp = 0; // the interval (log_ai_interval minutes) is up
		Module.file(ai, "Level: 9.0 V");
		assertTrue(Module.file(events, "Incoming RING: +31612345678").indexOf("Send SMS: GSM-PRO2 logs module started to: +31687654321") >= 0);
		Module.file(events, "Level = 9.0 V");
		assertNotNull(Module.answer("sms +31612345678 EVCLR", "eep_eventLog.txt cleared"));
		assertFalse(Module.file(events, "").indexOf("Incoming RING") >= 0);
		assertNotNull(Module.answer("sms +31612345678 AICLR", "eep_aiLog.txt cleared"));
		assertFalse(Module.file(ai, "").indexOf("Level: 0.0 V") >= 0, "the first line, logged at the start");
	}

	@Test
	@Order(3)
	void logWarningsGoOnceToTheGeneralUsers() throws Exception {
		LogFile.write_log_txt(" - first", "event_log");
		// The limit is one byte over the current size, so the next three writes pass 90 %, then
		// 100 %, then stay over it. Only one warning of each kind may be queued, none for the
		// third write.
		GV.max_log_size = (int) new File(flash, "eeprom/" + LogFile.eep_evlog).length() + 1;
		Console.clear();
		LogFile.write_log_txt(" - at 90 %", "event_log");
		LogFile.write_log_txt(" - at 100 %", "event_log");
		LogFile.write_log_txt(" - past 100 %", "event_log");
		// A limit large enough that the logging in the later tests raises no warning.
		GV.max_log_size = 100000;
		assertEquals("[GSM-PRO2 logs Event log is 90% full. Please download (EVLOGemail) and clear (EVCLR)., "
				+ "GSM-PRO2 logs Event log is 100% full. Please download (EVLOGemail) and clear to continue logging.]", GV.settings_message_buffer.toString());
		assertNotNull(Console.await(SERVICE + " Event log is 90% full", 20000));
		assertNotNull(Console.await("SMS to +31622222222: GSM-PRO2 logs Event log is 100% full", 20000));
	}

	@Test
	@Order(4)
	void periodicalMessageWithIoStatus() throws Exception {
		// Keeps clear of the end of a minute, so the dailyTime set below is still the current
		// minute when the check runs.
		while (Calendar.getInstance().get(Calendar.SECOND) > 55) {
			Thread.sleep(1000);
		}
		Calendar now = Calendar.getInstance();
		Console.clear();
		GV.dailyTime = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE); // periodical_time is now
		// -1 makes the next minute check run at once instead of at the clock's next minute.
		GV.preMinute = -1;
		assertNotNull(Console.await(SERVICE + " / all well / IO status: / Do1=0", 20000));
		// Moves the periodical time off the current minute so the message is not sent again.
		GV.dailyTime = "06:00";
	}

	@Test
	@Order(5)
	void gsmRecoveredAfterTheNetworkComesBack() {
		Console.clear();
		Console.type("network 0");
		GV.preMinute = -1; // the minute's connection check
		assertNotNull(Console.await("GSM connection lost", 5000));
		Console.type("network 1");
		GV.preMinute = -1;
		assertNotNull(Console.await(SERVICE + " GSM connection recovered", 20000));
	}

	@Test
	@Order(6)
	void inputAlarmIsRepeatedToTheNextUserUntilConfirmed() {
		assertNotNull(Module.answer("adc 0 900", "SMS to +31612345678: GSM-PRO2 logs / Door door open"));
		assertNotNull(Console.await("SMS to +31633333333: GSM-PRO2 logs / Door door open", 25000), "after the confirm delay");
		// An "ok" from the user who got the repeat confirms UI1 and stops the repeats.
		assertNotNull(Module.answer("sms +31633333333 ok", "UI1 confirmed by +31633333333"));
		assertNull(Console.await("/ Door door open", 12000), "no repeat after the confirmation");
	}

	@Test
	@Order(7)
	void counterThresholdMessageAndDayChange() throws Exception {
		Console.clear();
		// At 0.1 m3 a pulse, 49 pulses are 4.9 m3, and the 50th reaches the 5 m3 threshold.
		Console.type("pulses 49");
		assertNull(Console.await("water used", 5000), "4.9 m3 is below the threshold of 5 m3");
		assertNotNull(Module.answer("pulses 1", "SMS to +31612345678: GSM-PRO2 logs / Water / water used / 5.0 m3"));
		// 24 is no hour of the day, so the next check sees a new day.
		GV.preHour = 24; // the day changes at the next minute's check
		GV.preMinute = -1;
		Module.file(new File(flash, "eeprom/" + LogFile.eep_counterlog), ",5.0,m3,10.0");
		assertEquals("50.0", RMS.read_record(3, "RMS_COUNTER"), "previous day");
		assertEquals("0", RMS.read_record(4, "RMS_COUNTER"), "today");
	}

	@Test
	@Order(8)
	void tamperIsReportedAndTheWatchdogKicked() {
		// A 3 s watchdog: the 6 s wait below would see its RESET unless the running module kicks
		// it.
		Watchdog.start(3);
		Console.clear();
		Console.type("tamper 1");
		assertNull(Console.await("RESET", 6000), "kicked while running");
		// A long timeout again, so the later tests are not reset.
		Watchdog.start(300);
		assertNotNull(Console.await("Tamper: 1", 0));
		assertEquals(1, GV.tamperValue);
	}

	@Test
	@Order(9)
	void supplyDropPowersDownOnce() throws Exception {
		Console.type("gps 52.1 5.2");
		GV.isGPS = true; // the GPS board (A:/eeprom/gps_init.txt at start)
		Console.type("adc 2 220"); // 7.2 V
		// One second for the reading to be handled before power_down is checked.
		Thread.sleep(1000);
		assertFalse(GV.power_down, "above the threshold of 7.0 V");
		assertNotNull(Module.answer("adc 2 200", "power down: 6.59 V"));
		assertNotNull(Console.await(SERVICE + " / power lost", 20000));
		assertNotNull(Console.await(SERVICE + " / http://www.google.com/maps/place/52.1,5.2", 20000));
		assertNotNull(Console.await("peripherals stopped", 20000));
		// Record 1 of RMS_PWR_DWN marks that the power-down happened.
		assertEquals("true", RMS.read_record(1, "RMS_PWR_DWN"));
		assertTrue(Module.file(new File(flash, "eeprom/" + LogFile.eep_evlog), " - power lost").length() > 0);
	}
}
