/*
 * Stand-in: the modem maker's device API (com.galsatia.io): the AT interpreter could not take a command.
 */
package com.galsatia.io;

public class ATCommandFailedException extends RuntimeException {
}
