/*
 * Stand-in: the modem maker's device API (com.galsatia.io): receives an ATCommand's unsolicited result
 * codes and the changes of its serial lines.
 */
package com.galsatia.io;

public interface ATCommandListener {
	void ATEvent(String event);

	void RINGChanged(boolean value);

	void DSRChanged(boolean value);

	void DCDChanged(boolean value);

	void CONNChanged(boolean value);
}
