package main;

import app.Api;

import dratevel.HTTP_app;
import dratevel.SMTP_mail;
import dratevel.TCP_portal;

import files.LogFile;
import files.RMS;
import files.RMS_updater;

import hardware.Counter;
import hardware.GPIO;
import hardware.WatchDog;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.Vector;

import message.Process_RING;
import message.Process_SMS;
import message.Send_SMS;
import message.UI_message;
import message.mbslave_message;

import modbus.Modbus_message;
import modbus.Modbus_protocol;
import modbus.ext_10di;
import modbus.ext_8ai;

import modem.GSM;
import modem.Set_time;

/**
 * Runs once a second.
 */
public class TimerTask_0 extends TimerTask{
	
	public void run(){
		// With T0_running off, not even the timestamp or the watchdog is updated.
		if(!GV.T0_running){
			return;
		}
		// Refreshed first so everything below and the consumers see this second's time.
		createTimeStamp();
		try{
			WatchDog.kickWatchdog();
			//hand over from startup to running, round_up_startup reschedules the timer
			if(GV.starting_up){
				if(Startup.startup_init){
					GV.starting_up = false;
					GV.starting_up_rounding_up = true;
					// -1 forces the once-a-minute block on the first running tick.
					GV.preMinute = -1;
					Startup.round_up_startup();
				}
				return;
			}
			if(!GV.moduleIsRunning){
				return;
			}
			Calendar cal = Calendar.getInstance();
			int minute = cal.get(Calendar.MINUTE);
			
			//once a minute
			if(minute != GV.preMinute){
				GV.preMinute = minute;
				GSM.check_gsm_connection_status();
				if(GV.set_time_counter > 0){
					Set_time.check_time();
				}
				// An hour lower than the last one means midnight has passed.
				if(cal.get(Calendar.HOUR_OF_DAY) < GV.preHour){ //day change
					Counter.counter_process_day_val(true, false);
				}
				GV.preHour = cal.get(Calendar.HOUR_OF_DAY);
				if(GV.periodical){
					periodical_message(cal);
				}
				//portal heartbeat, reset by H
				if(GV.PortalOpen && --GV.remotePortalWDTimeout_count <= 0){
					GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout;
					TCP_portal.TCP_close_portal("Heartbeat timeout");
				}
				if(GV.remotePortal && !GV.PortalOpen && !GV.portal_handshake && !GV.portal_try_connect && !GV.clearing_buffer && !GV.power_down){
					// Set before the thread starts so the next minute does not start a second
					// attempt.
					GV.portal_try_connect = true;
					GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout;
					start(new TCP_portal("start_portal"));
				}
			}
			
			//every second
			ext_8ai.ext_ai8_delay();
			ext_10di.ext_di10_delay();
			if(GV.modbus_type.indexOf("slave") >= 0){
				Modbus_protocol.check_modbus_registers();
			}
			if(GV.counter_activate){
				Counter.check_counter_value();
			}
			LogFile.log_ai_values();
			one_shot_outputs();
			if(GV.confirmingSequence){
				confirm_sequence();
			}
			if(GV.PortalOpen || GV.portal_handshake){
				TCP_portal.read_TCP_portal();
			}
			//resend the parameters to the app until the server confirms them
			if(GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True") && !GV.APP_params_send && ++GV.app_params_delay >= 60){
				GV.app_params_delay = 0;
				Api.add_message_to_buffer("full", null);
			}
			if(!GV.startup_messages_checked){
				startup_message();
			}
			
			//buffers: count down, then hand the entries to their consumer
			if(GV.settings_message_buffer_time > 0) GV.settings_message_buffer_time--;
			else while(GV.settings_message_buffer.size() > 0){
				general_message((String)GV.settings_message_buffer.elementAt(0), "null");
				GV.settings_message_buffer.removeElementAt(0);
			}
			if(GV.incoming_message_buffer_time > 0) GV.incoming_message_buffer_time--;
			else if(due(GV.incoming_message_buffer, GV.incoming_message_buffer_clear)) start(new Process_SMS());
			if(GV.ring_buffer_time > 0) GV.ring_buffer_time--;
			else if(due(GV.ring_buffer, GV.ring_buffer_clear)) start(new Process_RING());
			if(GV.UI_buffer_time > 0) GV.UI_buffer_time--;
			else if(due(GV.UI_buffer, GV.UI_buffer_clear)) start(new UI_message());
			if(GV.mbslave_buffer_time > 0) GV.mbslave_buffer_time--;
			else if(due(GV.mbslave_buffer, GV.mbslave_buffer_clear)){
				GV.mbslave_buffer_clear = true;
				start(new mbslave_message());
			}
			if(GV.counter_buffer_time > 0) GV.counter_buffer_time--;
			else if(due(GV.counter_buffer, GV.counter_buffer_clear)) start(new Counter());
			if(GV.modbus_buffer_time > 0) GV.modbus_buffer_time--;
			else if(due(GV.modbus_buffer, GV.modbus_buffer_clear)){
				GV.modbus_buffer_clear = true;
				start(new Modbus_message());
			}
			if(GV.ext_10di_buffer_time > 0) GV.ext_10di_buffer_time--;
			else if(due(GV.ext_10di_buffer, GV.ext_10di_buffer_clear)){
				GV.ext_10di_buffer_clear = true;
				start(new ext_10di("ext_10di"));
			}
			if(GV.ext_8ai_buffer_time > 0) GV.ext_8ai_buffer_time--;
			else if(due(GV.ext_8ai_buffer, GV.ext_8ai_buffer_clear)){
				GV.ext_8ai_buffer_clear = true;
				start(new ext_8ai("ext_8ai"));
			}
			if(GV.sms_buffer_time > 0) GV.sms_buffer_time--;
			else if(due(GV.sms_buffer, GV.sms_buffer_clear)){
				GV.sms_buffer_clear = true;
				// The consumer gets whether it is sending under power down.
				GV.power_down_sms = GV.power_down;
				start(new Send_SMS());
			}
			if(GV.mail_buffer_time > 0) GV.mail_buffer_time--;
			else if(due(GV.mail_buffer, GV.mail_buffer_clear)){
				GV.sendingMail = true;
				GV.power_down_mail = GV.power_down;
				start(new SMTP_mail());
			}
			if(GV.http_buffer_time > 0) GV.http_buffer_time--;
			else if(due(GV.http_buffer, GV.http_buffer_clear)){
				GV.sendingAPP = true;
				GV.power_down_http = GV.power_down;
				start(new HTTP_app());
			}
			if(GV.tcp_buffer_time > 0) GV.tcp_buffer_time--;
			else if(GV.PortalOpen && due(GV.tcp_buffer, GV.tcp_buffer_clear)){
				GV.power_down_tcp = GV.power_down;
				start(new TCP_portal("clear_tcp"));
			}
			if(GV.log_buffer_time > 0) GV.log_buffer_time--;
			else if(due(GV.log_buffer, GV.log_buffer_clear)) start(new LogFile());
			if(GV.diagn_buffer_time > 0) GV.diagn_buffer_time--;
			else if(due(GV.diagn_buffer, GV.diagn_buffer_clear)) start(new Diagnostics());
			if(GV.RMS_io_buffer_time > 0) GV.RMS_io_buffer_time--;
			else if(due(GV.RMS_io_buffer, GV.RMS_io_buffer_busy)){
				GV.RMS_io_buffer_busy = true;
				// Not through start, so it can run alongside another consumer; only
				// RMS_io_buffer_busy guards it.
				new Thread(new RMS_updater()).start();
			}
			
			//power down: save state and send its messages, then stop
			if(GV.power_down){
				// The first tick calls power_down once. Later ticks call prepare_stop once, when
				// it is handled or the sms, mail and settings buffers are empty and no power-down
				// send is pending.
				if(!GV.power_check_busy){
					GV.power_check_busy = true;
					Shutdown.power_down();
				}else if(!GV.power_down_prepstop && (GV.power_down_handled || (GV.settings_message_buffer.size() + GV.sms_buffer.size() + GV.mail_buffer.size() == 0
						&& !(GV.power_down_sms || GV.power_down_mail || GV.power_down_http || GV.power_down_tcp)))){
					GV.power_down_prepstop = true;
					Shutdown.prepare_stop();
				}
			}
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in TimerTask_0 run: " + e.toString() + "\r");
		}
	}
	
