/*
 * Drains a shared log buffer of "type||text||" entries into per-type log files on the eeprom file
 * system, checking each file's size against GV.max_log_size before appending. At 90% and 100% of
 * that limit a notice is raised once per RMS flag, going to the settings message buffer and, when
 * the portal link is up, to the TCP buffer. With auto-send enabled, a full file is flagged
 * instead, and run() queues an email for each flagged file after draining. The analog-input
 * methods add entries to the same buffer on a minute interval, so run() has to be executed
 * repeatedly to flush them.
 */
package files;

import hardware.MUX_ADC;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.Diagnostics;
import main.GV;

import modbus.ext_8ai;

import dratevel.TCP_portal;

public class LogFile implements Runnable{

	/**
	 * These names are used as email attachment names in run(); write_log_txt compares against them
	 * when flagging full files, so they must match the literal file names it writes to.
	 */
	public static final String eep_evlog = "eep_eventLog.txt";
	public static final String eep_ailog = "eep_aiLog.txt";
	public static final String eep_counterlog = "eep_counterLog.txt";	
	/**
	 * When set, run() copies img_logSize into GV.max_log_size after draining and then clears this
	 * flag.
	 */
	public static boolean testingLogBuffer = false;
	public static int img_logSize = 0;

	public LogFile()  {	
	}
	
	public void run(){
		GV.clearing_buffer = true;
		GV.log_buffer_clear = true;
		Diagnostics.System_out_println("clearing Log buffer\r");
		// Works on a snapshot and then removes exactly that many elements from the front, so
		// entries added by other threads while files are being written stay queued for the next
		// run.
		String[] log_buffer_split = new String[GV.log_buffer.size()];
		GV.log_buffer.copyInto(log_buffer_split);
		try{
			
			for (int i = 0; i < log_buffer_split.length; i++) {
				GV.log_buffer.removeElementAt(0);
			}
		
			for (int i = 0; i < log_buffer_split.length; i++) {
				String temp_split = log_buffer_split[i];
				// "ai_log|| - AI1: 4.2 mA||" splits into ["ai_log", " - AI1: 4.2 mA", ""], giving
				// the type in [0] and the text in [1]. An entry without "||" has no [1], so the
				// exception ends the loop; the rest of the snapshot is already removed from the
				// buffer.
				String[] log_split = split(temp_split,"||");
				
				// Carriage returns and line feeds become spaces so each entry stays on one line of
				// the file.
				log_split[1] = log_split[1].replace('\r',' ');
				log_split[1] = log_split[1].replace('\n',' ');
				
				write_log_txt(log_split[1], log_split[0]);
			}
			
			if (GV.AiLogFullDetected){
				Diagnostics.System_out_println("AI log: " + LogFile.eep_ailog + " 100% full, auto send\r");
				// The fields, separated by "||", are sender, recipient, subject, body, file name,
				// folder "eeprom", then two further values. The full-detected flags are not
				// cleared here.
				GV.mail_buffer.addElement(GV.smtpFrom + "||"+GV.send_full_log_Auto_to+"||" + GV.smtpDefaultSubject + "||AI Log file full, auto sent.||" + LogFile.eep_ailog + "||eeprom||true||null||");
				GV.mail_buffer_time = GV.mail_buffer_time_val;			
			}
			
			if (GV.EventLogFullDetected){
				Diagnostics.System_out_println("event log: " + LogFile.eep_evlog + " 100% full, auto send\r");
				GV.mail_buffer.addElement(GV.smtpFrom + "||"+GV.send_full_log_Auto_to+"||" + GV.smtpDefaultSubject + "||Event Log file full, auto sent.||" + LogFile.eep_evlog + "||eeprom||true||null||");
				GV.mail_buffer_time = GV.mail_buffer_time_val;
			}
			
			if (GV.counterLogFullDetected){
				Diagnostics.System_out_println("counter log: " + LogFile.eep_counterlog + " 100% full, auto send\r");
				GV.mail_buffer.addElement(GV.smtpFrom + "||"+GV.send_full_log_Auto_to+"||" + GV.smtpDefaultSubject + "||Counter Log file full, auto sent.||" + LogFile.eep_counterlog + "||eeprom||true||null||");
				GV.mail_buffer_time = GV.mail_buffer_time_val;
			}
			
			if (testingLogBuffer){
				GV.max_log_size = img_logSize;
				testingLogBuffer = false;
			}
			
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in logFile run: " + e.toString() + "\r");
		}finally{
			// Runs even after an exception, so both busy flags are always released.
			GV.clearing_buffer = false;
			GV.log_buffer_clear = false;
		}
	}

