package modbus;

public class CRC16 {

	/* Returns the Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) of data[0..len-1] as {low byte, high byte}. */

	public static int[] getCRC(byte[] data, int len) {

		int crc = 0xFFFF;

		for (int i = 0; i < len; i++) {

			crc ^= data[i] & 0xFF;

			for (int j = 0; j < 8; j++) {

				if ((crc & 0x0001) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc = crc >> 1;
				}

			}

		}

		return new int[] { crc & 0xFF, (crc >> 8) & 0xFF };

	}

}