	//entries waiting and no consumer running
	private static boolean due(Vector buffer, boolean busy){
		return buffer.size() > 0 && !busy && !GV.clearing_buffer;
	}
	
	private static void start(Runnable consumer){
		// Set before the thread starts so the next tick cannot start another consumer.
		GV.clearing_buffer = true;
		new Thread(consumer).start();
	}
	
	public static void createTimeStamp(){
		try{
			Calendar cal = Calendar.getInstance();
			// MONTH counts from 0. two_digits(7) gives "07".
			String date = cal.get(Calendar.YEAR) + "-" + two_digits(cal.get(Calendar.MONTH) + 1) + "-" + two_digits(cal.get(Calendar.DAY_OF_MONTH));
			String time = two_digits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two_digits(cal.get(Calendar.MINUTE)) + ":" + two_digits(cal.get(Calendar.SECOND));
			GV.dateStamp = date;
			GV.timeStamp = date + " " + time;
			GV.fullTimeStamp = date + " " + time;
			GV.ISO_fullTimeStamp = date + "T" + time;
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in createTimeStamp: " + e.toString() + "\r");
		}
	}
	
	private static String two_digits(int value){
		return (value < 10 ? "0" : "") + value;
	}
	
	//once per start: startup message to the general users, or the report of a finished update
	public static void startup_message() throws InterruptedException{
		if(GV.startup_messages_checked){
			return;
		}
		GV.startup_messages_checked = true;
		// Only one message per start: an update report wins over the startup message.
		if(RMS.read_record(RMS.eep_otap, "RMS_OTA").equals("true")){ //restart after FOTAP
			GV.old_fw = RMS.read_record(RMS.eep_otap_fwversion, "RMS_OTA");
			GV.portal_fotap_confirm = true;
			GV.sms_buffer.addElement(RMS.read_record(RMS.eep_otapConfirm, "RMS_OTA") + "||" + GV.moduleName + " firmware updated from: " + GV.old_fw + " to: " + GV.firmwareVersion + "||false||");
			GV.sms_buffer_time = GV.sms_buffer_time_val;
			RMS.update_record(RMS.eep_otap, "false", "RMS_OTA");
			Thread.sleep(GV.rms_set_delay);
		}else if(RMS.read_record(RMS.eep_otac, "RMS_OTA").equals("true")){ //restart after COTAC
			GV.sms_buffer.addElement(RMS.read_record(RMS.eep_otacConfirm, "RMS_OTA") + "||" + GV.moduleName + " configuration file updated." + "||false||");
			GV.sms_buffer_time = GV.sms_buffer_time_val;
			RMS.update_record(RMS.eep_otac, "false", "RMS_OTA");
			Thread.sleep(GV.rms_set_delay);
		}else if(GV.startupMessage.equalsIgnoreCase("True")){
			GV.portal_power_cycle_message = true;
			GV.settings_message_buffer.addElement(GV.moduleName + "\r" + GV.startupMessageText);
			GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
		}
	}
	
