package dratevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Elririo.Smtp_Test;
import files.LogFile;
import main.GV;
import standin.Console;
import standin.Mail;
import standin.Module;

// e-mail (over TLS: smtp_tls True, port 465) and Smtp_Test with src/test/resources/net.ccf
public class MailTest {
	static final String SUBJECT = "<NO REPLY> email from GSM-PRO2 demo | ";
	static File flash;

	@BeforeAll
	static void start() throws Exception {
		flash = Module.start("src/test/resources/net.ccf");
	}

	@Test
	void inputAlarmGoesByMailToAnEmailUser() {
		Console.clear();
		Console.type("adc 0 900");
		assertNotNull(Console.await("MAIL to alarm@example.org: " + SUBJECT + "GSM-PRO2 demo / Door door open", 40000));
		assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo / Door door open", 0), "the number of the same input by SMS");
	}

	@Test
	void logsAndConfigurationAreMailedOnRequest() {
		Console.clear();
		Console.type("sms +31612345678 EVLOGuser@example.org");
		assertNotNull(Console.await("MAIL to user@example.org: " + SUBJECT + "GSM-PRO2 demo eep_eventLog.txt | attachment: eep_eventLog.txt", 40000));
		assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo email sent to: user@example.org", 15000));
		Console.type("sms +31612345678 CCFuser@example.org");
		assertNotNull(Console.await("GSM-PRO2 demo config.ccf | attachment: config.ccf", 40000));
	}

	@Test
	void aFullLogIsMailedToTheLogUserAndEmptied() throws Exception {
		File log = new File(flash, "eeprom/" + LogFile.eep_evlog);
		StringBuffer full = new StringBuffer();
		while (full.length() < GV.max_log_size) {
			full.append("2026-01-01 00:00:00 - Incoming message: RALL from: +31612345678\r\n");
		}
		Files.write(log.toPath(), full.toString().getBytes());
		Console.clear();
		Console.type("sms +31612345678 IMEI"); // logged as an incoming message
		assertNotNull(Console.await("MAIL to log@example.org: " + SUBJECT + "Event Log file full, auto sent. | attachment: eep_eventLog.txt", 60000));
		Thread.sleep(1000);
		assertEquals(0, log.length());
	}

	@Test
	void smtpTestSendsThroughTheDeviceMailFramework() {
		Console.clear();
		Smtp_Test.test_secure_smtp();
		assertNotNull(Console.await("MAIL to recipient@mail.example: Test ", 10000));
	}

	@Test
	void aMailEntryOfSixFieldsWithAZipAttachmentIsSentWhole() throws Exception {
		Files.write(new File(flash, "doc/data.zip").toPath(), "PK\u0003\u0004\r\n.\r\n\u00ff\u0000".getBytes("ISO-8859-1"));
		Console.clear();
		// from||to||subject||text||attachment||folder||: no delete after, no number to notify
		GV.mail_buffer.addElement(GV.smtpFrom + "||a@example.org||Zip||see the zip||data.zip||doc||");
		GV.mail_buffer_time = 1;
		assertNotNull(Console.await("MAIL to a@example.org: Zip | see the zip | attachment: data.zip", 40000));
	}

	@Test
	void aMailTheServerRefusesIsReportedAsFailed() {
		Console.clear();
		Mail.refusing = true;
		try {
			GV.mail_buffer.addElement(GV.smtpFrom + "||a@example.org||Refused||not taken||null||null||false||+31612345678||");
			GV.mail_buffer_time = 1;
			assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo: Failed to send mail", 60000));
			assertNull(Console.await("email sent", 0));
		} finally {
			Mail.refusing = false;
		}
	}

	@Test
	void mailEntryFieldsAndAttachmentFromFile() throws Exception {
		Files.write(new File(flash, "eeprom/note.txt").toPath(), "first line\r\nsecond line\r\n".getBytes());
		Console.clear();
		// from||to||subject||text||attachment||folder||delete after||number to notify||
		GV.mail_buffer.addElement(GV.smtpFrom + "||a@example.org,b@example.org||Note||see the note||note.txt||eeprom||false||+31612345678||");
		GV.mail_buffer.addElement(GV.smtpFrom + "||nobody||Note||skipped||null||eeprom||false||+31612345678||");
		GV.mail_buffer.addElement(GV.smtpFrom + "||a@example.org||Note||outside||../doc/config.ccf||eeprom||false||+31612345678||");
		GV.mail_buffer_time = 1;
		assertNotNull(Console.await("MAIL to b@example.org: Note | see the note | attachment: note.txt", 40000));
		assertNotNull(Console.await("MAIL to a@example.org: Note", 0));
		assertNotNull(Console.await("[SEND] second line", 0), "the file's lines");
		assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo email sent to: a@example.org,b@example.org", 15000));
		assertNull(Console.await("skipped", 0), "no address, no mail");
		assertEquals("first line", new String(Files.readAllBytes(new File(flash, "eeprom/note.txt").toPath())).split("\r\n")[0], "kept");
		assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo: Failed to send mail", 20000));
		assertNotNull(Console.await("Invalid attachment path", 0));
	}
}
