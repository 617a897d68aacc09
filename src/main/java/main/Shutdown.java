/*
 * Handles the three ways the device stops: power loss (power_down), a modem restart
 * (reset_device), and ending the Java application (stopJavaApp). Before stopping, each path saves
 * the UI status record to RMS, and the DO/DI running-hour counters are saved either directly or
 * through prepare_stop. RMS writes made here are wrapped by raising GV.RMS_Block, sleeping 500 ms
 * and clearing it again. prepare_stop and stopJavaApp finish by calling force_stop_peripherals,
 * which closes streams and AT handles one at a time.
 */
package main;

import com.galsatia.io.ATCommand;

import files.FileHandler;
import files.RMS;
import files.RMS_updater;
import files.WriteFile;

import hardware.Counter;
import hardware.GPIO;
import hardware.GPS_location;
import hardware.MUX_ADC;
import hardware.USB;
import hardware.WatchDog;

import modbus.Modbus_protocol;

import modem.AT_listener;
import modem.SimPin;

import dratevel.HTTP_app;
import dratevel.TCP_portal;

public class Shutdown {
	
	/**
	 * The portal event is sent before the portal is closed further down, so it can still go out.
	 * Shutdown messages are queued in GV.settings_message_buffer rather than sent here.
	 * GV.power_down_handled is set only in the branch where no message is configured.
	 */
	public static void power_down(){
		try{
			if((GV.remotePortal)&&(GV.PortalOpen)&&(GV.shutdownMessage.equalsIgnoreCase("True"))){
				TCP_portal.TCP_send_portal("~~INSERTEVENT~~"+GV.imei+
						"~~"+(TCP_portal.event_to_json(GV.shutdownMessageText))+"~~error~~");
			}
			RMS.update_record(RMS.eep_powerDown, "true", "RMS_PWR_DWN");
			if (GV.logEvents.equalsIgnoreCase("true")){
				WriteFile.WriteFile("eeprom","eep_eventLog.txt", GV.fullTimeStamp+" - "+GV.shutdownMessageText, true);
			}
			GPIO.set_status_leds("comRed", 1);
			
			String uiStat = MUX_ADC.fetch_ui_stat();
			// The flag stays raised for 500 ms after the write and is then cleared.
			GV.RMS_Block = true;
			RMS.update_record(RMS.eep_saveUI, uiStat, "RMS_UI");
			Thread.sleep(500);
			GV.RMS_Block = false;
			save_do_counter();
			save_di_counter();

			// The value set here is copied into GV.settings_message_buffer_time each time a
			// message is queued below.
			GV.settings_message_buffer_time_val = 1;
			if((GV.remotePortal)&&(GV.PortalOpen)){
				TCP_portal.TCP_close_portal("Power Down");
			}
			if(GV.shutdownMessage.equalsIgnoreCase("True")){
				Diagnostics.System_out_println("Prepare power down message\r");
				GV.settings_message_buffer.addElement(GV.moduleName+"\r"+GV.shutdownMessageText);
				GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
				if (GV.isGPS){
					GV.settings_message_buffer.addElement(GV.moduleName+"\r\n"+GPS_location.GPS_get_location());
					GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
				}
			}
			else{
				Diagnostics.System_out_println("No power down message set\r");
				GV.power_down_handled = true;
			}

			// Convert raw supply reading to volts, rounded to two decimals
			double voltage = ((int) (((GV.modulePower * 0.029961) + 0.6 + 0.005d) * 100d))/100d;
			Diagnostics.System_out_println("power down: "+voltage+" V\r");
			WatchDog.kickWatchdog();
		}
		catch (Exception ex){
			Diagnostics.System_out_println("Exception found in power_down: "+ex.toString()+"\r");
		}
	}
	
