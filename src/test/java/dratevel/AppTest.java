package dratevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.Api;
import main.GV;
import standin.Console;
import standin.Module;
import standin.Web;

// the mobile app and CDC with src/test/resources/net_app.ccf; the app server is the web peer
public class AppTest {
	/**
	 * Expected IMEI of the test configuration.
	 */
	static final String IMEI = "358407051234560";

	@BeforeAll
	static void start() throws Exception {
		Module.start("src/test/resources/net_app.ccf");
	}

	@Test
	void fullModuleJsonIsPostedUntilThePeerAnswersParams() throws Exception {
		// Lets the startup posts finish before the counter is set.
		for (int i = 0; i < 60 && (GV.http_buffer.size() > 0 || GV.sendingAPP); i++) {
			Thread.sleep(500); // each post starts the minute again
		}
		Console.clear();
		// From 55 the counter reaches 60 within a few ticks.
		GV.app_params_delay = 55; // the minute without an answer is nearly up
		String full = Console.await("APP 21 ", 30000);
		assertNotNull(full);
		// substring(7) drops the "APP 21 " prefix.
		assertEquals(IMEI, new JSONObject(full.substring(7)).getJSONObject("module_id").getString("imei"));
		Thread.sleep(1000);
		assertTrue(GV.APP_params_send, "the answer PARAMS stops the resending");
		// After confirmation the increment is short-circuited, so 100 must stay.
		GV.app_params_delay = 100;
		Thread.sleep(2000);
		assertEquals(100, GV.app_params_delay, "no more counting once confirmed");
	}

	@Test
	void inputAlarmPostsEventAndStatus() {
		Console.clear();
		// 900 per mille is above di_on (800), so the Door DI goes to 1.
		Console.type("adc 0 900");
		String event = Console.await("APP 22 ", 30000);
		assertNotNull(event);
		assertEquals("Door door open", new JSONObject(event.substring(7)).getString("event_text").trim());
		assertNotNull(Console.await("\"ui_val\":\"1||", 5000), "the status");
	}

	@Test
	void outputSwitchedBySmsPostsTheStatus() {
		Console.clear();
		Console.type("sms +31612345678 PUMP ON");
		assertNotNull(Console.await("APP 23 {\"do_val\":\"1||\"", 30000));
		Console.clear();
		Console.type("sms +31612345678 PUMP OFF");
		assertNotNull(Console.await("APP 23 {\"do_val\":\"0||\"", 30000));
	}

	@Test
	void cdcReportsTheDataConnection() {
		Console.clear();
		Console.type("sms +31612345678 CDC");
		assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo data connection ok", 30000));
		assertNotNull(Console.await("HTTP answer: OK", 0), "the ping reached the web peer");
	}

	@Test
	void aPostToAStoppedWebPeerIsKeptAndRetried() {
		// Restored in finally so later tests have a running peer.
		Web.stopped = true;
		try {
			Console.clear();
			Console.type("sms +31612345678 WDO11");
			assertNotNull(Console.await("HTTP failed, try again", 40000));
			assertNotNull(Console.await("SMS to +31612345678: GSM-PRO2 demo Pump on", 10000), "the module goes on");
		} finally {
			Web.stopped = false;
		}
		assertNotNull(Console.await("APP 23 {\"do_val\":\"1||\"", 30000), "kept and sent when the peer is back");
		Console.clear();
		Console.type("sms +31612345678 WDO10");
		assertNotNull(Console.await("APP 23 {\"do_val\":\"0||\"", 30000));
	}

	@Test
	void jsonOfFullEventAndStatus() throws Exception {
		JSONObject full = new JSONObject(Api.full_module_to_json());
		assertEquals(IMEI, full.getString("_id"));
		assertEquals("GSM-PRO2 demo", full.getJSONObject("module_id").getString("module_name"));
		JSONObject params = full.getJSONObject("module_params");
		assertEquals("Door||Level||", params.getString("ui_name"));
		assertEquals("Pump||", params.getString("do_name"));
		assertEquals("DI||AI||", params.getString("ui_type"));
		assertTrue(params.getString("ai_unit").endsWith("V||"));
		assertTrue(full.getJSONObject("module_status").has("do_val"));
		assertEquals(GV.ar_doStatus[0] + "||", Api.status_to_json().getString("do_val"));
		Console.clear();
		// "&" checks that the form body is encoded.
		Api.add_message_to_buffer("event", "pump & co = on");
		String event = Console.await("APP 22 ", 20000);
		assertNotNull(event, "the form body is URL encoded");
		assertEquals("pump & co = on", new JSONObject(event.substring(7)).getString("event_text"));
		assertEquals("0", new JSONObject(event.substring(7)).getString("event_read"));
	}
}
