/*
 * Brings the device from power-on to normal running in two stages that share state through the GV
 * static fields and the timer0, task and mux_adc fields here. startup() resets peripherals and
 * defaults, configures GPIO, prepares eeprom files and record stores, identifies the modem over AT
 * commands, starts timer0 at the startup interval, loads parameters, and launches the listener,
 * GPS and MUX_ADC threads. round_up_startup() needs startup() to have run first, since it cancels
 * timer0. It then reschedules the timer at the normal interval, restores preserved digital
 * outputs, replays input changes missed during restart and marks the module running.
 */
package main;

import com.galsatia.io.ATCommand;

import files.FileHandler;
import files.RMS;
import files.RMS_updater;
import files.ReadFile;
import files.WriteFile;

import hardware.Counter;
import hardware.GPIO;
import hardware.GPS_location;
import hardware.MUX_ADC;
import hardware.USB;
import hardware.WatchDog;

import java.util.Timer;

import modbus.Modbus_protocol;
import modbus.ext_pro2e;

import modem.AT_listener;
import modem.GSM;

public class Startup {
	/**
	 * Replaced rather than rescheduled in round_up_startup, because a cancelled java.util.Timer
	 * accepts no new tasks.
	 */
	public static Timer timer0;
	public static TimerTask_0 task;
	
	/**
	 * Set at the start of startup() and used by round_up_startup() to print the total start time.
	 */
	private static long startTime;
	/**
	 * Becomes true only if startup() reaches its last step without an exception.
	 */
	public static boolean startup_init = false;
	public static MUX_ADC mux_adc = null;
	
