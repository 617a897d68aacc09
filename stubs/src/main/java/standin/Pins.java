/*
 * Stand-in: the module's board: GPIO pin levels, the input wiring read by the ADC through the mux,
 * the pulse counter input, the tamper contact and the GPS receiver's position.
 */
package standin;

public class Pins {
	public static void adc(int channel, int millivolts) {
	}

	// the millivolts on the ADC: the channel that the mux address pins (GPIO12, GPIO13) select
	public static int millivolts() {
		return 0;
	}

	public static void pulses(int n) {
	}

	public static void tamper(int level) {
	}

	public static void gps(double latitude, double longitude) {
	}
}
