/*
 * Stand-in: the web portal server (TLS line protocol of dratevel.TCP_portal) on this machine.
 */
package standin;

public class Portal {
	// a line the portal operator sends to the module
	public static void type(String line) {
	}
}
