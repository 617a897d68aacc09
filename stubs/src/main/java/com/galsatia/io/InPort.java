/*
 * Stand-in: the modem maker's device API (com.galsatia.io): input GPIO pins read together as one value,
 * bit k the k-th pin; the levels are standin.Pins'.
 */
package com.galsatia.io;

import java.util.Vector;

import standin.Pins;

public class InPort {
	private final String[] pins;

	public InPort(Vector pins) {
		this.pins = new String[pins.size()];
		pins.copyInto(this.pins);
	}

	public int getValue() {
		int value = 0;
		for (int k = 0; k < pins.length; k++) {
			value |= Pins.level(pins[k]) << k;
		}
		return value;
	}

	public void addListener(InPortListener listener) {
		for (String pin : pins) {
			Pins.listen(pin, () -> listener.portValueChanged(getValue()));
		}
	}
}
