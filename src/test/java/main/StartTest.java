package main;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Console;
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
}
