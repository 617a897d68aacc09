/*
 * Stand-in: the RS485 bus on comm:COM1 with simulated Modbus RTU extension modules.
 */
package standin;

public class Bus {
	// a slave's holding register changes (an input wired to it, for example)
	public static void slave(int address, int register, int value) {
	}
}
