package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import files.FileHandler;
import files.RMS;
import modem.SimPin;
import standin.Console;
import standin.Modem;
import standin.Module;

// a factory-new module with the sample configuration; the stop comes last
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartTest {
	static File flash;

	@BeforeAll
	static void start() throws Exception {
		flash = Module.start("config.ccf");
	}

	@Test
	@Order(1)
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
		// Waits up to 15 s for DO1 to change and stops early once it does.
		for (int i = 0; i < 150 && GV.ar_doStatus[0] == before; i++) {
			Thread.sleep(100);
		}
		assertNull(Console.await("SMS to 1234", 10000), "nothing for the short caller id");
		assertNotEquals(before, GV.ar_doStatus[0], "the admin's call switched DO1, the other did not switch it back");
		// A third call from the admin toggles DO1 back.
		assertNotNull(Module.answer("call +31612345678", "DO1 = " + before), "back as it was");
	}

	@Test
	void theClockIsTakenAsSetOnceItIsPastTheBuildYear() throws Exception {
		// Waits up to 10 s.
		for (int i = 0; i < 100 && !GV.timeOK; i++) {
			Thread.sleep(100);
		}
		assertTrue(GV.timeOK);
	}

	// a SIM asking for its PIN: a PIN that is not four digits, from the configuration or the record store, is not tried
	@Test
	void aPinThatIsNotFourDigitsIsNotTriedOnTheSim() {
		String pin = GV.simPin;
		// The SIM wants 1234 and is still locked, so a PIN actually sent to it would show.
		Modem.pin = "1234";
		Modem.pinOk = false;
		try {
			GV.simPin = "12345";
			// Record 11 of RMS_SETTINGS holds the stored PIN, so both sources get five digits.
			RMS.update_record(11, "12345", "RMS_SETTINGS");
			SimPin.insert_pin();
			assertNotNull(Console.await("No valid PIN code in config file", 0));
			assertNotNull(Console.await("No valid PIN code in RMS", 0));
			// Neither PIN reached the SIM.
			assertNull(Console.await("PIN insert failed", 0));
		} finally {
			Modem.pin = null;
			GV.simPin = pin;
		}
	}

	@Test
	void recordStoresAreRebuiltAndRepaired() throws Exception {
		GV.counter_activate = false; // the counter reads its store every second; at a start it isn't running yet
		Thread.sleep(2000);
		RMS.create_default_rms(); // a start after an interrupted one (eep_rms_check.txt 1)
		String[] stores = RMS.listAllRecordStore();
		int[] records = new int[stores.length];
		for (int i = 0; i < stores.length; i++) {
			// Counted before the delete, so the rebuilt stores can be compared with them.
			records[i] = RMS.nr_records(stores[i]);
			RMS.delete_rms(stores[i]);
		}
		assertEquals(0, RMS.listAllRecordStore().length, "a start with the record stores gone");
		RMS.create_default_rms();
		for (int i = 0; i < stores.length; i++) {
			assertEquals(records[i], RMS.nr_records(stores[i]), stores[i]);
		}
		// A second record in the first-start store; check_eeprom must cut it back to one.
		RMS.insert_record("false", RMS.rs_fsr);
		RMS.check_eeprom();
		assertEquals(1, RMS.nr_records(RMS.rs_fsr), "the first-start store repaired");
		assertEquals("null", RMS.read_record(2, RMS.rs_pwr));
		assertEquals(1, RMS.nr_records(RMS.rs_pwr), "repaired, not grown");
		GV.counter_activate = true;
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void noFileConnectionIsLeftOpenWhenTheModuleStops() throws Exception {
		new File(flash, "tmp").mkdir();
		new File(flash, "tmp/a.txt").createNewFile();
		new File(flash, "tmp/b.txt").createNewFile();
		// One file deleted on its own, then the folder with b.txt still in it. Each call must
		// close its file connection, or the count printed at quit shows it.
		FileHandler.delete_file("tmp", "a.txt");
		FileHandler.clear_folder("tmp", true, true);
		assertFalse(new File(flash, "tmp").exists());
		Console.clear();
		Console.type("quit");
		assertNotNull(Console.await("Stopped", 30000));
		assertNull(Console.await("open file connections", 0), "the host's count of connections left open");
	}
}
