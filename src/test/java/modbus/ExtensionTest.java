package modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Console;
import standin.Module;

// extension modules on the RS485 bus with src/test/resources/modbus.ccf
public class ExtensionTest {
	/**
	 * The console prefix of an SMS to the admin number.
	 */
	static final String ADMIN = "SMS to +31612345678: ";

	@BeforeAll
	static void start() throws Exception {
		// The slave addresses and board types on the bus, set before the module starts.
		System.setProperty("bus.slaves", "1:4DO,2:10DI,3:8AI,4:4AO,5:10DI,6:10DI,100:PRO2E");
		Module.start("src/test/resources/modbus.ccf");
	}

	// types a console line and waits for an output line holding text; a bus change takes two polls and two buffers
	private static String bus(String line, String text) {
		Console.clear();
		Console.type(line);
		return Console.await(text, 30000);
	}

	@Test
	void theExtensionsAreIdentifiedAtStartAndThePro2eBoardMakesAGsmPro2e() {
		// Only this call clears the console; the other lines belong to the same answer, so each
		// gets 1 s.
		assertNotNull(bus("sms +31612345678 RALL", ADMIN + "Spare (GSM-PRO-10DI) on address 5"));
		assertNotNull(Console.await(ADMIN + "Pumps (GSM-PRO-4DO) on address 1", 1000));
		assertNotNull(Console.await(ADMIN + "Doors (GSM-PRO-10DI) on address 2", 1000));
		assertNotNull(Console.await(ADMIN + "Tanks (GSM-PRO-8AI) on address 3", 1000));
		assertNotNull(Console.await(ADMIN + "Valves (GSM-PRO-4AO) on address 4", 1000));
		String io = Console.await(ADMIN + "IO status", 1000);
		// indexOf > 0: both channel names must appear after the start of the line.
		assertTrue(io.indexOf("Do4=") > 0 && io.indexOf("Di10=") > 0, io);
	}

	@Test
	void a10diFlankSendsItsMessageToTheInputsUsers() {
		assertNotNull(bus("slave 2 100 1", ADMIN + "GSM-PRO2 bus / Doors / Front door opened"));
	}

	@Test
	void an8aiValueBeyondItsLimitsAndBackSendsTheMessages() {
		// The values are hundredths of a volt: 900 gives 9.0 V, 100 gives 1.0 V, 500 gives 5.0 V.
		assertNotNull(bus("slave 3 100 900", ADMIN + "GSM-PRO2 bus / Tanks / Tank tank high 9.0 V"));
		assertNotNull(bus("slave 3 100 100", "Tank tank low 1.0 V"));
		assertNotNull(bus("slave 3 100 500", "Tank tank normal 5.0 V"));
	}

	@Test
	void an8aiLimitWithADecimalIsUsed() {
		// Silo's upper limit is 6.5 (minimum change 0.5): 7.5 V is above it
		assertNotNull(bus("slave 3 101 750", ADMIN + "GSM-PRO2 bus / Tanks / Silo silo high 7.5 V"));
	}

	@Test
	void a4doOutputIsSwitchedAndPulsedBySms() {
		assertNotNull(bus("sms +31612345678 WDO11E1", "SLAVE 1 300 = 1"));
		assertNotNull(Console.await(ADMIN + "Pumps / Pump / on", 15000));
		// Output 1 is still on from the step before, so pulsing output 2 gives 1 + 2 = 3, and 1
		// again when the pulse ends.
		assertNotNull(bus("sms +31612345678 WDO2T10E1", "SLAVE 1 300 = 3"));
		assertNotNull(Console.await("SLAVE 1 300 = 1", 30000), "off after 10 seconds");
	}

	@Test
	void the4aoInstructionSetsItsOutput() {
		// 500 hundredths of a volt gives the 5.0 V of the message.
		assertNotNull(bus("sms +31612345678 VALVE HALF", "SLAVE 4 300 = 500"));
		assertNotNull(Console.await(ADMIN + "Valves / Valve  set to: 5.0 V", 15000));
	}

	@Test
	void thePro2eBoardsInputsOutputsAndLedsAreUsed() {
		assertNotNull(bus("sms +31612345678 WDO21", "SLAVE 100 300 = 1"));
		assertNotNull(Console.await("SLAVE 100 511 = 1", 15000), "DO2 LED");
		assertNotNull(Console.await(ADMIN + "GSM-PRO2 bus Light on", 15000));
		assertNotNull(bus("slave 100 100 900", ADMIN + "GSM-PRO2 bus / Gate gate open"));
		assertNotNull(Console.await("SLAVE 100 502 = 1", 1000), "UI3 LED");
	}

	@Test
	void anExtensionThatStopsAnsweringIsReportedToTheGeneralUsers() throws Exception {
		assertNotNull(bus("slave 5 -1 0", "modbus not responding for 10 successive polls, start timeout"));
		// the code then waits 300 s from the recorded start of the timeout: once it has set that start
		// (it prints the line first), let those 5 minutes pass
		Field start = Modbus_protocol.class.getDeclaredField("timeoutStart");
		start.setAccessible(true);
		// A private array, one entry per address: index 4 is address 5.
		long[] timeoutStart = (long[]) start.get(null);
		// Waits up to 10 s for the start to be set (above 0), since the line is printed before it.
		for (long end = System.currentTimeMillis() + 10000; timeoutStart[4] <= 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		// 300000 ms is the 300 s wait; moving the start back by it lets the timeout expire at the
		// next check.
		timeoutStart[4] -= 300000;
		assertNotNull(Console.await("SMS to +31687654321: GSM-PRO2 bus  / GSM-PRO-10DI on Modbus address 5 stopped responding", 30000));
	}

	@Test
	void aLongAnswerArrivingAtTheBusSpeedIsReadWhole() {
		// the 8AI's type code and 7 more registers: 21 bytes, 12 ms at 19200 baud
		assertEquals(3, Modbus_protocol.read_mult_register(3, 5, 8)[0]);
	}

	@Test
	void anExtensionAnswersTheDiagnosticRequest() {
		assertTrue(Modbus_protocol.send_diagnostic_request(2, 0xAA));
	}

	@Test
	void anExtensionWhoseFirstPollAfterAModbusRestartFailsGetsItsTimeout() {
		// the bus stopped and started again, as a mail with an attachment does; the extension fails at once
		Console.clear();
		Modbus_protocol.stop_modbus_connection();
		assertNotNull(Console.await("Modbus closed", 15000));
		Modbus_protocol.start_modbus_connection();
		Console.type("slave 6 -1 0");
		assertNotNull(Console.await("modbus not responding for 10 successive polls, start timeout", 30000));
		// A wait of 0: the stopped-responding message must not have gone out already.
		assertNull(Console.await("Modbus address 6 stopped responding", 0));
		// Answering again ends the timeout without that message.
		assertNotNull(bus("slave 6 -1 1", "modbus responding within timeout, stop timeout"));
	}
}
