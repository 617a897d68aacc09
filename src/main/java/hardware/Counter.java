/*
 * Keeps a pulse counter's running total in three parts: live hardware pulses in GV.counter_val,
 * plus two stored RMS records (a value record and a day record). Threshold crossings become queued
 * SMS, mail and API messages. start_counter reads the stored totals, sets the next threshold step
 * and starts either a StartStopPulseCounter or a LimitPulseCounter listener. check_counter_value
 * then polls the pulse count and tests it against the overflow limit and the threshold, queuing
 * messages on GV.counter_buffer, which run later drains through send_counter_sms. Day processing
 * folds live pulses into the day record and the day record into the value record, restarting the
 * hardware counter after each step while GV.counter_saving and GV.RMS_Block are raised.
 */
package hardware;

import app.Api;

import com.galsatia.io.LimitPulseCounter;
import com.galsatia.io.LimitPulseCounterListener;
import com.galsatia.io.StartStopPulseCounter;

import files.RMS;
import files.WriteFile;

import java.io.IOException;

import main.Diagnostics;
import main.GV;

public class Counter implements Runnable  {
	
	/**
	 * Shared by all static methods; stop_counter, clear_counter and the save methods use it
	 * directly, so start_counter must first have created it with type "counter".
	 */
	public static StartStopPulseCounter pulseCounter;
	/**
	 * Created only by set_counter_listener, with the threshold as its limit.
	 */
	public static LimitPulseCounter lpc;
	public static LimitPulseCounterListener lpcListener;
		
	/**
	 * Copies the buffer into an array before emptying it, so each queued message is sent once
	 * through send_counter_sms. Both GV flags stay raised for the whole drain and are lowered in
	 * finally, even if a send throws.
	 */
	public void run(){
		GV.clearing_buffer = true;
		GV.counter_buffer_clear = true;
		Diagnostics.System_out_println("clearing counter buffer\r");
		String[] result = new String [GV.counter_buffer.size()];
		GV.counter_buffer.copyInto(result);
		try {	
			// reset buffer
			GV.counter_buffer.removeAllElements();
			for (int i=0; i<result.length; i++) {
				String logtext=result[i];
				send_counter_sms(logtext);
			}
		}
		catch (Exception e) {
			Diagnostics.System_out_println("Exception found in Counter run: " + e.toString()+ "\r");
		} finally {
			GV.clearing_buffer = false;
			GV.counter_buffer_clear = false;
		}
	}// end run
	
	// get full counter value: current pulses plus the values stored in rms
	public static synchronized double get_full_counter_val() {
		// Values are in pulses; a stored record that is not a number makes parseDouble throw, and
		// the exception reaches the caller.
		String counter_from_rms_1 = RMS.read_record(RMS.eep_counter_val, "RMS_COUNTER");
		String counter_from_rms_2 = RMS.read_record(RMS.eep_counter_day, "RMS_COUNTER");
		// The rounding adds 0.005 and truncates through an int cast, so 12.345 becomes 12.35 and
		// 12.344 becomes 12.34.
		double returnvalue = GV.counter_val + Double.parseDouble(counter_from_rms_1) + Double.parseDouble(counter_from_rms_2);
		// round to two decimals
		return ((int)((returnvalue+0.005)*100)) / 100.0;
	}

	
	/**
	 * Fans one text out to every configured user: entries without "@" become SMS records, and
	 * entries with "@" are collected into one comma-separated mail recipient list. Null entries
	 * are skipped.
	 */
	public static void send_counter_sms(String counter_sms) {
		
		String number_to_send;
		String linetoSend = counter_sms;
		boolean addModuleName = !GV.counter_onlymessage;
		
		String emailinglist = "";
		boolean sendmail = false;
		
		for ( int i = 0; i < GV.nrCounterUsers; i++ ) {
			//check if we have a number
			if ((GV.ar_counterUser[i] != null) && (GV.ar_counterUser[i].indexOf("@") <0)) {
				number_to_send = GV.ar_counterUser[i];
				// SMS record fields are separated by "||": number, text, then whether the module
				// name should be added, which is false when only the bare message is wanted.
				String sms_encode = number_to_send + "||" + linetoSend + "||" + addModuleName + "||";
				GV.sms_buffer.addElement(sms_encode);
				// Resets the SMS buffer timer to its configured value every time a message is
				// queued.
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}
			else { // mail user
				if ((GV.ar_counterUser[i] != null) && (GV.ar_counterUser[i].indexOf("@") >=0)) { 
					sendmail = true;
					// The first address replaces the initial empty string and later ones are
					// appended; each address carries a trailing comma.
					if (emailinglist.indexOf("@") >=0) {
						emailinglist += GV.ar_counterUser[i] + ",";
					} else {
						emailinglist = GV.ar_counterUser[i] + ",";
					}
				}
			} // end mail user
					
		} // end for
		
		// send to api
		if (GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True") &&  (counter_sms.length() > 2)){
			// Reached only when the app and mobile data flags both equal "true" in any case and
			// the text is longer than two characters.
			GV.Thread_put_http_text = counter_sms;
			Api.add_message_to_buffer("event", GV.Thread_put_http_text);
		}
		
		if (sendmail != false) {
			// Drops the trailing comma; sendmail is true only after at least one address with a
			// comma has been appended, so the string is never empty here.
			String maillist = emailinglist.substring(0, emailinglist.length()-1);
			// Mail record fields: sender, recipients, default subject and body, followed by fixed
			// null and false fields.
			String mail_encode = GV.smtpFrom +"||" + maillist +"||"+GV.smtpDefaultSubject+"||"+ counter_sms+"||null||null||false||null||";
			GV.mail_buffer.addElement(mail_encode);
			GV.mail_buffer_time = GV.mail_buffer_time_val;
		}
	}
	