	/**
	 * Synchronized so that concurrent callers do not interleave the size check and the append on
	 * the same file.
	 */
	public static synchronized void write_log_txt(String str_log, String log_type) {

		boolean dataWrite = true;
		int logConfirm90 = 0;
		int logConfirm100 = 0;
		String logName = "";
		String mailButton = "";
		String clearButton = "";
		String fileToWrite = "";
		
		// Counter entries are written without the GV.fullTimeStamp prefix; every other type gets
		// it.
		if (log_type.indexOf("counter") < 0){
			str_log = GV.fullTimeStamp + str_log;
		}
		
		// The type is matched by substring in this order: "event", then "ai", then "counter".
		// "ai_log" therefore selects the AI file.
		if (log_type.indexOf("event") >= 0) {
			logConfirm90 = RMS.eep_ev_logConfirm90;
			logConfirm100 = RMS.eep_ev_logConfirm100;
			logName = "Event";
			mailButton = "EVLOGemail";
			clearButton = "EVCLR";
			fileToWrite = "eep_eventLog.txt";			
		} else if (log_type.indexOf("ai") >= 0){
			logConfirm90 = RMS.eep_ai_logConfirm90;
			logConfirm100 = RMS.eep_ai_logConfirm100;
			logName = "Ai";
			mailButton = "AILOGemail";
			clearButton = "AICLR";
			fileToWrite = "eep_aiLog.txt";			
		}else if (log_type.indexOf("counter") >= 0){
			logConfirm90 = 5;
			logConfirm100 = 6;
			logName = "Counter";
			mailButton = "CLOGemail";
			clearButton = "CLCLR";
			fileToWrite = "eep_counterLog.txt";			
		} 
			
		try {
			FileConnection fc;
			// The connection is opened only to read the current size and is closed before
			// WriteFile appends.
			fc = (FileConnection) Connector.open("file:///A:/eeprom/" + fileToWrite, Connector.READ_WRITE);
			int int_size = (int) fc.fileSize();
			fc.close();
			// Example: with max_log_size 10000 the 90% band is 9000 to 9999, and 10000 or more
			// counts as full.
			double test_float = GV.max_log_size * 0.9;
			if ((int_size >= test_float) && (int_size < GV.max_log_size)) {				
				String str_from_record = RMS.read_record(logConfirm90, "RMS_LOG_NOTI");
				// The notice is sent only while the RMS record holds "false" and auto-send is off;
				// writing "true" below suppresses it for later writes.
				if ((str_from_record.indexOf("false") >= 0) && (GV.send_full_log_Auto == false)) {					
					GV.test90 = true;
					Thread.sleep(GV.rms_set_delay);
					Diagnostics.System_out_println("log: " + logName + " 90% full\r");					
					RMS.update_record(logConfirm90, "true", "RMS_LOG_NOTI");
					GV.settings_message_buffer.addElement(GV.moduleName + " " + logName + " log is 90% full. Please download (" + mailButton + ") and clear (" + clearButton + ").");
					GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;					
					if (GV.remotePortal == true && GV.PortalOpen == true && GV.mobileData.equalsIgnoreCase("True")){
						String to_json = TCP_portal.event_to_json(logName + " log is 90% full. Please download (" + mailButton + ") and clear (" + clearButton + ")");
						String string_for_buffer = "~~INSERTEVENT~~" + GV.imei + "~~" + to_json + "~~alert~~";
						GV.tcp_buffer.addElement(string_for_buffer);
						GV.tcp_buffer_time = GV.tcp_buffer_time_val;
					}
					
				}
			} else if (int_size >= GV.max_log_size) {
				String str_from_record = RMS.read_record(logConfirm100, "RMS_LOG_NOTI");
				if ((str_from_record.indexOf("false") >= 0)&& (GV.send_full_log_Auto == false)) {
					if (str_from_record.indexOf("false") >= 0) {
						GV.test90 = true;
						GV.test100 = true;
						Thread.sleep(GV.rms_set_delay);
						Diagnostics.System_out_println("log: " + logName + " 100% full\r");
						RMS.update_record(logConfirm100, "true", "RMS_LOG_NOTI");
						GV.settings_message_buffer.addElement(GV.moduleName + " " + logName + " log is 100% full. Please download (" + mailButton + ") and clear to continue logging.");
						GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
						if (GV.remotePortal == true && GV.PortalOpen == true && GV.mobileData.equalsIgnoreCase("True")){
							String to_json = TCP_portal.event_to_json(logName + " log is full. Please download (" + mailButton + ") and clear (" + clearButton + ")");
							String string_for_buffer = "~~INSERTEVENT~~" + GV.imei + "~~" + to_json + "~~alert~~";
							GV.tcp_buffer.addElement(string_for_buffer);
							GV.tcp_buffer_time = GV.tcp_buffer_time_val;
						}
					}
					
					if (str_from_record.indexOf("true") >= 0) {
						Diagnostics.System_out_println("log: " + logName + " 100% full, clear to continue logging\r");						
					}

				}else if (GV.send_full_log_Auto){
					GV.test90 = true;
					GV.test100 = true;
					if (int_size < GV.max_log_size + GV.log_hyst){
						WriteFile.WriteFile("eeprom", fileToWrite , str_log, true);
					}
					dataWrite = false;
					if (fileToWrite.equals(LogFile.eep_ailog)){
						GV.AiLogFullDetected = true;
					}
					if (fileToWrite.equals(LogFile.eep_evlog)){
						GV.EventLogFullDetected = true;
					}		
					if (fileToWrite.equals(LogFile.eep_counterlog)){
						GV.counterLogFullDetected = true;
					}	
				}
			}
			
						
			// Writes continue past the limit up to max_log_size + log_hyst. With 10000 and 500, a
			// file of 10200 bytes still gets the entry, but one of 10500 does not.
			if (dataWrite && int_size < GV.max_log_size + GV.log_hyst) {
				WriteFile.WriteFile("eeprom", fileToWrite, str_log, true);
				Diagnostics.System_out_println("writing log: " + str_log + " \r");
			}			
			
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in logFile write_log: " + e.toString() + "\r");
		}
	}