	//numbers by sms, e-mail addresses joined into one mail (attachment "null" or a file in eeprom)
	private static void general_message(String text, String attachment){
		String mail_to = "";
		for(int user = 0; user < GV.nr_Users; user++){
			// "" + turns a null user into "null", which is then skipped.
			String address = "" + GV.generalMessageUser[user];
			if(address.indexOf("@") >= 0){
				mail_to += address + ",";
			}else if(address.indexOf("null") < 0 && attachment.equals("null")){
				GV.sms_buffer.addElement(address + "||" + text + "||false||");
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}
		}
		if(mail_to.length() > 0){
			// Drops the trailing comma.
			GV.mail_buffer.addElement(GV.smtpFrom + "||" + mail_to.substring(0, mail_to.length() - 1) + "||" + GV.smtpDefaultSubject + "||" + text + "||" + attachment + "||eeprom||false||null||");
			GV.mail_buffer_time = GV.mail_buffer_time_val;
		}
	}
	
	private static void periodical_message(Calendar cal){
		try{
			// dailyTime is "HH:MM", e.g. "08:30" gives 8 and 30. Without a colon the substring
			// throws and the catch skips the message.
			int hour = Integer.parseInt(GV.dailyTime.substring(0, GV.dailyTime.indexOf(":")).trim());
			int minute = Integer.parseInt(GV.dailyTime.substring(GV.dailyTime.indexOf(":") + 1).trim());
			// Called once per minute, so it matches only at the configured minute. weeklyDay is
			// compared with Calendar.DAY_OF_WEEK, where Sunday is 1.
			if(hour != cal.get(Calendar.HOUR_OF_DAY) || minute != cal.get(Calendar.MINUTE)
					|| !(GV.daily.equalsIgnoreCase("True")
					|| (GV.weekly.equalsIgnoreCase("True") && cal.get(Calendar.DAY_OF_WEEK) == Integer.parseInt(GV.weeklyDay))
					|| (GV.monthly.equalsIgnoreCase("True") && cal.get(Calendar.DAY_OF_MONTH) == Integer.parseInt(GV.monthlyDay)))){
				return;
			}
			Diagnostics.System_out_println("periodical message\r");
			String text = GV.moduleName + "\r" + GV.periodicalMessageText;
			if(GV.periodicalAddIOStat){
				text += "\r" + GPIO.get_rall_IOStatus("periodical");
			}
			if(GV.periodicalMessage || GV.periodicalAddIOStat){
				general_message(text, "null");
			}
			if(GV.periodicalAddEVLog){
				general_message(GV.moduleName + " event log", LogFile.eep_evlog);
			}
			if(GV.periodicalAddAILog){
				general_message(GV.moduleName + " AI log", LogFile.eep_ailog);
			}
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in periodical_message: " + e.toString() + "\r");
		}
	}
	
