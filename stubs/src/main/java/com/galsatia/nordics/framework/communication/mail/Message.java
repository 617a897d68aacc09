/*
 * Stand-in: the modem maker's device framework, mail part (com.galsatia.nordics.framework.communication.mail):
 * a mail: sender, recipient, subject and the lines of its body.
 */
package com.galsatia.nordics.framework.communication.mail;

import java.util.ArrayList;
import java.util.List;

public class Message {
	final String from, to, subject;
	final List<String> body = new ArrayList<String>();

	public Message(String from, String to, String subject) {
		this.from = from;
		this.to = to;
		this.subject = subject;
	}

	// a line of the body; line breaks in it start new lines
	public void addBodyLine(String line) {
		for (String l : line.split("\r?\n", -1)) {
			body.add(l);
		}
	}
}
