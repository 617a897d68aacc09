/*
 * Stand-in: the modem maker's device framework, mail part (com.galsatia.nordics.framework.communication.mail):
 * a mail as it is handed to SmtpClient.sendMessage, and whether it is the last of the session (the client then
 * ends the session: Elririo.Smtp_Test sends one mail and never closes the client itself).
 */
package com.galsatia.nordics.framework.communication.mail;

public class Envelope {
	final Message message;
	final boolean last;

	public Envelope(Message message, boolean last) {
		this.message = message;
		this.last = last;
	}
}
