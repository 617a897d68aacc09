package modbus;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Console;
import standin.Module;

// Modbus slave mode (address 101) with src/test/resources/modbus_slave.ccf; the bus plays the master
public class SlaveTest {

	@BeforeAll
	static void start() throws Exception {
		Module.start("src/test/resources/modbus_slave.ccf");
	}

	@Test
	void aMasterWriteToAMessageRegisterSendsItsMessageToItsUsers() {
		// OK confirms the write; the SMS follows later, so it gets 20 s.
		assertNotNull(Module.answer("slave 101 501 1", "MASTER 101 501 = 1 OK"));
		assertNotNull(Console.await("SMS to +31612345678: pump failure", 20000));
	}

	@Test
	void aWrongValueOrRegisterIsRefusedAndAnotherAddressNotAnswered() {
		// Modbus exception 3 is an illegal data value, 2 an illegal data address.
		assertNotNull(Module.answer("slave 101 501 2", "MASTER 101 501 = 2 exception 3"));
		assertNotNull(Module.answer("slave 101 900 1", "MASTER 101 900 = 1 exception 2"));
		// A slave answers only its own address, 101.
		assertNotNull(Module.answer("slave 102 501 1", "MASTER 102 501 = 1 no answer"));
	}

	@Test
	void aZeroWrittenToTheNoModbusRegisterKeepsTheSlaveOnModbus() {
		assertNotNull(Module.answer("slave 101 255 0", "MASTER 101 255 = 0 OK"));
		// The slave still answers after the 0 is written.
		assertNotNull(Module.answer("slave 101 502 0", "MASTER 101 502 = 0 OK"));
	}
}
