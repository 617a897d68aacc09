/*
 * Stand-in: the modem maker's device framework, mail part (com.galsatia.nordics.framework.communication.mail):
 * a refusal by the SMTP server (its reply is the message).
 */
package com.galsatia.nordics.framework.communication.mail;

public class MailException extends Exception {
	public MailException(String message) {
		super(message);
	}
}
