package main;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import files.RMS;
import modem.SimPin;
import standin.Console;
import standin.Modem;
import standin.Module;

// jobs 1, 2, 4: a factory-new module with the sample configuration
public class StartTest {
	static File flash;

	@BeforeAll
	static void start() throws Exception {
		flash = Module.start("config.ccf");
	}

	@Test
	void startsAndSendsTheStartupMessage() {
		assertTrue(new File(flash, "eeprom/eep_fsr.txt").exists());
		assertNotNull(Console.await("SMS to +31687654321: GSM-PRO2 demo / module started", 30000));
	}

	@Test
	void inputAlarmsGoToTheInputUsersAndTheEventLog() throws Exception {
		assertNotNull(Module.answer("adc 0 900", "SMS to +31612345678: GSM-PRO2 demo / Door door open"));
		assertNotNull(Module.answer("adc 0 0", "door closed"));
		assertNotNull(Module.answer("adc 1 900", "level high"));
		assertNotNull(Module.answer("adc 1 100", "level low"));
		assertNotNull(Module.answer("adc 1 500", "level normal"));
		assertTrue(Module.file(new File(flash, "eeprom/eep_eventLog.txt"), "level normal").indexOf("door open") >= 0);
	}

	@Test
	void aCallSwitchesTheOutputOnlyForItsUsers() {
		assertNull(Module.answer("call +31699999999", "DO1 = 1"), "a stranger's call changes nothing");
		assertNotNull(Module.answer("call +31612345678", "DO1 = 1"));
		assertNotNull(Console.await("SMS to +31612345678", 20000), "the caller gets the reply");
	}

	// both calls in one batch of the RING buffer: the short caller id is no admin and gets no reply
	@Test
	void aShortCallerIdAfterTheAdminsCallChangesNothing() throws Exception {
		int before = GV.ar_doStatus[0];
		Console.type("call +31612345678");
		Thread.sleep(300); // the module hears its ring before the next call
		Console.type("call 1234");
		for (int i = 0; i < 150 && GV.ar_doStatus[0] == before; i++) {
			Thread.sleep(100);
		}
		assertNull(Console.await("SMS to 1234", 10000), "nothing for the short caller id");
		assertNotEquals(before, GV.ar_doStatus[0], "the admin's call switched DO1, the other did not switch it back");
		assertNotNull(Module.answer("call +31612345678", "DO1 = " + before), "back as it was");
	}

	@Test
	void theClockIsTakenAsSetOnceItIsPastTheBuildYear() throws Exception {
		for (int i = 0; i < 100 && !GV.timeOK; i++) {
			Thread.sleep(100);
		}
		assertTrue(GV.timeOK);
	}

	// a SIM asking for its PIN: a PIN that is not four digits, from the configuration or the record store, is not tried
	@Test
	void aPinThatIsNotFourDigitsIsNotTriedOnTheSim() {
		String pin = GV.simPin;
		Modem.pin = "1234";
		Modem.pinOk = false;
		try {
			GV.simPin = "12345";
			RMS.update_record(11, "12345", "RMS_SETTINGS");
			SimPin.insert_pin();
			assertNotNull(Console.await("No valid PIN code in config file", 0));
			assertNotNull(Console.await("No valid PIN code in RMS", 0));
			assertNull(Console.await("PIN insert failed", 0));
		} finally {
			Modem.pin = null;
			GV.simPin = pin;
		}
	}
}
