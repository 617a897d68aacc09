/*
 * Stand-in: the PC on the module's USB port (comm:USB5 / comm:USB1): a line typed on the console is sent
 * to the module, what the module writes is printed as USB> ...
 */
package standin;

public class Usb {
	public static void type(String line) {
	}
}