	public static void log_ai_values() {
		boolean newLogValue = false;
		try {			
			if (GV.AiLogActive){
				// The elapsed time is whole minutes, truncated by integer division: 4.9 minutes
				// counts as 4. A logAIint of "off" makes parseInt throw, and the catch below ends
				// the call.
				long time_since_last_log = (System.currentTimeMillis() - GV.AiLogTimestamp) / 60000;
				if (time_since_last_log >= Integer.parseInt(GV.logAIint)) {//time to make a log
					for (int i = 0; i < GV.nr_ui; i++) {
						if (GV.ar_aiLog[i].indexOf("true") >= 0 && GV.ar_uiType[i].indexOf("AI") >= 0 ) {
							// Recomputes the channel so ar_aiVal holds a fresh value before it is
							// read.
							MUX_ADC.calculate_ai(i);
							newLogValue = true;
							String string_for_log;
							// Without a configured name, the label uses the 1-based channel
							// number, e.g. "AI3".
							if (GV.ar_aiName[i] == null ){
								string_for_log = " - AI" + (i + 1) + ": " + GV.ar_aiVal[i] + " " + GV.ar_aiUnit[i];
							}else{
								string_for_log = " - " + GV.ar_aiName[i] + ": " + GV.ar_aiVal[i] + " " + GV.ar_aiUnit[i];
							}
							GV.log_buffer.addElement("ai_log||" + string_for_log + "||");
							GV.log_buffer_time = GV.log_buffer_time_val;
						}						
					}
					// Extension channels are logged only on the main AI interval. Their entries do
					// not set newLogValue here, so the timestamp advances only when a main AI
					// channel was logged.
					if (GV.Ai8LogActive)log_ai8_values();
				}
				if (newLogValue){
					GV.AiLogTimestamp =System.currentTimeMillis();
					Diagnostics.System_out_println("Ai logged\r");
				}
			
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in logFile log_ai_values: " + e.toString() + "\r");
		}
	}
	
	/**
	 * The log, name and unit arrays are indexed [channel][extension], while ext_8ai_io_status is
	 * indexed [extension][channel].
	 */
	public static void log_ai8_values() {
		boolean newLogValue = false;
		try {						
			for (int i8 = 0; i8 < GV.nr_extensions_8ai; i8++) {
				for (int i = 0; i < 8; i++) {	
					if (GV.ext_8ai_io_log[i][i8]) {						
						double temp_ai_value = ext_8ai.calculate_ai8(GV.ext_8ai_io_status[i8][i],i,i8);
						newLogValue = true;
						String string_for_log;
						if (GV.ext_8ai_io_name[i][i8] == null ){
							string_for_log = " - " + "AI8-" + (i + 1) + " on address "+ GV.ext_8ai_address[i8] + ": " + temp_ai_value + " " + GV.ext_8ai_io_unit[i][i8];
						}else{
							string_for_log = " - " + GV.ext_8ai_io_name[i][i8] + ": " + temp_ai_value + " " + GV.ext_8ai_io_unit[i][i8];
						}
						GV.log_buffer.addElement("ai_log||" + string_for_log + "||");
						GV.log_buffer_time = GV.log_buffer_time_val;
					}								
				}
			}							
			if (newLogValue){				
				Diagnostics.System_out_println("Ai8 logged\r");
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in logFile log_ai8_values: " + e.toString() + "\r");
		}
	}

	/**
	 * Sets GV.AiLogActive to true when any AI-type channel has logging enabled and the interval is
	 * not "off"; it never sets it back to false.
	 */
	public static boolean ai_log_wanted(){
		boolean returnBoolean = false;
		try {
			for (int i = 0; i < GV.nr_ui; i++) {
				if (GV.ar_aiLog[i].indexOf("true") >= 0 && GV.ar_uiType[i].indexOf("AI") >= 0 && GV.logAIint.indexOf("off") < 0) {
					GV.AiLogActive = true;
					returnBoolean = true;
				}
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in log File ai_log_wanted: " + e.toString() + "\r");
		}
		return returnBoolean;
	}

	/**
	 * Keeps empty pieces, including the trailing one: "a||b||" gives ["a", "b", ""]. If an
	 * exception is caught, for example on a null string, the result is null.
	 */
	private static String[] split(String aString, String aToken) {
		Vector vList = new Vector();
		int index = -1;
		String[] result = null;
		try {
			while ((index = aString.indexOf(aToken)) >= 0) {
				vList.addElement(aString.substring(0, index));
				aString = aString.substring(index + aToken.length());
			}
			vList.addElement(aString);
			result = new String[vList.size()];
			if (vList.size() > 0) {
				for (int i = 0; i < vList.size(); i++)
					result[i] = (String) vList.elementAt(i);
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in FileHandler split: " + e.toString() + "\r");
		}
		return result;
	}
		
}
