/*
 * Stand-in: the modem maker's device API (com.galsatia.io): output GPIO pins driven together by one value,
 * bit k the k-th pin; the levels are standin.Pins'.
 */
package com.galsatia.io;

import java.util.Vector;

import standin.Pins;

public class OutPort {
	private final String[] pins;

	// values: the pins' initial levels
	public OutPort(Vector pins, Vector values) {
		this.pins = new String[pins.size()];
		pins.copyInto(this.pins);
		for (int k = 0; k < this.pins.length; k++) {
			Pins.set(this.pins[k], ((Integer) values.elementAt(k)).intValue());
		}
	}

	public void setValue(int value) {
		for (int k = 0; k < pins.length; k++) {
			Pins.set(pins[k], (value >> k) & 1);
		}
	}

	public int getValue() {
		int value = 0;
		for (int k = 0; k < pins.length; k++) {
			value |= Pins.level(pins[k]) << k;
		}
		return value;
	}
}
