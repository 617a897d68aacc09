/*
 * Stand-in: the modem maker's device API (com.galsatia.io): a listener to the level of input GPIO pins.
 */
package com.galsatia.io;

public interface InPortListener {
	void portValueChanged(int value);
}
