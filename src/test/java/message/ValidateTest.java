package message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galsatia.io.OutPort;

import hardware.GPIO;
import main.GV;

// the sender checks and the WDO forms, without a module: admin +31612345678, DO1 user +31687654321
class ValidateTest {

	@BeforeAll
	static void users() {
		GV.nrAdminUsers = 1;
		GV.adminUser = new String[] { "+31612345678" };
		GV.moduleOwnNr = "+31600000001";
		GV.nr_do = 1;
		GV.ar_doStatus = new int[1];
		GV.img_ar_doStatus = new int[1];
		// Every slot holds the text "null" and only slot 0 a user, so the empty slots take part in
		// the comparison as that word.
		GV.ar_doUser = new String[1][GV.nr_Users];
		for (int u = 0; u < GV.nr_Users; u++) {
			GV.ar_doUser[0][u] = "null";
		}
		GV.ar_doUser[0][0] = "+31687654321";
		// An output port without pins, so switching DO1 needs no hardware.
		GPIO.digitalOutput_status = new OutPort(new Vector(), new Vector());
	}

	@Test
	void adminIsKnownInEveryNumberFormAndByItsPorts() {
		assertTrue(Validate.validate_sender_admin("+31612345678"));
		// The national form 06... must match the stored +316... entry.
		assertTrue(Validate.validate_sender_admin("0612345678"));
		assertTrue(Validate.validate_sender_admin("+31600000001"), "the module's own number");
		assertTrue(Validate.validate_sender_admin("USB"));
		assertTrue(Validate.validate_sender_admin("TCP"));
		assertFalse(Validate.validate_sender_admin("+31699999999"));
		assertFalse(Validate.validate_sender_admin("+31687654321"), "a DO user is no admin");
	}

	@Test
	void outputUserIsKnownInEveryNumberForm() {
		assertTrue(Validate.validate_do_sender("+31687654321", 0));
		assertTrue(Validate.validate_do_sender("0687654321", 0));
		assertFalse(Validate.validate_do_sender("+31612345678", 0), "the admin is no DO user");
		assertFalse(Validate.validate_do_sender("+31699999999", 0));
		assertFalse(Validate.validate_do_sender("USB", 0));
	}

	@Test
	void numberFragmentsAndMarkerWordsAreNoUsers() {
		assertFalse(Validate.validate_sender_admin("+316"), "nothing left after the prefix");
		assertFalse(Validate.validate_sender_admin("0"));
		// One digit short: a prefix of a number must not match.
		assertFalse(Validate.validate_sender_admin("+3161234567"), "a part of the admin's number");
		// USB and TCP count only as the whole sender, not inside a longer word.
		assertFalse(Validate.validate_sender_admin("MYUSBSTICK"));
		assertFalse(Validate.validate_do_sender("+3168765", 0), "a part of the DO user's number");
		assertFalse(Validate.validate_do_sender("TCPSERVICE", 0));
	}

	// the DO1 user's text, then DO1 and the reply queued for the sms_buffer
	private static String sms(String text) {
		// Cleared first, so lastElement is this message's reply.
		GV.sms_buffer.removeAllElements();
		// sender||time stamp||text||, the form of an incoming message.
		GV.incoming_message_buffer.addElement("0687654321||26/12/11,00:00:00+00||" + text + "||");
		new Process_SMS().run();
		// The empty string means nothing was queued, so the text was not taken as a command.
		return GV.sms_buffer.isEmpty() ? "" : (String) GV.sms_buffer.lastElement();
	}

	@Test
	void wdoForms() {
		// Reply form: number||text||false||.
		assertEquals("0687654321||GSM-PRO2 DO1 = 1||false||", sms("WDO11"));
		assertEquals(1, GV.ar_doStatus[0]);
		assertFalse(GV.ar_doOneShot[0]);
		assertEquals("0687654321||GSM-PRO2 DO1 = 0||false||", sms("wdo10"));
		assertEquals(0, GV.ar_doStatus[0]);
		assertEquals("0687654321||GSM-PRO2 DO1 = 1 for 5 seconds||false||", sms("WDO1T5"));
		assertEquals(1, GV.ar_doStatus[0]);
		assertTrue(GV.ar_doOneShot[0]);
		assertEquals(5, GV.ar_doOneShotTime[0]);
		assertEquals("0687654321||GSM-PRO2 DO1 = 0||false||", sms("WMDO0"));
		// A missing digit, an extra or wrong digit, a time that is no number, a letter for the
		// output and a space each give no reply and leave DO1 at 0.
		String[] wrong = { "WDO1", "WDO", "WDO12", "WDO21", "WDO1TX", "WDOX1", "WDO 1" };
		for (int i = 0; i < wrong.length; i++) {
			assertEquals("", sms(wrong[i]), wrong[i]);
			assertEquals(0, GV.ar_doStatus[0], wrong[i]);
		}
	}
}
