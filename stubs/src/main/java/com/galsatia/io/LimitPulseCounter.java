/*
 * Stand-in: the modem maker's device API (com.galsatia.io): the pulse counter input, telling its listeners
 * each time another limit pulses of standin.Pins came, with the time that took.
 */
package com.galsatia.io;

import java.util.Vector;

import standin.Pins;

public class LimitPulseCounter {
	private final Vector listeners = new Vector();
	private final int limit;
	private long from = Pins.pulseCount();
	private long since = System.currentTimeMillis();

	public LimitPulseCounter(int limit) {
		this.limit = limit;
		Pins.onPulses(() -> {
			while (Pins.pulseCount() - from >= limit) {
				from += limit;
				long now = System.currentTimeMillis();
				for (int i = 0; i < listeners.size(); i++) {
					((LimitPulseCounterListener) listeners.elementAt(i)).limitReached((int) (now - since));
				}
				since = now;
			}
		});
	}

	public void addListener(LimitPulseCounterListener listener) {
		listeners.addElement(listener);
	}
}
