/*
 * Stand-in: the modem maker's device API (com.galsatia.io): the pulse counter input, counting from start()
 * to stop() the pulses of standin.Pins.
 */
package com.galsatia.io;

import java.io.IOException;

import standin.Pins;

public class StartStopPulseCounter {
	private long from;
	private long to = -1;

	// counts from 0
	public void start() {
		from = Pins.pulseCount();
		to = -1;
	}

	public void stop() throws IOException {
		to = Pins.pulseCount();
	}

	public int getValue() {
		return (int) ((to < 0 ? Pins.pulseCount() : to) - from);
	}
}
