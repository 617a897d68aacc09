/*
 * Stand-in: the module's board: GPIO pin levels, the input wiring read by the ADC through the mux,
 * the pulse counter input, the tamper contact and the GPS receiver's position.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pins {
	private static final Map<String, Integer> levels = new HashMap<String, Integer>();
	// outputs a person sees on the board
	private static final Map<String, String> shown = Map.of("GPIO23", "DO1", "GPIO21", "GPS power");
	private static final Map<String, List<Runnable>> listeners = new HashMap<String, List<Runnable>>();
	private static final List<Runnable> counters = new ArrayList<Runnable>();
	// 0 = UI1, 1 = UI2, 2 = supply: 381 mV is 12.0 V (Shutdown.power_down: mV * 0.029961 + 0.6)
	private static final int[] adc = { 0, 0, 381, 0 };
	private static long pulses;
	private static double[] position;

	public static synchronized int level(String pin) {
		Integer level = levels.get(pin);
		return level == null ? 0 : level.intValue();
	}

	// an output pin driven by the module (com.galsatia.io.OutPort)
	public static void set(String pin, int level) {
		synchronized (Pins.class) {
			if (level(pin) == level) {
				return;
			}
			levels.put(pin, level);
		}
		if (shown.containsKey(pin)) {
			Console.print(shown.get(pin) + " = " + level);
		}
		List<Runnable> l;
		synchronized (Pins.class) {
			l = new ArrayList<Runnable>(listeners.getOrDefault(pin, List.of()));
		}
		for (Runnable r : l) {
			r.run();
		}
	}

	// called on every change of the pin (com.galsatia.io.InPort listeners)
	public static synchronized void listen(String pin, Runnable r) {
		listeners.computeIfAbsent(pin, k -> new ArrayList<Runnable>()).add(r);
	}

	public static synchronized void adc(int channel, int millivolts) {
		adc[channel] = millivolts;
	}

	// the millivolts on the ADC: the channel that the mux address pins (GPIO12, GPIO13) select
	public static synchronized int millivolts() {
		return adc[level("GPIO12") + 2 * level("GPIO13")];
	}

	// all pulses the counter input has seen
	public static synchronized long pulseCount() {
		return pulses;
	}

	// called after each pulses(n) (com.galsatia.io.LimitPulseCounter)
	public static synchronized void onPulses(Runnable r) {
		counters.add(r);
	}

	public static void pulses(int n) {
		List<Runnable> l;
		synchronized (Pins.class) {
			pulses += n;
			l = new ArrayList<Runnable>(counters);
		}
		for (Runnable r : l) {
			r.run();
		}
	}

	public static void tamper(int level) {
		set("GPIO6", level);
	}

	public static synchronized void gps(double latitude, double longitude) {
		position = new double[] { latitude, longitude };
		Pins.class.notifyAll();
	}

	// the receiver's { latitude, longitude }, waiting up to ms for a fix; null without one
	public static synchronized double[] position(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		long left;
		while (position == null && (left = end - System.currentTimeMillis()) > 0) {
			Pins.class.wait(left);
		}
		return position;
	}
}