	/**
	 * The reason is written to the event log only when it contains " - ", because it is appended
	 * straight after the timestamp with no separator. The modem restart is requested last, after
	 * prepare_stop has released the existing AT handles.
	 */
	public static void reset_device(boolean prepareStop, String reset_reason){
		try{
			if(GV.PortalOpen){
				Diagnostics.System_out_println("close TCP connection\r");
				TCP_portal.TCP_close_portal("Reset Device");
			}
			WatchDog.kickWatchdog();
			GV.ModuleResetting = true;
			String resp ="";
			Diagnostics.System_out_println("resetting, "+reset_reason+"\r");
			if (GV.logEvents.equalsIgnoreCase("true")&&(reset_reason.indexOf(" - ")>=0)){
				WriteFile.WriteFile("eeprom","eep_eventLog.txt", GV.fullTimeStamp+reset_reason, true);
			}
			
			// While a ccf replacement is in progress, a fixed value is stored in the UI record
			// instead of the live status, and the flag is cleared first.
			if(GV.replacing_ccf){
				GV.replacing_ccf = false;
				GV.RMS_Block = true;
				RMS.update_record(RMS.eep_saveUI, "99999999", "RMS_UI");
				Thread.sleep(500);
				GV.RMS_Block = false;
			}
			else{
				String uiStat = MUX_ADC.fetch_ui_stat();
				GV.RMS_Block = true;
				RMS.update_record(RMS.eep_saveUI, uiStat, "RMS_UI");
				Thread.sleep(500);
				GV.RMS_Block = false;
			}
			Thread.sleep(100);
			prepare_stop();
			Thread.sleep(100);
			// A fresh ATCommand is created because prepare_stop has already released GV.GlobalAtc.
			// AT+CFUN=1,1 is the standard request for a full modem reset. The reply is only
			// printed.
			ATCommand atc = new ATCommand(false);
			resp = atc.send("AT+CFUN=1,1\r");
			atc.release();
			Diagnostics.System_out_println("ATC= "+resp+"\r");
		}
		catch (Exception ex){
			Diagnostics.System_out_println("Exception found in reset_device: "+ex.toString()+"\r");
		}
	}
	
	

	public static void stopJavaApp() {
		try{
			if(GV.PortalOpen){
				TCP_portal.TCP_close_portal("Stop Java App");
			}
			WatchDog.kickWatchdog();

			String uiStat = MUX_ADC.fetch_ui_stat();			
			GV.RMS_Block = true;
			RMS.update_record(RMS.eep_saveUI, uiStat, "RMS_UI");
			Thread.sleep(500);
			GV.RMS_Block = false;
			save_do_counter();
			save_di_counter();
			if(GV.pro2e){
				// Writes zero to the fourteen registers 500 to 513 of the pro2e unit.
				for(int i=0; i<14; i++){
					Modbus_protocol.preset_register(GV.pro2eAddress, 500+i, 0);
				}
			}
			// Peripheral failures are swallowed so that notifyDestroyed still runs.
			try{force_stop_peripherals();}catch(Exception ex){;}
			System.gc();
            IMlet.getInstance().notifyDestroyed(); 
		}
		catch (Exception ex){
			Diagnostics.System_out_println("Exception found in stopJavaApp: "+ex.toString()+"\r");
		}
	}
	
	/**
	 * Returns true once all steps complete. Any Exception or other Throwable makes it return
	 * false, and only Exceptions are logged.
	 */
	public static boolean  prepare_stop(){
		WatchDog.kickWatchdog();
		try{
			if(GV.PortalOpen){
				TCP_portal.TCP_close_portal("Prepare Stop");
			}
			GV.RMS_Block = true;
			Counter.add_counter_value_to_day(false);
			GV.RMS_Block = false;
			save_do_counter();
			save_di_counter();

			String uiStat = MUX_ADC.fetch_ui_stat();			
			GV.RMS_Block = true;
			RMS.update_record(RMS.eep_saveUI, uiStat, "RMS_UI");
			Thread.sleep(500);
			GV.RMS_Block = false;
			if(GV.pro2e){
				for(int i=0; i<14; i++){
					Modbus_protocol.preset_register(GV.pro2eAddress, 500+i, 0);
				}
			}
			try{force_stop_peripherals();}catch(Exception ex){;}
			System.gc();
			return true;
		}
		catch (Exception ex){
			Diagnostics.System_out_println("Exception found in prepare stop: "+ex.toString()+"\r");
		}
		catch (Throwable t){
		}
		return false;
	}
	
