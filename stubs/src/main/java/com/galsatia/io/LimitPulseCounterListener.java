/*
 * Stand-in: the modem maker's device API (com.galsatia.io): told each time a LimitPulseCounter reaches its limit.
 */
package com.galsatia.io;

public interface LimitPulseCounterListener {
	// ms: the time the limit took
	void limitReached(int ms);
}