	//switch one-shot outputs off when their time (seconds) is up
	private static void one_shot_outputs(){
		for(int i = 0; i < GV.nr_do; i++){
			// 1000L keeps the multiplication in long.
			if(GV.ar_doOneShot[i] && System.currentTimeMillis() - GV.ar_doDelayTimestamp[i] >= GV.ar_doOneShotTime[i] * 1000L){
				GV.ar_doOneShot[i] = false;
				GV.ar_doStatus[i] = 0;
				GPIO.set_digital_outputs();
				if(GV.oneshot__fall_answer[i] && GV.ar_doFallMessageText[i].length() > 0){
					GV.sms_buffer.addElement(GV.ar_doOneShotSender[i] + "||" + (GV.ar_doOnlyMessage[i].equalsIgnoreCase("False") ? GV.ar_doName[i] + " " : "") + GV.ar_doFallMessageText[i] + "||false||");
					GV.sms_buffer_time = GV.sms_buffer_time_val;
				}
			}
		}
		//4DO extension outputs pulsed by nTtEa: the seconds left count down once the on write has left the buffer, at 0 the output is written off
		for(int e = 0; e < GV.nr_extensions_4do; e++){
			for(int k = 0; k < 4; k++){
				if(GV.ext_4do_one_shot_time[k][e] > 0 && GV.modbus_buffer.size() == 0 && --GV.ext_4do_one_shot_time[k][e] == 0){
					GV.modbus_buffer.addElement(e + "||" + GV.ext_4do_address[e] + "||" + (k + 1) + "||0||300||to_4do||");
					GV.modbus_buffer_time = GV.modbus_buffer_time_val;
				}
			}
		}
	}
	
	//input confirmation started by UI_message: after the confirm delay (seconds) the next user of the input
	//gets the message, after the last user a new round starts, until the repeats are used up
	private static void confirm_sequence(){
		boolean confirming = false;
		for(int i = 0; i < GV.nr_ui; i++){
			try{
				if(GV.ar_Confirming[i] && System.currentTimeMillis() - GV.ar_uiConfirmSendTimestamp[i] >= Long.parseLong(GV.ar_uiConfirmDelay[i].trim()) * 1000){
					String user = confirm_user(i, GV.ar_uiConfirmSendUserNr[i]);
					// null means past the last user: a new round from user 0, counted as a repeat.
					if(user == null){
						GV.ar_img_uiConfirmReps[i]++;
						GV.ar_uiConfirmSendUserNr[i] = 0;
						user = confirm_user(i, 0);
					}
					// Still null means the input has no phone users at all.
					if(user == null || GV.ar_img_uiConfirmReps[i] > Integer.parseInt(GV.ar_uiConfirmRepeats[i].trim())){
						GV.ar_Confirming[i] = false;
					}else{
						GV.ar_confirmSender[i] = user;
						GV.ar_uiConfirmSendUserNr[i]++;
						GV.ar_uiConfirmSendTimestamp[i] = System.currentTimeMillis();
						GV.sms_buffer.addElement(user + "||" + GV.ar_confirmMessageText[i] + "||false||");
						GV.sms_buffer_time = GV.sms_buffer_time_val;
					}
				}
			}catch(Exception e){
				// A bad delay or repeat value ends confirmation for that input only.
				GV.ar_Confirming[i] = false;
				Diagnostics.System_out_println("Exception found in confirm_sequence: " + e.toString() + "\r");
			}
			confirming = confirming || GV.ar_Confirming[i];
		}
		// Cleared once no input is confirming, which stops the calls from run.
		GV.confirmingSequence = confirming;
	}
	
	//the nr-th phone number of the users of input ui, null when there is none
	private static String confirm_user(int ui, int nr){
		for(int user = 0; user < GV.nr_Users; user++){
			// nr-- only counts phone users. With users "null", "a@x", "number", nr 0 gives
			// "number".
			if(GV.ar_uiUser[ui][user].indexOf("null") < 0 && GV.ar_uiUser[ui][user].indexOf("@") < 0 && nr-- == 0){
				return GV.ar_uiUser[ui][user];
			}
		}
		return null;
	}
}