	public static void start_counter(String counter_type) {
		
		try {
			
			String counter_from_rms_1 = RMS.read_record(RMS.eep_counter_val, "RMS_COUNTER");
			String counter_from_rms_2 = RMS.read_record(RMS.eep_counter_day, "RMS_COUNTER");
			double total = GV.counter_val + Double.parseDouble(counter_from_rms_1) + Double.parseDouble(counter_from_rms_2);
			
			// set counter threshold
			if (GV.counter_threshold > 0) {
				try {
					// Sets the next threshold step in units. For example, total 2500 pulses, ppu
					// 100 and threshold 10 give 25 units, then 2.5 steps, truncated to 2 plus 1 =
					// 3, so the next message fires at 30 units.
					GV.counter_val_threshold_count = (int) ( (total/GV.counter_ppu) / GV.counter_threshold) + 1;
				} catch (Exception e) {
					Diagnostics.System_out_println("Exception found in start_counter-01: " + e.toString()+ "\r");
				}
			}
			
			String start_date_from_rms = RMS.read_record(RMS.eep_counter_timestamp, "RMS_COUNTER");
			// A stored timestamp containing "null" or "NULL", or equal to "0", counts as missing,
			// and a new start timestamp is written.
			if (start_date_from_rms.indexOf("null") >=0 || start_date_from_rms.indexOf("NULL") >=0 || start_date_from_rms.equals("0")) {
				set_counter_ts();
			} else {
				GV.counter_date = start_date_from_rms;
			}
						
			// Over the limit, users are told to clear, counter_activate is switched off and no
			// hardware counter is started.
			if (total > 1.803886263E09){ // 1.803.886.263
				Diagnostics.System_out_println("Counter full, stopped\r");
				send_counter_sms("Counter full, stopped. Please clear with CLRCNT\r");
				// turn counter off, and stop
				GV.counter_activate = false;
				return;
			}
			
			// "counter" starts the start-stop counter; "limitcounter" only registers a listener
			// when a threshold is set; any other type starts nothing.
			if (counter_type.equalsIgnoreCase("counter")) {
				pulseCounter = new StartStopPulseCounter();
				pulseCounter.start();	
			}
			
			if (counter_type.equalsIgnoreCase("limitcounter")) {
				if (GV.counter_threshold > 0) {
					set_counter_listener();
				}
			}
			
		}
		catch (Exception e) {
			Diagnostics.System_out_println("Exception found in start_counter-02: " + e.toString()+ "\r");
		}
	}
	
	public static void stop_counter() {
		try {
			// Only IOException is caught, so a counter that was never created makes the call throw
			// to the caller.
			pulseCounter.stop();
		}
		catch (IOException e) {
			Diagnostics.System_out_println("Exception found in stop_counter: " + e.toString()+ "\r");
		}
	}
	
	public static void clear_counter() {
		try {
			// Stops the counter and pauses 100 ms, then zeroes all three stored records, the
			// actual total and the threshold step (back to 1). It then records a new start time,
			// empties the counter log file and restarts counting.
			pulseCounter.stop();
			Thread.sleep(100);
			// reset RMS_COUNTER
			RMS.update_record(RMS.eep_counter_val, Integer.toString(0), "RMS_COUNTER");
			RMS.update_record(RMS.eep_counter_day, Integer.toString(0), "RMS_COUNTER");
			RMS.update_record(RMS.eep_counter_pre_day, Integer.toString(0), "RMS_COUNTER");
			GV.counter_val_actual_total = 0;
			GV.counter_val_threshold_count=1.0;
			set_counter_ts();
			// clear counter log
			WriteFile.WriteFile("eeprom", "eep_counterLog.txt", "", false);
			pulseCounter.start();
			Diagnostics.System_out_println("Counter cleared\r");
		}
		catch (Exception e) {
			Diagnostics.System_out_println("Exception found in clear_counter: " + e.toString()+ "\r");
		}
	}
	