	/**
	 * Every close and release has its own try block, so one failure does not skip the rest.
	 */
	public static void force_stop_peripherals(){
		WatchDog.kickWatchdog();
		if(!GV.starting_up){
			Diagnostics.System_out_println("force stop peripherals\r");
		}
		try{
			Thread.sleep(500);
		}
		catch(InterruptedException e){}

		if(GV.counter_activate){
			try{
				Counter.pulseCounter.stop();
			}
			catch(Exception ex){}
		}
		
		// Clearing these flags lets worker loops end. The MUX/ADC loop and the serial port flag
		// are left as they are during a power down.
		GV.modbus_keep_running = false;
		if(!GV.power_down){		
			GV.MUX_ADC_keep_running = false;
			GV.serialPortOpen = false;
		}
		GV.T0_running = false;
		
		try{
			// A 200 ms pause between clearing the run flags and closing the streams those loops
			// use.
			Thread.sleep(200);
		}
		catch(InterruptedException e){}
		try{if(!GV.starting_up)Startup.timer0.cancel();}catch(Exception ex){}
		try{HTTP_app.http_os.flush();}catch(Exception ex){}
		try{HTTP_app.http_is.close();}catch(Exception ex){}
		try{HTTP_app.http_os.close();}catch(Exception ex){}
		try{HTTP_app.http_conn.close();}catch(Exception ex){}
		try{SimPin.SimAtc.release();}catch(Exception ex){}
		// The listener is removed before the handle is released.
		try{AT_listener.atc.removeListener(null);}catch(Exception ex){}
		try{AT_listener.atc.release();}catch(Exception ex){}
		if(!GV.starting_up){
			Diagnostics.System_out_println("stop USB\r");
		}
		try{USB.outStream.flush();}catch(Exception ex){}
		try{USB.inStream.close();}catch(Exception ex){}
		try{USB.outStream.close();}catch(Exception ex){}
		try{USB.cc.close();}catch(Exception ex){}
		if(!GV.starting_up){
			Diagnostics.System_out_println("USB stopped\r");
		}
		try{Modbus_protocol.modbus_outStream.flush();}catch(Exception ex){}
		try{Modbus_protocol.modbus_inStream.close();}catch(Exception ex){}
		try{Modbus_protocol.modbus_outStream.close();}catch(Exception ex){}
		try{Modbus_protocol.modbus_cc.close();}catch(Exception ex){}
		try{GV.GlobalAtc.release();}catch(Exception ex){}
		Diagnostics.System_out_println("peripherals stopped");
	}

	/**
	 * Each record holds "startMillis||accumulatedMillis". The elapsed time since startMillis is
	 * added to the total, and startMillis is reset to now. For example, "1000||5000" read at time
	 * 4000 becomes "4000||8000".
	 */
	public static void save_do_counter() {
		// Store DO counter values in RMS
		for (int cnt = 0; cnt < GV.nr_do; cnt++){
			// Only outputs with hour counting enabled that are currently on (status 1) accumulate.
			// Record ids are 1-based.
			if ((GV.ar_hour_counter_do[cnt].equalsIgnoreCase("True"))&&(GV.ar_doStatus[cnt]==1)) {
				String record = RMS_updater.read_record_do_count((cnt+1), "RMS_DO_COUNT");
				String[] parts = FileHandler.split(record,"||");
				long counter_value = System.currentTimeMillis() - Long.parseLong(parts[0]); 
				counter_value = counter_value  + Long.parseLong(parts[1]);
				String temp_string = "";
				temp_string = Long.toString(System.currentTimeMillis());
				temp_string = temp_string+"||"+counter_value;
				// The same new value is both queued in RMS_io_buffer, with `` separators, and
				// written directly below.
				GV.RMS_io_buffer.addElement((cnt+1)+"``"+temp_string+"``"+"RMS_DO_COUNT"+"``");
				GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
				RMS_updater.serial_update_record((cnt+1), temp_string, "RMS_DO_COUNT");
			}
		}
	}

	/**
	 * Works the same way as save_do_counter, but loops over GV.nr_ui entries using the DI flag and
	 * status arrays and the RMS_DI_COUNT records.
	 */
	public static void save_di_counter() {
		// Store DI counter values in RMS
		for (int cnt = 0; cnt < GV.nr_ui; cnt++){
			if ((GV.ar_hour_counter_di[cnt].equalsIgnoreCase("True"))&&(GV.ar_diStatus[cnt]==1)) {
				String record = RMS_updater.read_record_di_count((cnt+1), "RMS_DI_COUNT");
				String[] parts = FileHandler.split(record,"||");
				long counter_value = System.currentTimeMillis() - Long.parseLong(parts[0]); 
				counter_value = counter_value  + Long.parseLong(parts[1]);
				String temp_string = "";
				temp_string = Long.toString(System.currentTimeMillis());
				temp_string = temp_string+"||"+counter_value;
				GV.RMS_io_buffer.addElement((cnt+1)+"``"+temp_string+"``"+"RMS_DI_COUNT"+"``");
				GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
				
				RMS_updater.serial_update_record((cnt+1), temp_string, "RMS_DI_COUNT");
			}
		}
	}

}
