/*
 * Stand-in: the modem maker's device API (com.galsatia.io): a serial port connection (comm:) of the module.
 */
package com.galsatia.io;

import javax.microedition.io.CommConnection;

public interface CommConnectionControlLines extends CommConnection {
}