	public static void check_counter_value() {
		try {
			double total = 0;
			// Reads the hardware count into GV.counter_val first, so get_full_counter_val includes
			// the live pulses.
			GV.counter_val = pulseCounter.getValue();
			// calculate actual total + read old from rms
			total = get_full_counter_val();
			if (total == -1) { // reading RMS, so cancel
				return;
			}
			
			// On overflow the hardware counter is stopped as well as deactivated, unlike
			// start_counter, which never starts it.
			if (total >  1.803886263E09){ // 1.803.886.263
				Diagnostics.System_out_println("Counter full, stopped\r");
				String counter_sms_msg = "Counter full, stopped\r";
				send_counter_sms(counter_sms_msg);
				stop_counter();
				GV.counter_activate = false;
				return;
			}
			
			// check if a threshold message is necessary
			if (GV.counter_threshold > 0) {
				check_counter_threshold(total);
			}
	
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in check_counter_value: " + e.toString()+ "\r");
		}
		
	}
	
	public static void check_counter_threshold(double total) {
		try {
			double divider = total/GV.counter_ppu;
			
			double tot_shown_uom = 0;
			double val_per_uom = 0; 
			
			// With step 3, threshold 10 and ppu 100, this fires once the total reaches 3000
			// pulses, and the step becomes 4. Only one step advances per call, even if the total
			// jumped past several.
			if (( divider / GV.counter_threshold) >= GV.counter_val_threshold_count ) { // if so send a message
				// set new val
				GV.counter_val_threshold_count++;
				// and send message
				String counter_sms_msg = "";
				if (GV.counter_onlymessage) {
					counter_sms_msg = GV.counter_message;
				} else {
					counter_sms_msg = GV.moduleName + "\r";
					counter_sms_msg += GV.counter_name + "\r";
					counter_sms_msg += GV.counter_message + "\r";
					tot_shown_uom = 0;
					val_per_uom = GV.counter_val_actual_total / GV.counter_ppu;
					// Reports the threshold step just crossed, not the exact total; after step 3
					// fires, the step is 4, giving (4-1)*10 = 30 units.
					double counter_logger = (GV.counter_val_threshold_count -1) * GV.counter_threshold;
					tot_shown_uom = (int)((counter_logger +0.005)*100)/100.0;
					counter_sms_msg += Double.toString(tot_shown_uom) + " " +  GV.counter_unit + "\r";
					counter_sms_msg += "Start Count:\r" + GV.counter_date + "\r";
					if (GV.counter_clear_after_send) {
						counter_sms_msg += "Counter Cleared";
					}
				}
				
				// Queued only; run sends it later and resets the counter buffer timer.
				GV.counter_buffer.addElement(counter_sms_msg);
				GV.counter_buffer_time = GV.counter_buffer_time_val;
				Diagnostics.System_out_println("Counter threshold reached: " + "\r" + Double.toString(tot_shown_uom) + " - " + Double.toString(val_per_uom) + " - " + Double.toString(total) + "\r");
				// Clearing after send also resets the threshold step to 1 through clear_counter.
				if (GV.counter_clear_after_send) {
					// clear counter after send
					clear_counter();
				}
				
				// status update to the app
				if (GV.useAPP.equalsIgnoreCase("true")) {
					Api.add_message_to_buffer("status", null);
				}

			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in check_counter_threshold: " + e.toString()+ "\r");
		}
	}
	
	/**
	 * Uses GV.fullTimeStamp both in RMS and in GV.counter_date, so the stored and shown start
	 * times match.
	 */
	public static void set_counter_ts (){
		String iso_time = GV.fullTimeStamp;
		
		//write to rms
		RMS.update_record(RMS.eep_counter_timestamp, iso_time, "RMS_COUNTER");
		
		GV.counter_date = iso_time;
	}
	
	public static void set_counter_listener () {
		try {
			lpc = new LimitPulseCounter(GV.counter_threshold);
			// Threshold notifications from the hardware limit counter are handled by
			// CounterLimitListener.
			lpc.addListener(new CounterLimitListener());
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in set_counter_listener: " + e.toString()+ "\r");
		}
	}
	
	public static void save_counter_to_rms(boolean new_reading, boolean restart, boolean force) {
		GV.counter_saving = true;
		GV.RMS_Block = true;
		try {
			String counter_from_rms_1 = RMS.read_record(RMS.eep_counter_val, "RMS_COUNTER");
			String counter_from_rms_2 = RMS.read_record(RMS.eep_counter_day, "RMS_COUNTER");
			
			//save only counterrms1 and counterrms 2
			double counterval = Double.parseDouble(counter_from_rms_1) + Double.parseDouble(counter_from_rms_2);
			RMS.update_record(RMS.eep_counter_val, Double.toString(counterval), "RMS_COUNTER");
			
			// On a new reading the day record restarts at 0, its old value moves to the
			// previous-day record, and the folded total is logged in units if logging is enabled
			// or forced.
			if (new_reading) {
				RMS.update_record(RMS.eep_counter_day, "0", "RMS_COUNTER");
				RMS.update_record(RMS.eep_counter_pre_day, counter_from_rms_2, "RMS_COUNTER");
				if ((GV.counter_log) || (force)) {
					log_counter_value(Double.toString(counterval/GV.counter_ppu));
				}
			}
			
			if (restart) {
				pulseCounter.stop();
				Thread.sleep(100);
				pulseCounter.start();
			}
						
		}
		catch (Exception e) {
			Diagnostics.System_out_println("Exception found in add_counter_value_to_rms: " + e.toString()+ "\r");
		}
		// Flags are lowered outside the try, so they drop even after an exception, followed by a
		// 500 ms pause for RMS to become free.
		GV.counter_saving = false;
		GV.RMS_Block = false;
		// wait that the rms is free
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}
	
	public static void add_counter_value_to_day(boolean restart) {
		GV.counter_saving = true;
		GV.RMS_Block = true;
		try {
			String counter_from_rms_2 = RMS.read_record(RMS.eep_counter_day, "RMS_COUNTER");
			// Adds the live pulses to the stored day value; restarting the counter afterwards
			// begins a new pulse count.
			RMS.update_record(RMS.eep_counter_day, Double.toString(GV.counter_val + Double.parseDouble(counter_from_rms_2)), "RMS_COUNTER");
			
			if (restart) {
				pulseCounter.stop();
				Thread.sleep(100);
				pulseCounter.start();
			}
		}
		catch (Exception e) {
			Diagnostics.System_out_println("Exception found in add_counter_value_to_rms: " + e.toString()+ "\r");
		}
		GV.counter_saving = false;
		GV.RMS_Block = false;
		// wait that the rms is free
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
	}
	
	public static void log_counter_value (String counter_value) {
		String TimeStamp = GV.timeStamp;
		// Log record format: "counter_log||time,value,unit,ppu||".
		String logtext = "counter_log||" + TimeStamp + "," + counter_value + "," + GV.counter_unit + "," + Double.toString(GV.counter_ppu) + "||";
		GV.log_buffer.addElement(logtext);
		GV.log_buffer_time = GV.log_buffer_time_val;
		
		// When called from save_counter_to_rms, this clears every stored record right after the
		// fold.
		if (GV.counter_clear_after_log) {
			clear_counter();
		}
	}
	
	public static void counter_process_day_val(boolean sendAPPUpdate, boolean force_counter_log) {
		if (GV.counter_activate) { // if counter activate
			GV.counter_saving = true;
			// Order matters: live pulses go into the day record first, then the day record goes
			// into the value record as a new reading, and the counter restarts after each step.
			add_counter_value_to_day(true); // restart counter
			save_counter_to_rms(true, true, force_counter_log);
			GV.counter_saving = false;
			
			// send status only if requested
			if (GV.useAPP.equalsIgnoreCase("true") && sendAPPUpdate) {
				Api.add_message_to_buffer("status", null);
			}
			
		}
	}
	
	public static String counter_value_string () {
		double divider;
		double counter_disp_val;
		String counter_string = "";
		double full_counter_val = get_full_counter_val();
		// An empty string is returned when the total is -1.
		if (full_counter_val == -1) {
			return "";
		}
		
		divider = get_full_counter_val() / GV.counter_ppu;
		// For example, 12345 pulses at ppu 100 give 123.45, shown with the unit, followed by the
		// start date on its own line.
		counter_disp_val = ((int)((divider+0.005)*100)) / 100.0;
			
		counter_string += Double.toString(counter_disp_val) + " " + GV.counter_unit + "\r";
		
		counter_string += "Start Count:\r" + GV.counter_date ;
		
		counter_string += "\r";		
		
		return counter_string;
	}
		
}// end class
