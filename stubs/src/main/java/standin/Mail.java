/*
 * Stand-in: the SMTP servers the module mails through (the server of the configuration's <smtp_server>, and
 * smtp.mail.yahoo.com of Elririo.Smtp_Test): GreenMail on 127.0.0.1, plain SMTP on port 2525 and SMTP over TLS
 * (implicit, as ssl:// opens it) on port 465 with the peers' key. Any user name and password are accepted.
 * Each mail is printed once per recipient: MAIL to <recipient>: <subject> | <text> | attachment: <names>.
 */
package standin;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserException;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

public class Mail {
	public static final int PORT = 2525, TLS_PORT = 465;
	// (tests) the mailboxes are unavailable: a mail is refused at the end of its data (451)
	public static volatile boolean refusing;

	static void start() {
		System.setProperty("greenmail.tls.keystore.file", Peers.keyStore);
		System.setProperty("greenmail.tls.keystore.password", Peers.password);
		GreenMail mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(TLS_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
		mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		UserManager users = mail.getUserManager();
		final MessageDeliveryHandler deliver = users.getMessageDeliveryHandler();
		users.setMessageDeliveryHandler((message, to) -> {
			if (refusing) {
				throw new UserException("mailbox unavailable: " + to.getEmail());
			}
			Console.print("MAIL to " + to.getEmail() + ": " + describe(message.getMessage()));
			return deliver.handle(message, to);
		});
	}

	// subject, text and attachment names of a mail
	static String describe(MimeMessage message) {
		String text = "", files = "";
		try {
			Object content = message.getContent();
			if (content instanceof Multipart) {
				Multipart parts = (Multipart) content;
				for (int i = 0; i < parts.getCount(); i++) {
					BodyPart part = parts.getBodyPart(i);
					if (part.getFileName() != null) {
						files += (files.length() > 0 ? ", " : "") + part.getFileName();
					} else if (part.isMimeType("text/*")) {
						text += part.getContent();
					}
				}
			} else {
				text = String.valueOf(content);
			}
			return message.getSubject() + " | " + text.trim().replaceAll("\\s*\\n\\s*", " / ") + (files.length() > 0 ? " | attachment: " + files : "");
		} catch (Exception e) {
			return e.toString();
		}
	}
}
