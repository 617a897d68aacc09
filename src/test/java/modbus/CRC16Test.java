package modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CRC16Test {

	// read 10 holding registers from 0 of slave 1, CRC C5 CD
	private static final byte[] FRAME = { 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD };

	@Test
	void crcCheckAcceptsACorrectFrameAndRejectsACorruptedOne() {
		assertArrayEquals(FRAME, Modbus_protocol.setModFrame(1, 3, 0, 10));
		assertTrue(Modbus_protocol.check_crc(FRAME, 8));
		byte[] corrupted = FRAME.clone();
		corrupted[5] = 0x0B;
		assertFalse(Modbus_protocol.check_crc(corrupted, 8));
	}
}
