package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dratevel.FtpClient;
import dratevel.FtpException;
import files.RMS;
import standin.Console;
import standin.Module;

// configuration over the air with src/test/resources/net.ccf; the FTP peer's files are <user.home>/ftp.
// The accepted COTAC restarts the module (here a recorded RESET), so it comes last; the restart itself is
// checked by what it reads: the new config.ccf and the RMS_OTA records behind the update report.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OtaTest {
	static final String ADMIN = "+31612345678", IMEI = "358407051234560";
	static File flash, ftp;

	@BeforeAll
	static void start() throws Exception {
		flash = Module.start("src/test/resources/net.ccf");
		// The FTP peer serves this folder, so a file written here is what the module downloads.
		ftp = new File(System.getProperty("user.home"), "ftp");
	}

	@Test
	@Order(1)
	void rotacUploadsTheConfiguration() throws Exception {
		assertNotNull(Module.answer("sms " + ADMIN + " ROTAC", "FTP " + IMEI + ".ccf"));
		assertNotNull(Console.await("SMS to " + ADMIN + ": module imei nr: " + IMEI + " / GSM-PRO2 demo configuration file uploaded.", 20000));
		// Both are read as ISO-8859-1, so every byte must match.
		assertEquals(read(new File(flash, "doc/config.ccf")), read(new File(ftp, IMEI + ".ccf")));
	}

	@Test
	@Order(2)
	void rotacReportsAFailedUpload() {
		GV.ftpPath_ota_config = "missing/"; // the server refuses the file: each upload ends without its 226
		try {
			Console.clear();
			Console.type("sms " + ADMIN + " ROTAC");
			assertNotNull(Console.await("SMS to " + ADMIN + ": module imei nr: " + IMEI + " / GSM-PRO2 demo configuration file upload failed, please try again.", 30000));
		} finally {
			// Empty path again, so the later transfers find their files.
			GV.ftpPath_ota_config = "";
		}
	}

	@Test
	@Order(3)
	void cotacRefusesAMissingOrInvalidFile() throws Exception {
		// No n<IMEI>.ccf on the server yet.
		assertNotNull(Module.answer("sms " + ADMIN + " COTAC", "SMS to " + ADMIN + ": GSM-PRO2 demo configuration file not found on server"));
		// A file without the <PRO2> tags fails validation, and the running configuration is kept.
		Files.write(new File(ftp, "n" + IMEI + ".ccf").toPath(), "not a configuration\r\n".getBytes());
		assertNotNull(Module.answer("sms " + ADMIN + " COTAC", "SMS to " + ADMIN + ": GSM-PRO2 demo configuration file download failed, please try again."));
		assertTrue(read(new File(flash, "doc/config.ccf")).indexOf("<PRO2>") == 0, "the configuration stays");
	}

	@Test
	@Order(4)
	void validateCcfAndFtpSizeCheck() throws Exception {
		// a.ccf has the opening and closing <PRO2> tags, b.ccf only the bare word; a missing file
		// counts as invalid instead of raising an error.
		Files.write(new File(flash, "doc/a.ccf").toPath(), "<PRO2>\r\n</PRO2>\r\n".getBytes());
		Files.write(new File(flash, "doc/b.ccf").toPath(), "PRO2\r\n".getBytes());
		assertTrue(Update.validate_ccf("a.ccf"));
		assertFalse(Update.validate_ccf("b.ccf"));
		assertFalse(Update.validate_ccf("missing.ccf"));
		FtpClient.open(GV.ftpServer, GV.ftpUser_ota_config, GV.ftpPass_ota_config);
		try {
			// The size from the server equals the file's length on the peer's disk.
			assertEquals(new File(ftp, IMEI + ".ccf").length(), FtpClient.getFileSize(IMEI + ".ccf"));
			FtpException missing = assertThrows(FtpException.class, () -> FtpClient.getFileSize("n000000000000000.ccf"));
			assertTrue(missing.getMessage().indexOf("550") >= 0, "the server's reply, not digits out of it");
		} finally {
			FtpClient.close();
		}
	}

	@Test
	@Order(5)
	void ftpKeepsEveryByteAndTheTransferModeAndRaisesErrorReplies() throws Exception {
		// All 256 byte values, so any byte changed or dropped in binary mode shows.
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Files.write(new File(ftp, "data.bin").toPath(), data);
		// Unix line ends; ASCII mode must deliver them as CRLF.
		Files.write(new File(ftp, "data.txt").toPath(), "a\nb\n".getBytes());
		assertThrows(FtpException.class, () -> FtpClient.open(GV.ftpServer, GV.ftpUser_ota_config, "wrong"), "530: no login");
		FtpClient.open(GV.ftpServer, GV.ftpUser_ota_config, GV.ftpPass_ota_config);
		try {
			assertTrue(FtpClient.getFile("doc/data.bin", "data.bin", FtpClient.MODE_BIN).startsWith("226"));
			assertArrayEquals(data, Files.readAllBytes(new File(flash, "doc/data.bin").toPath()));
			// ISO-8859-1 maps each byte to one char, so the content string must equal the bytes.
			assertEquals(new String(data, "ISO-8859-1"), FtpClient.getFileContent("data.bin", FtpClient.MODE_BIN));
			FtpClient.getFile("doc/data.txt", "data.txt", FtpClient.MODE_ASCII);
			assertEquals("a\r\nb\r\n", read(new File(flash, "doc/data.txt")), "ASCII mode: the server's line ends");
			assertThrows(FtpException.class, () -> FtpClient.getFileContent("missing.bin", FtpClient.MODE_BIN));
		} finally {
			FtpClient.close();
		}
	}

	@Test
	@Order(6)
	void cotacReplacesTheConfigurationAndRestarts() throws Exception {
		// A changed name, so the downloaded file differs from the running one.
		String update = read(new File("src/test/resources/net.ccf")).replace("GSM-PRO2 demo", "GSM-PRO2 new");
		Files.write(new File(ftp, "n" + IMEI + ".ccf").toPath(), update.getBytes("ISO-8859-1"));
		assertNotNull(Module.answer("sms " + ADMIN + " COTAC", "RESET"));
		assertEquals(update, read(new File(flash, "doc/config.ccf")));
		// No img_config.ccf is left behind after the swap.
		assertFalse(new File(flash, "doc/img_config.ccf").exists());
		// Records 1 and 2 of RMS_OTA hold the configuration update flag and its sender, read by
		// the startup message.
		assertEquals("true", RMS.read_record(1, "RMS_OTA"));
		assertEquals(ADMIN, RMS.read_record(2, "RMS_OTA"));
		GV.startup_messages_checked = false; // as after the restart
		TimerTask_0.startup_message();
		// The name is still the one in memory; the new config.ccf is read by the restart, not
		// here.
		assertTrue(GV.sms_buffer.toString().indexOf(ADMIN + "||GSM-PRO2 demo configuration file updated.||") >= 0);
		assertEquals("false", RMS.read_record(1, "RMS_OTA"), "reported once");
	}

	/**
	 * ISO-8859-1 keeps one char per byte, so comparisons see every byte.
	 */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}
}
