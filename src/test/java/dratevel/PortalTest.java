package dratevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import main.GV;
import standin.Console;
import standin.Module;
import standin.Portal;

// the web portal with src/test/resources/net_portal.ccf; the portal is the stand-in on port 6010
public class PortalTest {
	static final String IMEI = "358407051234560";
	/**
	 * The session upload is sent once per connect, so it is captured in start.
	 */
	static String idn, length, part, ready, started;

	@BeforeAll
	static void start() throws Exception {
		Module.start("src/test/resources/net_portal.ccf");
		assertNotNull(Console.await("\"event_text\":\"Connected\"", 90000), "the session opens");
		started = Console.await("\"event_text\":\"module started\"}~~alert~~", 20000);
		idn = Console.await("PORTAL> ~~IDN~~", 0);
		length = Console.await("PORTAL> ~~RMDATA~~", 0);
		part = Console.await("PORTAL> ~~MODDATA~~", 0);
		ready = Console.await("PORTAL> ~~MODDATAREADY~~", 0);
	}

	@Test
	void sessionUploadsTheModuleData() throws Exception {
		assertEquals("PORTAL> ~~IDN~~" + IMEI + "~~Demo~~abc123~~", idn);
		assertEquals("PORTAL> ~~MODDATAREADY~~" + IMEI + "~~GSM-PRO2 demo~~", ready);
		// The JSON between "~~{" and the closing "~~".
		String json = part.substring(part.indexOf("~~{") + 2, part.length() - 2);
		// Field 3 of RMDATA is the length of the MODDATA JSON.
		assertEquals(length.split("~~")[3], Integer.toString(json.length()));
		assertEquals("Demo", new JSONObject(json).getJSONObject("module_id").getString("dashboard_name"));
		assertNotNull(started, "the startup message event");
		assertTrue(GV.PortalOpen);
	}

	@Test
	void portalCommandsAreAnswered() {
		assertNotNull(Module.answer("portal RALL", "PORTAL> " + IMEI + " / ||RALL|| / "));
		assertNotNull(Module.answer("portal DIAGN", "PORTAL> ~~PARSEBROWSER~~" + IMEI + "~~||MODULESTATUS||"));
		assertNotNull(Module.answer("portal REFRESH_ALL", "PORTAL> ~~IOSTAT~~" + IMEI + "~~{\"do_val\":"));
		assertNotNull(Module.answer("portal H", "PORTAL> W"));
		assertNotNull(Module.answer("portal $WDO11", "DO1 = 1"));
		assertNotNull(Console.await("\"event_text\":\"GSM-PRO2 demo Pump on\"}~~alert~~", 15000), "the reply goes to the portal");
		assertNotNull(Module.answer("portal $WDO10", "DO1 = 0"));
	}

	@Test
	void aCallIsReportedWithTheOutputsNewState() {
		// A call toggles DO1, so the expected new state is the opposite of the present one.
		int now = 1 - GV.ar_doStatus[0];
		assertEquals("PORTAL> ~~IOCHANGE~~" + IMEI + "~~||do||1||" + now + "||~~", Module.answer("call +31612345678", "~~IOCHANGE~~"));
		// A second call toggles it back for the other tests.
		assertNotNull(Module.answer("call +31612345678", "DO1 = " + (1 - now)), "back as it was");
	}

	@Test
	void inputAlarmArrivesAsEventAndIoStatus() {
		assertNotNull(Module.answer("adc 0 900", "\"event_text\":\"Door door open\""));
		assertNotNull(Console.await("PORTAL> ~~IOSTAT~~" + IMEI + "~~{\"do_val\":\"0||\",\"ui_val\":\"1||", 10000));
		// Puts the input back to off for the other tests.
		Console.type("adc 0 0");
	}

	@Test
	void aPortalThatSendsNoHandshakeDoesNotHoldUpTheModule() {
		Console.clear();
		Portal.silent = true;
		try {
			// With the portal silent, the new session gets no handshake.
			TCP_portal.TCP_close_portal("Test");
			// The reconnect starts on a minute tick, so up to 65 s.
			assertNotNull(Console.await("read TCP portal..", 65000), "a new session, waiting for IDN");
			Console.type("sms +31612345678 IMEI");
			assertNotNull(Console.await("SMS to +31612345678: ", 40000), "the module goes on");
		} finally {
			Portal.silent = false;
		}
		assertNotNull(Console.await("\"event_text\":\"Connected\"", 90000), "the next session");
	}

	@Test
	void noHeartbeatsCloseTheSessionAndItReconnects() throws Exception {
		// Cleared in finally so the other tests are unaffected.
		System.setProperty("portal.heartbeat", "0");
		try {
			Thread.sleep(11000); // the beat already under way
			Console.clear();
			// With 1, the next minute tick brings the count to 0 and closes the session.
			GV.remotePortalWDTimeout_count = 1; // the last minute of the heartbeat timeout
			assertNotNull(Console.await("\"event_text\":\"Disconnected - Heartbeat timeout\"}~~error~~", 65000));
			assertNotNull(Console.await("PORTAL> ~~IDN~~", 10000), "a new session");
			assertNotNull(Console.await("\"event_text\":\"Connected\"", 20000));
		} finally {
			System.clearProperty("portal.heartbeat");
		}
	}
}