	public static void startup(){
		startTime = System.currentTimeMillis();
		
		System.gc();
		try {
			TimerTask_0.createTimeStamp(); // start timestamping first!
			
			// A failure while stopping peripherals is logged and startup continues, but the GV run
			// flags below are then left at their previous values.
			try{
				Shutdown.force_stop_peripherals();
				
				//set defaults
				GV.T0_running = true;
				GV.modbus_keep_running = true;
				GV.MUX_ADC_keep_running = true;
				GV.serialPortOpen = true;
			}
			catch(Exception e){
				Diagnostics.System_out_println("Exception found in startup-1: " + e.toString() + "\r");
			}
			
			//initialise hardware
			GPIO.configure_gpio();
			// Read once, after configure_gpio() has set up the pins.
			GV.TamperPin = GPIO.tamperPin.getValue();
			
			//initialise status leds
			GPIO.enable_485_send.setValue(0);
			GPIO.set_status_leds("comGreen", 0);
			GPIO.set_status_leds("comRed", 1);
			GPIO.set_status_leds("busy", 1);
			GPIO.set_status_leds("run", 1);
			
			Diagnostics.System_out_println("Starting...\r");
			
			//create folders and files on empty start
			if(!FileHandler.folder_exist("eeprom")){
				Diagnostics.System_out_println("Empty start...\r");
				Diagnostics.System_out_println("create folders and files: " + FileHandler.create_default_folders() + "\r");
			}
			
			//check diagnostics
			String diagnostics = ReadFile.readFile("eeprom", "eep_diagn_log.txt");
			System.out.println("Diagnostics log: " + diagnostics + "\r");
			// Diagnostics logging always ends up false. A file containing "false" is left alone.
			// Any other content containing "0" is overwritten with "false".
			if(diagnostics.indexOf("false") >= 0){	
				GV.logDiagnostics = false;
			}
			else{
				if(diagnostics.indexOf("0") >= 0){
					WriteFile.WriteFile("eeprom", "eep_diagn_log.txt", "false", true);
				}
				GV.logDiagnostics = false;	//set to false per default
			}
			
			//update available record stores
			GV.RMS_store_list = RMS.listAllRecordStore();
			
			//start ATC commands
			GV.GlobalAtc = new ATCommand(false);
			String atc_in = GV.GlobalAtc.send("AT+CTZU=1\r");					//enable time zone update
			Thread.sleep(200);
			
			//fetch modem type
			atc_in = GV.GlobalAtc.send("ATI1\r");
			String modemInfo[] = FileHandler.split(atc_in, "\n");
			GV.modemType = atc_in;
			GV.modemType = "modem type: " + modemInfo[2] + "\n" + modemInfo[3] + "\n" + modemInfo[4];
			System.out.println("modem type: " + modemInfo[2] + "\n" + modemInfo[3] + "\n" + modemInfo[4]);
			Thread.sleep(100);
			
			// The two modem families route stdout and the command listener to different USB ports:
			// EHS uses USB4 and USB5, ELS uses USB2 and USB1. Each check runs on its own.
			if(GV.modemType.indexOf("EHS8") >= 0 || GV.modemType.indexOf("EHS6") >= 0){
				//start Com listener on USB port
				Diagnostics.System_out_println("EHS found...\r");

				atc_in = GV.GlobalAtc.send("AT^SCFG=\"Userware/Stdout\",\"USB4\"\r");
				Thread.sleep(100);
				
				USB comListener = new USB();
				comListener.startComListener("USB5", "115200");
			}
			if(GV.modemType.indexOf("ELS61") >= 0 || GV.modemType.indexOf("ELS81") >= 0){
				//start Com listener on USB port
				Diagnostics.System_out_println("ELS found...\r");
				
				atc_in = GV.GlobalAtc.send("AT^SCFG=\"Userware/Stdout\",\"USB2\"\r");
				Thread.sleep(100);
				
				USB comListener = new USB();
				comListener.startComListener("USB1", "115200");
			}
			
			check_log_size(); // check if there's room for log file
			
			//check RMS
			String rms_check = ReadFile.readFile("eeprom", "eep_rms_check.txt");
			// eep_rms_check.txt works as a marker. It is set to "1" before the record-store checks
			// and back to "0" once they finish. Finding "1" here means a previous start stopped in
			// between, so the stores are rebuilt.
			if(rms_check.equals("1")){
				Diagnostics.System_out_println("there's something wrong with te recordstore, start recovery...\r");
				RMS.create_default_rms();
				GV.rms_recovered = true;
			}

			WriteFile.WriteFile("eeprom", "eep_rms_check.txt", "1", false);
			int RMS_created = 0;

			//check recordstore
			if (GV.RMS_store_list.length != RMS.nr_record_stores){
				Diagnostics.System_out_println("number of record stores not ok " + GV.RMS_store_list.length + " - " + RMS.nr_record_stores + "\r");
				RMS.create_default_rms();
				Diagnostics.System_out_println("create default rms\r");
				RMS_created = 1;
			}
			
			Diagnostics.System_out_println("Check RMS: " + RMS.check_eeprom() + "\r");
			
			//check for first start reset
			Thread.sleep(50);
			String fS = ReadFile.readFile("eeprom", "eep_fsr.txt");
			Diagnostics.System_out_println("read fsr: " + fS + "\r");
			// Any file content without "false" counts as a first start. The flag is written as
			// "false" so the reset happens once.
			if(fS.indexOf("false") < 0){
				Diagnostics.System_out_println("firststart reset, set eeprom default values: " + fS + "\r");
				WriteFile.WriteFile("eeprom", "eep_fsr.txt", "false", false); // set first start to false
				if(RMS_created == 0){
					Diagnostics.System_out_println("fsr: create default rms\r");
					RMS.create_default_rms();
				}
			}
			
			WriteFile.WriteFile("eeprom", "eep_rms_check.txt", "0", false);
			//start timer 0 with max interrupt time
			timer0 = new Timer();
			task = new TimerTask_0();
			// Runs with the startup interval until round_up_startup() swaps in
			// GV.timer0_interrupt.
			timer0.schedule(task, GV.timer0_start_delay, GV.timer0_startup_interrupt );
			
			//load user parameters
			Diagnostics.System_out_println("Loading user configuration\r");
			System.gc();
			Load_Params.import_ccf_file();
		
			System.gc();
			if(GV.counter_activate){
				Diagnostics.System_out_println("Start Puls Counter\r");
				Counter.start_counter("counter");
			}				
			
			//activate ui if configured to do so
			if( (GV.ar_aiType[0].indexOf("i") >= 0) && (GV.ar_uiType[0].indexOf("AI") >= 0)){
				GPIO.uiSelect_1_status.setValue(1);
			}
			else {
				GPIO.uiSelect_1_status.setValue(0);
			}
			if( (GV.ar_aiType[1].indexOf("i") >= 0) && (GV.ar_uiType[1].indexOf("AI") >= 0) ){
				GPIO.uiSelect_2_status.setValue(1);
			}
			else {
				GPIO.uiSelect_2_status.setValue(0);
			}
			
			//check if messaging is on/off
			message_config();
							
			WatchDog.reset_hw_wd();					
			WatchDog.set_sw_watchdog();
			System.gc();
			Diagnostics.System_out_println("Start SMS listener\r");
			AT_listener sms_watcher = new AT_listener();
			sms_watcher.startAtListener();
			System.gc();
			
			//check if gsm connection is good
			long wait_start = System.currentTimeMillis();
			// Polls check_gsm_connection() with no pause until connected. The loop exits on the
			// first pass after 10000 ms, so startup goes on even without GSM.
			while(!GV.gsm_connected){
				if(!(System.currentTimeMillis() - wait_start < 10000)){ //wait 10 seconds max
					break;
				}
				GSM.check_gsm_connection();
			}
			
			Diagnostics.System_out_println("Check GSM connection: " + GV.gsm_connected + "\r");
			String startup_errors ="";
			
			//check if errors must be on
			Functions.check_valid_users();
			Functions.check_errors();
			// Error entries are joined with no separator. For example, {"0","1"} prints as "01".
			for(int i=0; i<GV.ar_errors.length; i++){
				startup_errors = startup_errors + GV.ar_errors[i];
			}
			Diagnostics.System_out_println("Check errors: " + startup_errors + "\r");
			//check modbus connection
			Modbus_protocol.start_modbus_connection();
		
			// With GPS enabled, "-GPS" is appended before any "-4G" suffix below. A name "X" on an
			// ELS modem becomes "X-GPS-4G".
			if(FileHandler.file_exist("eeprom", "gps_init.txt")){
				String gpsInit = ReadFile.readFile("eeprom", "gps_init.txt");
				if(gpsInit.indexOf("true") >= 0){
					GV.deviceName  = GV.deviceName + "-GPS";
					GV.appDeviceName = GV.appDeviceName + "-GPS";
										
					GPIO.gpsPower_status.setValue(1);	//power on GPS
					Diagnostics.System_out_println("GPS initialized\r");
					GV.isGPS = true;
					GPS_location.gps_loc = new GPS_location("");
					Thread gps = new Thread(GPS_location.gps_loc);
					gps.setPriority(5);	//medium priority
					gps.start();
				}
			}
			
			if(GV.modemType.indexOf("ELS61") >= 0 || GV.modemType.indexOf("ELS81") >= 0){
				GV.deviceName  = GV.deviceName + "-4G";
				GV.appDeviceName = GV.appDeviceName + "-4G";
				if(GV.modemType.indexOf("-USA") >= 0){
					
				}
				Diagnostics.System_out_println("4G modem found\r");
			}
			
			//start mux_adc
			mux_adc = new MUX_ADC();
			Thread t1 = new Thread(mux_adc);
			t1.setPriority(Thread.MAX_PRIORITY);	//maximum priority for ui change detection
			t1.start();
	
			startup_init = true;
			System.gc();
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in startup: " + e.toString() + "\r");
		}
	}
	//end startup

	
	//clear log files that exceed the maximum size
	public static void check_log_size(){
		// A log is cleared only above max_log_size + 2 * log_hyst. With 100000 and 5000 that is
		// above 110000 bytes. Both confirm records are reset to "false" even if clearing failed.
		if(FileHandler.fileSize("eeprom", "eep_eventLog.txt") > (GV.max_log_size + (2* GV.log_hyst))){
			boolean made = WriteFile.WriteFile("eeprom", "eep_eventLog.txt", "", false); // clear!
			RMS.update_record(RMS.eep_ev_logConfirm90, "false", "RMS_LOG_NOTI");
			RMS.update_record(RMS.eep_ev_logConfirm100, "false", "RMS_LOG_NOTI");
			if(made){
				Diagnostics.System_out_println("Event log too big, cleared\r");
			}
			else{
				Diagnostics.System_out_println("Event log too big, clearing failed\r");
			}
		}
		if(FileHandler.fileSize("eeprom", "eep_aiLog.txt") > (GV.max_log_size + (2* GV.log_hyst))){
			boolean made = WriteFile.WriteFile("eeprom", "eep_aiLog.txt", "", false); // clear!
			RMS.update_record(RMS.eep_ai_logConfirm90, "false", "RMS_LOG_NOTI");
			RMS.update_record(RMS.eep_ai_logConfirm100, "false", "RMS_LOG_NOTI");
			if(made){
				Diagnostics.System_out_println("AI log too big, cleared\r");
			}
			else{
				Diagnostics.System_out_println("AI log too big, clearing failed\r");
			}
		}
	}
	
