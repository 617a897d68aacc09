/*
 * Drains GV.incoming_message_buffer, which the USB reader and the AT listener fill with
 * "sender||timestamp||text||" entries, and runs each text as a command. Each reply goes back the
 * way its message came: written to the USB port, or queued on tcp_buffer or sms_buffer with that
 * buffer's timer reset. A message is first tried as an input-alarm confirmation, then as one of
 * the configured instructions, then as a digital-output write open to that output's users, and
 * only then as an admin-only command. clearing_buffer and incoming_message_buffer_clear stay true
 * for the whole of run.
 */
package message;

import dratevel.Connect_gprs;
import dratevel.TCP_portal;

import files.FileHandler;
import files.LogFile;
import files.RMS;
import files.RMS_updater;
import files.WriteFile;

import hardware.Counter;
import hardware.GPIO;
import hardware.GPS_location;
import hardware.MUX_ADC;
import hardware.USB;

import main.Diagnostics;
import main.Functions;
import main.GV;
import main.Shutdown;
import main.Update;

import modbus.Extensions;
import modbus.Modbus_protocol;
import modbus.ext_4ao;
import modbus.ext_4do;

import modem.GSM;

public class Process_SMS implements Runnable {

	/**
	 * Set again for every message: true when the sender is neither "USB" nor "TCP". It decides
	 * whether restart, extension status, location and messaging-off are done now or left to flags
	 * and other threads.
	 */
	private boolean by_sms = false;

