/*
 * Stand-in: the GSM network side of the EHS6 modem (SIM, network, SMS and calls), the state behind
 * com.galsatia.internal.ATCommandHelper.
 */
package standin;

public class Modem {
	// a person sends the module an SMS
	public static void sms(String number, String text) {
	}

	// a person calls the module
	public static void call(String number) {
	}
}