	/**
	 * Only an exact "false", in any case, turns a flag off. A missing file is created with "true",
	 * and the GV flag keeps its current value. default.ccf is deleted after import_ccf_file() has
	 * already run in startup().
	 */
	public static void message_config(){
		if(FileHandler.file_exist("eeprom", "eep_messon.txt")){
			String mess = ReadFile.readFile("eeprom", "eep_messon.txt");
			if(mess.equalsIgnoreCase("false")){
				Diagnostics.System_out_println("messaging turned off\r");
				GV.allowMessaging = false;
			}
		}
		else{
			WriteFile.WriteFile("eeprom", "eep_messon.txt", "true", false); // save true as default
		}
		
		if(FileHandler.file_exist("eeprom", "eep_mess_data_loss.txt")){
			String mess = ReadFile.readFile("eeprom", "eep_mess_data_loss.txt");
			if(mess.equalsIgnoreCase("false")){
				Diagnostics.System_out_println("data loss message turned off\r");
				GV.messageDataLoss = false;
			}
		}
		else{
			WriteFile.WriteFile("eeprom", "eep_mess_data_loss.txt", "true", false); // save true as default
		}
		
		if(FileHandler.file_exist("doc", "default.ccf")){
			FileHandler.delete_file("doc", "default.ccf");
		}
	}
	
	
	public static void round_up_startup(){
		try{
			//clear sms storage
			GSM.clear_sms_storage();
			
			//cancel task, create new with higher timer0_interrupt
			timer0.cancel();						
			// A fresh Timer is needed because the cancelled one cannot schedule again.
			timer0 = new Timer();
			task = new TimerTask_0();
			timer0.schedule(task, GV.timer0_start_delay, GV.timer0_interrupt);
	
			//set current status
			GSM.check_gsm_connection_status();
			
			//read current digital output state
			String do_stat = RMS.read_record(RMS.eep_saveDO, "RMS_DO");
			
			for(int i=0; i<GV.nr_do; i++){
				// Output i keeps character i of the stored record only when it is "0" or "1" and
				// its preserve flag is "true". Otherwise the output is 0. For example, "10" with
				// flags {"true","false"} gives {1,0}. A record shorter than nr_do throws, and the
				// catch then skips the remaining steps.
				if((do_stat.substring(i, i+1).equals("0") || do_stat.substring(i, i+1).equals("1")) && (GV.ar_do_startup_preserve[i].equalsIgnoreCase("true")) ){	
					GV.ar_doStatus[i] = Integer.parseInt(do_stat.substring(i, i+1));
				}
				else{
					GV.ar_doStatus[i] = 0;
				}
			}
			//set to startup values
			GPIO.set_digital_outputs();		
			
			GPIO.pro2e_check_all_leds();
			
			Thread.sleep(50);
			
			//check for startup UI change
			if(GV.startupUiChange.equalsIgnoreCase("True")){
				// Runs before store_ui_stat() below, because it compares the record stored during
				// the last run with the current inputs.
				check_startup_ui_change();
			}		
			
			//store current inputs in store
			MUX_ADC.store_ui_stat("round_up_startup");
			// Cleared only after the current inputs have been stored.
			GV.starting_up_rounding_up = false;
			
			//print hardware config code
			String module_info = Functions.module_info_string();
			Diagnostics.System_out_println("||STARTUP" + module_info + "\r\n");
			
			//print running
			Diagnostics.System_out_println("Running\r");
			// Integer division drops the fraction, so 45900 ms prints as 45 seconds.
			Diagnostics.System_out_println("v" + GV.firmwareVersion + " started in " + ((System.currentTimeMillis() - startTime)/1000) + " seconds\r");
			
			GV.moduleIsRunning = true;			
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in round_up_startup: " + e.toString() + "\r");
		}
	}
	