	public void run() {
		GV.clearing_buffer = true;
		GV.incoming_message_buffer_clear = true;
		Diagnostics.System_out_println("clearing incoming message buffer\r");
		// The entries are copied out and the Vector is emptied, and only the copy is processed.
		String[] list = new String[GV.incoming_message_buffer.size()];
		GV.incoming_message_buffer.copyInto(list);
		try {
			GV.incoming_message_buffer.removeAllElements();
			for (int i = 0; i < list.length; i++) {
				String[] entry = FileHandler.split(list[i], "||");
				// The text is trimmed so that trailing spaces or line ends don't break the exact
				// command comparisons.
				process_sms(entry[0], entry[1], entry[2].trim());
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in process_sms run: " + e.toString() + "\r");
		} finally {
			// Runs even when a command throws, so the flags never stay set.
			GV.clearing_buffer = false;
			GV.incoming_message_buffer_clear = false;
		}
	}

	// entry "sender||timestamp||text||": sender is a number, "USB" or "TCP" (portal $command)
	private void process_sms(String sender, String timestamp, String text) {
		if (text.length() == 0) {
			return;
		}
		try {
			// Commands are matched in upper case, but the original text is kept for mail addresses
			// and for confirmations.
			String cmd = text.toUpperCase();
			by_sms = !sender.equals("USB") && !sender.equals("TCP");
			if (GV.logEvents.equalsIgnoreCase("true")) {
				GV.log_buffer.addElement("event_log|| - Incoming message: " + text + " from: " + sender + "||");
				GV.log_buffer_time = GV.log_buffer_time_val;
			}
			// A message that confirms an alarm is used up and is not run as a command.
			if (confirm(sender, text)) {
				return;
			}
			boolean admin = Validate.validate_sender_admin(sender);
			String instr = instruction(sender, cmd, admin);
			// instruction returns "" rather than null when an instruction matched but produced no
			// text, for example an unauthorized sender. reply drops the empty text, and no
			// built-in command is tried.
			if (instr != null) {
				reply(sender, instr);
			} else if (cmd.startsWith(GV.smsWriteMultDo)) {
				String s = "";
				// The digit at position i+4 sets output i. A character other than 0 or 1 gives a
				// status that switch_do rejects, so that output is left as it is. For example,
				// "1x0" from position 4 switches output 1 on, leaves output 2 and switches output
				// 3 off.
				for (int i = 0; i < GV.nr_do && i + 4 < cmd.length(); i++) {
					s = add_line(s, switch_do(sender, admin, i, cmd.charAt(i + 4) - '0', 0));
				}
				reply(sender, s);
			} else if (cmd.startsWith(GV.smsWriteSingleDo)) {
				// After the three-character prefix, "21" sets DO2 on, "1T30" sets DO1 on for 30
				// seconds, and an 'E' past position 0 marks an extension output, as in "21E5".
				String s = cmd.substring(3);
				if (s.indexOf('E') > 0) {
					reply(sender, ext_do(sender, admin, s));
				} else if (s.charAt(1) == 'T') {
					// A one-shot always switches the output on (status 1).
					reply(sender, switch_do(sender, admin, s.charAt(0) - '1', 1, Integer.parseInt(s.substring(2))));
				} else {
					reply(sender, switch_do(sender, admin, s.charAt(0) - '1', Integer.parseInt(s.substring(1)), 0));
				}
			} else if (!admin) {
				Diagnostics.System_out_println("command not allowed: " + text + "\r");
			} else if (cmd.equals(GV.smsReadAll)) {
				reply(sender, GPIO.get_rall_IOStatus(sender));
				if (GV.nr_extensions > 0) {
					// By SMS, Extensions gets true and the sender and nothing is replied here.
					// Otherwise the status text it returns is replied.
					if (by_sms) {
						Extensions.get_all_extension_status(true, sender);
					} else {
						reply(sender, Extensions.get_all_extension_status(false, sender));
					}
				}
			} else if (cmd.startsWith(GV.smsReadMultDo) || cmd.startsWith(GV.smsReadMultUi)) {
				boolean output = cmd.startsWith(GV.smsReadMultDo);
				String s = "";
				for (int i = 0; i < (output ? GV.nr_do : GV.nr_ui); i++) {
					s += io_status(output, i);
				}
				reply(sender, s);
			} else if (cmd.startsWith(GV.smsReadSingleDo) || cmd.startsWith(GV.smsReadSingleUi)) {
				// The number after the three-character prefix is 1-based, so "…3" reads index 2.
				reply(sender, io_status(cmd.startsWith(GV.smsReadSingleDo), Integer.parseInt(cmd.substring(3)) - 1));
			} else if (cmd.equals(GV.smsResetModule)) {
				reply(sender, GV.moduleName + " restart");
				// By SMS only restart_after_message is set. From USB or TCP the device resets
				// right away, after the reply has been written or queued.
				if (by_sms) {
					GV.restart_after_message = true;
				} else {
					Shutdown.reset_device(true, " - Restart by " + sender + ": restart device");
				}
			} else if (cmd.startsWith("CCF")) {
				// The address is cut from text, not cmd, so it keeps its case.
				mail(sender, text.substring(3), "config.ccf", "doc");
			} else if (cmd.startsWith("EVLOG")) {
				mail(sender, text.substring(5), LogFile.eep_evlog, "eeprom");
			} else if (cmd.startsWith("AILOG")) {
				mail(sender, text.substring(5), LogFile.eep_ailog, "eeprom");
			} else if (cmd.startsWith("CLOG")) {
				mail(sender, text.substring(4), LogFile.eep_counterlog, "eeprom");
			} else if (cmd.equals("EVCLR")) {
				GV.EventLogFullDetected = false;
				// Log records pair up in RMS_LOG_NOTI as 1/2, 3/4 and 5/6; see clear_log.
				clear_log(sender, LogFile.eep_evlog, 1);
			} else if (cmd.equals("AICLR")) {
				GV.AiLogFullDetected = false;
				clear_log(sender, LogFile.eep_ailog, 3);
			} else if (cmd.equals("CLCLR")) {
				GV.counterLogFullDetected = false;
				clear_log(sender, LogFile.eep_counterlog, 5);
			} else if (cmd.equals("CLRCNT") && GV.counter_activate) {
				Counter.clear_counter();
				reply(sender, GV.moduleName + " counter cleared");
			} else if (cmd.equals("FOTAP") || cmd.equals("BOTAP") || cmd.equals("TOTAP")) {
				Update.otap(sender, cmd);
			} else if (cmd.equals("ROTAC")) {
				Update.request_otac(sender);
			} else if (cmd.equals("COTAC")) {
				Update.check_otac(sender);
			} else if (cmd.equals("CDC")) {
				boolean connected = Connect_gprs.open_internet_connection();
				if (!connected) {
					// After a failed connection the operator is reconnected and the connection is
					// tried once more.
					GSM.reconnect_operator();
					connected = Connect_gprs.open_internet_connection();
				}
				reply(sender, GV.moduleName + (connected ? " data connection ok" : " No data connection"));
			} else if (cmd.equals("FWV")) {
				String online = Update.check_online_version(false);
				// The string returned by check_online_version is only tested for content; the
				// extra reply line is GV.CheckOtapResponse.
				reply(sender, GV.moduleName + " firmware version: " + GV.firmwareVersion + (online.length() > 0 ? "\r\n" + GV.CheckOtapResponse : ""));
			} else if (cmd.equals("MESON") || cmd.equals("MESOFF")) {
				boolean on = cmd.equals("MESON");
				// The setting is stored in eep_messon.txt before the flags change.
				WriteFile.WriteFile("eeprom", "eep_messon.txt", on ? "true" : "false", false);
				// by SMS Send_SMS turns messaging off after this confirmation
				GV.turnOffMessaging = !on && by_sms;
				if (on || !by_sms) {
					GV.allowMessaging = on;
				}
				reply(sender, GV.moduleName + " messaging " + (on ? "on" : "off"));
			} else if (cmd.equals("TIME") && by_sms) {
				// Send_SMS sets the clock to the message's time stamp after this reply
				GV.sms_time = timestamp;
				GV.set_time_after_message = true;
				reply(sender, GV.moduleName + " time set: " + timestamp);
			} else if (cmd.startsWith("TIMED")) {
				// "TIMEDO3": substring(4,6) is "DO" and output 3 is read. "TIMEDI2" reads input 2.
				reply(sender, hour_counter(cmd.substring(4, 6), Integer.parseInt(cmd.substring(6)), false));
			} else if (cmd.startsWith("CLRTIMED")) {
				// "CLRTIMEDO3": substring(7,9) is "DO" and the number starts at index 9.
				reply(sender, hour_counter(cmd.substring(7, 9), Integer.parseInt(cmd.substring(9)), true));
			} else if (cmd.equals("IMEI")) {
				reply(sender, GV.moduleName + " IMEI: " + GV.imei);
			} else if (cmd.equals("STATUS")) {
				Diagnostics.show_diagnostics();
				// "||[MODULE_INFO]||name||carrier||signal||..." one field a line ("||" would cut the sms_buffer entry)
				String[] info = FileHandler.split(Functions.module_info_string(), "||");
				String s = "";
				for (int i = 2; i < info.length; i++) {
					s = add_line(s, info[i]);
				}
				reply(sender, s);
			} else if (cmd.equals("LOCATION") && GV.isGPS) {
				if (by_sms) {
					// By SMS the lookup runs on its own thread, which is handed the sender.
					// Otherwise the reply waits for the location.
					new Thread(new GPS_location(sender)).start();
				} else {
					reply(sender, GV.moduleName + " location: \r\n" + GPS_location.GPS_get_location());
				}
			} else if (cmd.equals("HELP")) {
				reply(sender, GV.helpFile);
			} else {
				Diagnostics.System_out_println("unknown command: " + text + "\r");
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in process_sms: " + e.toString() + "\r");
		}
	}

	// the configuration's instructions; null when the text is none of them
	private String instruction(String sender, String cmd, boolean admin) {
		// text starts as null so that add_line returns the first result as it is. It stays null
		// only if nothing matched.
		String text = null;
		for (int i = 0; i < GV.nr_do; i++) {
			// An on or one-shot instruction gives status 1, an off instruction 0, and no match -1.
			int status = cmd.equalsIgnoreCase(GV.ar_doOnInstr[i]) || cmd.equalsIgnoreCase(GV.ar_doShotInstr[i]) ? 1 : cmd.equalsIgnoreCase(GV.ar_doOffInstr[i]) ? 0 : -1;
			if (status >= 0) {
				int seconds = cmd.equalsIgnoreCase(GV.ar_doShotInstr[i]) ? Integer.parseInt(GV.ar_doInstrShotTime[i]) : 0;
				text = add_line(text, switch_do(sender, admin, i, status, seconds));
			}
		}
		for (int e = 0; e < GV.nr_extensions_4do; e++) {
			for (int io = 0; io < 4; io++) {
				String s = null;
				if (cmd.equalsIgnoreCase(GV.ext_4do_on_instruction[io][e])) {
					// Builds the ext_do form. For output 2 at address 5, on is "21E5" and a
					// 10-second one-shot is "2T10E5".
					s = (io + 1) + "1E";
				} else if (cmd.equalsIgnoreCase(GV.ext_4do_off_instruction[io][e])) {
					s = (io + 1) + "0E";
				} else if (cmd.equalsIgnoreCase(GV.ext_4do_one_shot_instruction[io][e])) {
					s = (io + 1) + "T" + GV.ext_4do_one_shot_instruction_time[io][e] + "E";
				}
				if (s != null) {
					text = add_line(text, ext_do(sender, admin, s + GV.ext_4do_address[e]));
				}
			}
		}
		for (int e = 0; e < GV.nr_extensions_4ao; e++) {
			int pos = Extensions.get_extension_pos_by_modbus_address(GV.ext_4ao_address[e]);
			for (int io = 0; io < 4; io++) {
				for (int k = 0; k < GV.nr4AOinstructions; k++) {
					if (cmd.equalsIgnoreCase(GV.ext_4ao_instruction[k][io][e])) {
						String t = "";
						// The sender needs to be an admin, a user of the whole extension or a user
						// of this output. Otherwise an empty line is added, which still makes text
						// non-null.
						if (admin || Validate.validate_ext_do_sender(sender, pos) || Validate.validate_ext_ao_sender_io(sender, pos, io)) {
							t = ext_4ao.write_external_ao(GV.ext_4ao_address[e], Double.parseDouble(GV.ext_4ao_instr_value[k][io][e]), io + 1, pos);
						}
						text = add_line(text, t);
					}
				}
			}
		}
		// For register i, on and off write 601+i and the value instruction writes 701+i; i=2 on
		// writes 1 to 603. A result of "0" replies with the module name and command; any other
		// result adds an empty line.
		if (GV.modbus_type.indexOf("slave") >= 0) {
			for (int i = 0; i < GV.nr_modbus_registers; i++) {
				String result = null;
				if (cmd.equalsIgnoreCase(GV.ar_mbslave_on_instruction[i]) && admin) {
					result = Modbus_protocol.write_slave_register(601 + i, 1);
				} else if (cmd.equalsIgnoreCase(GV.ar_mbslave_off_instruction[i]) && admin) {
					result = Modbus_protocol.write_slave_register(601 + i, 0);
				} else if (cmd.equalsIgnoreCase(GV.ar_mbslave_ai_instruction[i]) && admin) {
					result = Modbus_protocol.write_slave_register(701 + i, Integer.parseInt(GV.ar_mbslave_ai_instruction_val[i]));
				}
				if (result != null) {
					text = add_line(text, result.equals("0") ? GV.moduleName + " " + cmd : "");
				}
			}
		}
		return text;
	}

	// the user last asked to confirm an input alarm (UI_message, TimerTask_0) answers with the input's confirm text
	private static boolean confirm(String sender, String text) {
		// Every input that matches is cleared, not only the first; the method returns true if any
		// matched.
		boolean confirmed = false;
		for (int i = 0; i < GV.nr_ui; i++) {
			if (GV.ar_Confirming[i] && sender.equals(GV.ar_confirmSender[i]) && text.equalsIgnoreCase(GV.ar_uiConfirmText[i].trim())) {
				GV.ar_Confirming[i] = false;
				confirmed = true;
				Diagnostics.System_out_println("UI" + (i + 1) + " confirmed by " + sender + "\r");
			}
		}
		return confirmed;
	}

	/**
	 * Joins with CRLF and ignores empty parts: add_line(null, "x") is "x", add_line("a", "") is
	 * "a", add_line("a", "b") is "a\r\nb".
	 */
	private static String add_line(String text, String line) {
		if (text == null || text.length() == 0) {
			return line;
		}
		return line.length() == 0 ? text : text + "\r\n" + line;
	}

	// output i (0 based) for an admin or a user of the output, a one-shot when seconds > 0; returns the confirmation
	private String switch_do(String sender, boolean admin, int i, int status, int seconds) {
		// Returns "" for an output out of range, a status other than 0 or 1, or an unauthorized
		// sender; reply then stays silent.
		if (i < 0 || i >= GV.nr_do || (status != 0 && status != 1) || !(admin || Validate.validate_do_sender(sender, i))) {
			return "";
		}
		Diagnostics.System_out_println("processing SMS on DO" + (i + 1) + "\r");
		// The one-shot time, start and sender are stored before set_digital_outputs applies the
		// new state.
		if (seconds > 0) {
			GV.ar_doDelayTimestamp[i] = System.currentTimeMillis();
			GV.ar_doOneShotTime[i] = seconds;
			GV.ar_doOneShotSender[i] = sender;
		}
		// Cleared on every plain switch, so an on or off cancels a one-shot that is still running.
		GV.ar_doOneShot[i] = seconds > 0;
		GV.ar_doStatus[i] = status;
		GPIO.set_digital_outputs();
		String text = (status == 1) ? GV.ar_doMessageText[i] : GV.ar_doFallMessageText[i];
		if (text.length() == 0) {
			// With no configured message text, the reply shows the state, as in "= 1".
			text = "= " + status;
		}
		if (seconds > 0) {
			// A one-shot gives a reply only when oneshot__rise_answer is set for the output.
			if (!GV.oneshot__rise_answer[i]) {
				return "";
			}
			text += " for " + seconds + " seconds";
		}
		return GV.ar_doOnlyMessage[i].equalsIgnoreCase("True") ? text : GV.moduleName + " " + GV.ar_doName[i] + " " + text;
	}

	// extension output "nsEa" or "nTtEa" (output n, status s or t seconds, modbus address a)
	private String ext_do(String sender, boolean admin, String s) {
		// The address follows the 'E' and the output digit is first: "3T20E7" is output index 2 at
		// address 7.
		int pos = Extensions.get_extension_pos_by_modbus_address(Integer.parseInt(s.substring(s.indexOf('E') + 1)));
		int io = s.charAt(0) - '1';
		if (pos < 0 || !(admin || Validate.validate_ext_do_sender(sender, pos) || Validate.validate_ext_do_sender_io(sender, pos, io))) {
			return "";
		}
		// The command also goes to the portal when the portal is open and mobileData is "True".
		if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
			ext_4do.send_external_do_portal(s);
		}
		return ext_4do.write_external_do(s, pos);
	}

	// "Do1=0", "Di1=1", "Ai2=5.0 V" as RALL shows them
	private static String io_status(boolean output, int i) {
		if (output) {
			return "Do" + (i + 1) + "=" + GV.ar_doStatus[i] + "\r";
		}
		if (GV.ar_uiType[i].equals("AI")) {
			// Analog inputs are recalculated before the value is read.
			MUX_ADC.calculate_ai(i);
			return "Ai" + (i + 1) + "=" + GV.ar_aiVal[i] + " " + GV.ar_aiUnit[i] + "\r";
		}
		return "Di" + (i + 1) + "=" + GV.ar_diStatus[i] + "\r";
	}

	// operating hours of "DI"/"DO" n from RMS_DI_COUNT/RMS_DO_COUNT ("start||milliseconds on"), or cleared
	private static String hour_counter(String io, int n, boolean clear) {
		boolean output = io.equals("DO");
		// Only "DI" or "DO" is accepted; n is 1-based.
		if (!output && !io.equals("DI")) {
			return "";
		}
		long offset = output ? GV.ar_hour_counter_offset_do[n - 1] : GV.ar_hour_counter_offset_di[n - 1];
		String store = "RMS_" + io + "_COUNT";
		if (clear) {
			// Queues "n``now||0``RMS_DO_COUNT``" (or DI), which restarts the record with zero time
			// on; the offset is left unchanged.
			GV.RMS_io_buffer.addElement(n + "``" + System.currentTimeMillis() + "||0``" + store + "``");
			GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
			return GV.moduleName + " Hour counter " + io + n + " cleared";
		}
		// The running counters are saved first, so the record read next includes the time up to
		// now.
		if (output) {
			Shutdown.save_do_counter();
		} else {
			Shutdown.save_di_counter();
		}
		String[] count = FileHandler.split(output ? RMS_updater.read_record_do_count(n, store) : RMS_updater.read_record_di_count(n, store), "||");
		// count[1] holds the milliseconds on; calc_hour turns them into hours and the configured
		// offset is added.
		return GV.moduleName + " " + io + n + " was ON for: " + (Functions.calc_hour(Long.parseLong(count[1])) + offset) + " hours";
	}

	private void mail(String sender, String to, String file, String folder) {
		// The mail entry fields are from, to, subject, body, attachment file, folder, "false" and
		// the sender.
		GV.mail_buffer.addElement(GV.smtpFrom + "||" + to.trim() + "||" + GV.smtpDefaultSubject + "||" + GV.moduleName + " " + file + "||" + file + "||" + folder + "||false||" + sender + "||");
		GV.mail_buffer_time = GV.mail_buffer_time_val;
	}

	// empties a log and its 90 %/100 % notices (records index and index+1 of RMS_LOG_NOTI)
	private void clear_log(String sender, String file, int index) {
		// The log file is overwritten with empty content.
		WriteFile.WriteFile("eeprom", file, "", false);
		RMS.update_record(index, "false", "RMS_LOG_NOTI");
		RMS.update_record(index + 1, "false", "RMS_LOG_NOTI");
		reply(sender, GV.moduleName + " " + file + " cleared");
	}

	// the reply goes back the way the message came: SMS, USB port or portal
	private void reply(String sender, String text) {
		// Empty text is dropped, which is how unauthorized or suppressed results stay silent.
		if (text.length() == 0) {
			return;
		}
		if (sender.equals("USB")) {
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// Every lone CR, lone LF and CRLF becomes CRLF: "a\rb\nc\r\n" becomes
				// "a\r\nb\r\nc\r\n".
				if (c == '\r' || (c == '\n' && (i == 0 || text.charAt(i - 1) != '\r'))) {
					out.append("\r\n");
				} else if (c != '\n') {
					out.append(c);
				}
			}
			// A CRLF is added when the text does not end in a line break.
			if (!text.endsWith("\r") && !text.endsWith("\n")) {
				out.append("\r\n");
			}
			try {
				USB.outStream.write(out.toString().getBytes());
				USB.outStream.flush();
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in process_sms reply: " + e.toString() + "\r");
			}
		} else if (sender.equals("TCP")) {
			GV.tcp_buffer.addElement("~~INSERTEVENT~~" + GV.imei + "~~" + TCP_portal.event_to_json(text) + "~~alert~~");
			GV.tcp_buffer_time = GV.tcp_buffer_time_val;
		} else {
			// The SMS queue entry is "number||text||false||".
			GV.sms_buffer.addElement(sender + "||" + text + "||false||");
			GV.sms_buffer_time = GV.sms_buffer_time_val;
		}
	}
}
