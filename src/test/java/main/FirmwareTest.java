package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import files.RMS;
import standin.Console;
import standin.Module;
import standin.Web;

// firmware with src/test/resources/net.ccf; the web peer gives the online version (-Dweb.fw).
// FOTAP ends with the modem's restart (here a recorded RESET), so it comes last; the restart is checked by
// the RMS_OTA records it reads for the "firmware updated" report.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FirmwareTest {
	static final String ADMIN = "+31612345678";

	@BeforeAll
	static void start() throws Exception {
		Module.start("src/test/resources/net.ccf");
	}

	@Test
	@Order(1)
	void fwvRepliesWithTheOnlineVersion() {
		assertNotNull(Module.answer("sms " + ADMIN + " FWV", "SMS to " + ADMIN + ": GSM-PRO2 demo firmware version: " + GV.firmwareVersion
				+ " / No update found / online: " + GV.firmwareV + " local: " + GV.firmwareV));
		// A newer online version than the local one; cleared in finally so the later tests see the
		// module's own version again.
		System.setProperty("web.fw", Integer.toString(GV.firmwareV + 1));
		try {
			assertNotNull(Module.answer("sms " + ADMIN + " FWV", "Newer version found, update by sending FOTAP. / online: " + (GV.firmwareV + 1)));
		} finally {
			System.clearProperty("web.fw");
		}
	}

	@Test
	@Order(2)
	void fwvWaitsForTheAnswerOfASlowServer() {
		// Each web answer is held back 1000 ms, and the FWV reply must still come with the same
		// text as without the delay.
		Web.slow = 1000;
		try {
			assertNotNull(Module.answer("sms " + ADMIN + " FWV", "SMS to " + ADMIN + ": GSM-PRO2 demo firmware version: " + GV.firmwareVersion
					+ " / No update found / online: " + GV.firmwareV + " local: " + GV.firmwareV));
		} finally {
			// Back to no delay so the FOTAP test below is not slowed.
			Web.slow = 0;
		}
	}

	@Test
	@Order(3)
	void fotapSavesTheUpdateRecordsAndStartsTheModemsUpdate() throws Exception {
		Console.clear();
		Console.type("sms " + ADMIN + " FOTAP");
		assertNotNull(Console.await("AT^SJOTAP=,https://www.devicevendor.example/pro2/firmware/fotap/pro2.jad,a:,,,gprs,internet,", 20000));
		assertNotNull(Console.await("RESET", 15000));
		// Records 3 to 5 of RMS_OTA hold the update flag, the version before the update and who
		// asked; the startup message reads them.
		assertEquals("true", RMS.read_record(3, "RMS_OTA"));
		assertEquals(GV.firmwareVersion, RMS.read_record(4, "RMS_OTA"));
		assertEquals(ADMIN, RMS.read_record(5, "RMS_OTA"));
		GV.startup_messages_checked = false; // as after the restart
		TimerTask_0.startup_message();
		// From and to are the same version because the restart runs the same build.
		assertTrue(GV.sms_buffer.toString().indexOf(ADMIN + "||GSM-PRO2 demo firmware updated from: " + GV.firmwareVersion + " to: " + GV.firmwareVersion + "||") >= 0);
		assertTrue(GV.portal_fotap_confirm, "and to the portal");
	}
}
