/*
 * Stand-in: the modem maker's device API (com.galsatia.io): receives the response of an ATCommand sent
 * without waiting.
 */
package com.galsatia.io;

public interface ATCommandResponseListener {
	void ATResponse(String response);
}
