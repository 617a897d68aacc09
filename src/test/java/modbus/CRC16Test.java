package modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.galsatia.io.OutPort;

import hardware.GPIO;

class CRC16Test {

	// read 10 holding registers from 0 of slave 1, CRC C5 CD
	private static final byte[] FRAME = { 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD };

	private static ByteArrayOutputStream sent;

	@Test
	void crcCheckAcceptsACorrectFrameAndRejectsACorruptedOne() {
		// setModFrame must build the same eight bytes as FRAME, CRC included, so request building
		// and CRC checking are tested against one fixed frame.
		assertArrayEquals(FRAME, Modbus_protocol.setModFrame(1, 3, 0, 10));
		assertTrue(Modbus_protocol.check_crc(FRAME, 8));
		byte[] corrupted = FRAME.clone();
		// Changing the count from 10 to 11 without recomputing the CRC must make check_crc over
		// all 8 bytes fail.
		corrupted[5] = 0x0B;
		assertFalse(Modbus_protocol.check_crc(corrupted, 8));
	}

	// the bus holds the slave's answer for the module to read; what the module sends is kept in sent
	private static void bus(byte[] answer) {
		// Both calls drive the RS485 direction through GPIO.enable_485_send, so it needs an
		// OutPort; with empty vectors it has no pins.
		GPIO.enable_485_send = new OutPort(new Vector(), new Vector());
		Modbus_protocol.modbus_inStream = new ByteArrayInputStream(answer);
		// A new output stream for each call, so sent holds only what the module wrote since this
		// call.
		Modbus_protocol.modbus_outStream = sent = new ByteArrayOutputStream();
	}

	// an FC3 answer of one register: address, 3, 2 bytes, the value, CRC
	private static byte[] fc3(int address, int value, boolean goodCrc) {
		// Five bytes of frame and two slots for the CRC; the value goes high byte first, so 28
		// gives 0x00, 0x1C.
		byte[] f = { (byte) address, 3, 2, (byte) (value >> 8), (byte) value, 0, 0 };
		int[] crc = CRC16.getCRC(f, 5);
		f[5] = (byte) crc[0];
		// Flipping the low bit of the last CRC byte keeps the length but makes the CRC wrong.
		f[6] = (byte) (goodCrc ? crc[1] : crc[1] ^ 1);
		return f;
	}

	@Test
	void anFc3AnswerCountsOnlyFromTheAskedSlaveWithAGoodCrc() {
		bus(fc3(1, 28, true));
		assertEquals(28, Modbus_protocol.read_register(1, 5, 1));
		// A good answer on the first try: exactly one 8-byte request went out.
		assertArrayEquals(Modbus_protocol.setModFrame(1, 3, 5, 1), sent.toByteArray(), "one request, answered");
		bus(fc3(2, 28, true));
		assertEquals(-1, Modbus_protocol.read_register(1, 5, 1), "another slave's answer");
		// A refused answer makes read_register ask again: three 8-byte requests, 24 bytes, before
		// it gives -1.
		assertEquals(3 * 8, sent.size(), "asked three times");
		bus(fc3(1, 28, false));
		assertEquals(-1, Modbus_protocol.read_register(1, 5, 1), "a bad CRC");
	}

	@Test
	void anFc6WriteIsConfirmedOnlyByItsEcho() {
		bus(Modbus_protocol.setModFrame(1, 6, 300, 5));
		assertTrue(Modbus_protocol.preset_register(1, 300, 5));
		bus(Modbus_protocol.setModFrame(2, 6, 300, 5));
		assertFalse(Modbus_protocol.preset_register(1, 300, 5), "another slave's echo");
		bus(Modbus_protocol.setModFrame(1, 6, 300, 4));
		assertFalse(Modbus_protocol.preset_register(1, 300, 5), "an echo of another value");
		byte[] bad = Modbus_protocol.setModFrame(1, 6, 300, 5);
		// Flips the low bit of the last CRC byte.
		bad[7] ^= 1;
		bus(bad);
		assertFalse(Modbus_protocol.preset_register(1, 300, 5), "a bad CRC");
		assertEquals(3 * 8, sent.size(), "written three times");
		// The first frame written is the request itself.
		assertArrayEquals(Modbus_protocol.setModFrame(1, 6, 300, 5), Arrays.copyOf(sent.toByteArray(), 8));
	}
}