	/**
	 * Compares each UI's character in the stored record with GV.ar_uiStat[i]. Only flips between
	 * "0" and "1", or between any two of "2", "3" and "4", count as changes. Stored "1" with
	 * current "0" is a change, while stored "2" with current "1" is not. A "9" anywhere in the
	 * stored record suppresses every channel. The method returns true if any channel changed.
	 */
	public static boolean check_startup_ui_change(){
		boolean changeFound = false;
		boolean anyChangeFound = false;
		try {
			String uiStat = RMS_updater.read_record_ui_val(1, "RMS_UI"); //this is where change during startup is logged in recordstore
			Thread.sleep(50);
			//check status with values during startup
			String uiStat2 = MUX_ADC.fetch_ui_stat();
			Diagnostics.System_out_println("checking ui startup change, eeprom: " + uiStat + " - uiStat: " + uiStat2 + "\r");
			uiStat.length();
			
			for(int i=0; i<GV.nr_ui; i++){
				if(uiStat.substring(i, i+1).equals(GV.ar_uiStat[i]) || uiStat.indexOf("9") >= 0){
					changeFound = false;
				}//stat has changed, but check detail
				else if( !uiStat.substring(i, i+1).equals(GV.ar_uiStat[i])){
					if( (uiStat.substring(i, i+1).equals("1")) && (GV.ar_uiStat[i].equals("0"))){
						changeFound = true;
					} else if( (uiStat.substring(i, i+1).equals("0")) && (GV.ar_uiStat[i].equals("1"))){
						changeFound = true;
					} else if( (uiStat.substring(i, i+1).equals("2")) && ( (GV.ar_uiStat[i].equals("3")) || (GV.ar_uiStat[i].equals("4")) ) ){
						changeFound = true;
					} else if( (uiStat.substring(i, i+1).equals("3")) && ( (GV.ar_uiStat[i].equals("2")) || (GV.ar_uiStat[i].equals("4")) ) ){
						changeFound = true;
					} else if( (uiStat.substring(i, i+1).equals("4")) && ( (GV.ar_uiStat[i].equals("2")) || (GV.ar_uiStat[i].equals("3")) ) ){
						changeFound = true;
					}
				}
				
				if(changeFound == true){
					anyChangeFound = true;
					GV.ar_startupChangeFound[i] = true;
					Diagnostics.System_out_println("change during restart found at UI" + Integer.toString(i+1) + "\r");
					
					//re-create event for the ui that has changed during restart
					if(GV.ar_uiType[i].equals("AI")){
						if(GV.img_ar_aiStatus[i] == 0){//OK to NOK
							MUX_ADC.accept_ui_change(i, GV.img_ar_aiStatus[i], 4);
						}
						if(GV.img_ar_aiStatus[i] == 1){//low to NOK
							MUX_ADC.accept_ui_change(i, GV.img_ar_aiStatus[i], 4);
						}
						if(GV.img_ar_aiStatus[i] == 2){//high to NOK
							MUX_ADC.accept_ui_change(i, GV.img_ar_aiStatus[i], 4);
						}
					}
					if(GV.ar_uiType[i].equals("DI")){
						MUX_ADC.accept_ui_change(i, 4, GV.ar_diStatus[i]);
					}
				}
				// Reset so that each channel is judged on its own.
				changeFound = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return anyChangeFound;
	}
	
	/**
	 * Makes up to three attempts. Each sends diagnostic request 170 and reads register 5. A reply
	 * of 100 marks a PRO2E, presets register 52 to 1 and stops. Every other reply sets GSM-PRO2
	 * with 1 output and 2 UIs, so those values remain after three misses.
	 */
	public static void check_module_type(){
		try{
			for(int attempt = 0; attempt < 3; attempt++){
				//send check request
				Modbus_protocol.send_diagnostic_request(GV.pro2eAddress, 170);
				Thread.sleep(50);
				int pro2e = Modbus_protocol.read_register(GV.pro2eAddress, 5, 1);
				Thread.sleep(50);
				if(pro2e == 100){
					//device is GSM-PRO2e
					GV.deviceName = "GSM-PRO2E";
					GV.appDeviceName = "GSM-PRO2E";
					GV.pro2e = true;
					Diagnostics.System_out_println("GSM-PRO2E found\r\n");
					
					ext_pro2e.set_ui_type_pro2e();
					Thread.sleep(50);
					//allow changes in addresses
					Modbus_protocol.preset_register(GV.pro2eAddress, 52, 1);
					Thread.sleep(50);
					break;
				}
				else{
					GV.deviceName = "GSM-PRO2";
					GV.nr_do = 1;
					GV.nr_ui = 2;
				}
			}
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in check_module_type: " + e.toString() + "\r");
		}
	}
	
}
