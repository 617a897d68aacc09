/*
 * Sets up the board's GPIO pins as InPort/OutPort objects, then drives the status LEDs, the
 * digital outputs and their hour counters, and builds the text reports of IO state. configure_gpio
 * must run first, because the other methods write to the ports it creates, such as statusLeds and
 * digitalOutput_status. set_digital_outputs compares GV.ar_doStatus against the image array
 * GV.img_ar_doStatus and calls do_counter before it updates the image, so do_counter can still see
 * each on/off transition. Changes and counter records are not sent directly; they are queued on GV
 * buffers (modbus, RMS, tcp, settings messages), and each buffer's timer is reset. The pro2e LED
 * methods write Modbus registers offset by 500.
 */
package hardware;

import app.Api;

import com.galsatia.io.InPort;
import com.galsatia.io.OutPort;

import files.FileHandler;
import files.RMS_updater;

import java.util.Vector;

import main.Diagnostics;
import main.Functions;
import main.GV;

import modbus.Modbus_protocol;

import dratevel.TCP_portal;

/**
 * Every member is static, so all callers share one set of ports and LED state for the whole
 * program.
 */
public class GPIO
{
	//ON BOARD GPIO's
	public static Vector ioWDPin = new Vector(1);
	/**
	 * Holds the pin name and initial value handed to the watchdog OutPort; configure_gpio empties
	 * both lists right after the port is built.
	 */
	public static Vector ioWDValue = new Vector(1);
	
	/**
	 * Same pattern as above: four pin names and four start values go into statusLeds, and both
	 * lists are cleared after construction.
	 */
	public static Vector ioStatLedPin = new Vector(4);
	public static Vector ioStatLedValue = new Vector(4);
	
	/**
	 * Pin names and start values for the two-pin muxAddress port; both start at 1.
	 */
	public static Vector ioMuxPin = new Vector(2);
	public static Vector ioMuxValue = new Vector(2);

	/**
	 * Last value set per status LED; runLedVal also records the current phase when set_status_leds
	 * toggles the run LED with value 2.
	 */
	public static int runLedVal = 0;
	public static int comGreenLedVal = 0;
	public static int comRedLedVal = 0;
	public static int busyLedVal = 0;
	
	/**
	 * Bit mask behind statusLeds: 1 is run, 2 is comGreen, 4 is comRed and 8 is busy. It is kept
	 * between 0 and 15 and written to the port on every set_status_leds call.
	 */
	public static int statusLedVal = 0;
	
	/**
	 * These stay null until configure_gpio has built them.
	 */
	public static OutPort statusLeds;
	public static OutPort HdWd;
	public static OutPort muxAddress;

	
	//gps select
	public static Vector gpsSelect = new Vector(1);
	public static InPort gpsSelectPin;
	
	//tamper ios
	public static Vector ioTamper = new Vector(1);
	/**
	 * Input port whose changes go to the TamperListener attached in configure_gpio.
	 */
	public static InPort tamperPin;
	
	//Additional gpio's
	//Outputs
	public static Vector enable_485 = new Vector(1);
	public static Vector enable_485_value = new Vector(1);
	public static OutPort enable_485_send;
	
	public static Vector digitalOutput = new Vector(1);
	public static Vector digitalOutput_value = new Vector(1);
	public static OutPort digitalOutput_status;

	public static Vector powerDisable = new Vector(1);
	public static Vector powerDisable_value = new Vector(1);
	public static OutPort powerDisable_status;
	
	public static Vector gpsPower = new Vector(1);
	public static Vector gpsPower_value = new Vector(1);
	public static OutPort gpsPower_status;
	
	public static Vector uiSelect_1 = new Vector(1);
	public static Vector uiSelect_1_value = new Vector(1);
	public static OutPort uiSelect_1_status;
	
	public static Vector uiSelect_2 = new Vector(1);
	public static Vector uiSelect_2_value = new Vector(1);
	public static OutPort uiSelect_2_status;
	
	/**
	 * Builds only a local vector; every field is static, so an instance carries no state.
	 */
	public GPIO()
	{
		Vector newGpio = new Vector();
	}
	
	/**
	 * Each port is built the same way: add pin names and start values, construct the port, clear
	 * the lists. One try block covers all of them, so an exception is logged and every port after
	 * the failing one stays null.
	 */
	public static void configure_gpio()
	{
		try
		{
			//Onboard status leds and muxAddres
			ioStatLedPin.addElement("GPIO1");
			ioStatLedPin.addElement("GPIO2");
			ioStatLedPin.addElement("GPIO3");
			ioStatLedPin.addElement("GPIO4");
			ioStatLedValue.addElement(Integer.valueOf("0"));
			ioStatLedValue.addElement(Integer.valueOf("0"));
			ioStatLedValue.addElement(Integer.valueOf("0"));
			ioStatLedValue.addElement(Integer.valueOf("0"));
			// The four status LEDs start off, so runLedVal is reset to match.
			GPIO.statusLeds = new OutPort(ioStatLedPin,ioStatLedValue);
			ioStatLedPin.removeAllElements();
			ioStatLedValue.removeAllElements();
			GPIO.runLedVal = 0;
			
			ioMuxPin.addElement("GPIO12");
			ioMuxPin.addElement("GPIO13");
			ioMuxValue.addElement(Integer.valueOf("1"));
			ioMuxValue.addElement(Integer.valueOf("1"));
			GPIO.muxAddress = new OutPort(ioMuxPin,ioMuxValue);
			ioMuxPin.removeAllElements();
			ioMuxValue.removeAllElements();

			//HW WD
			ioWDPin.addElement("GPIO11");
			ioWDValue.addElement(Integer.valueOf("0"));
			HdWd = new OutPort(ioWDPin,ioWDValue);
			ioWDPin.removeAllElements();
			ioWDValue.removeAllElements();
			
			//Tamper switch
			ioTamper.addElement("GPIO6");
			GPIO.tamperPin = new InPort(ioTamper);
			ioTamper.removeAllElements();
			// The listener is attached only after the port exists; the list is already cleared by
			// then.
			tamperPin.addListener(new TamperListener());
			
			//****************************
			//   Additional gpio's
			//****************************
			
			//Enable_485
			enable_485.addElement("GPIO20"); 
			enable_485_value.addElement(Integer.valueOf("0"));
			GPIO.enable_485_send = new OutPort(enable_485,enable_485_value);
			enable_485.removeAllElements();
			enable_485_value.removeAllElements();
			
			//Digital_output
			digitalOutput.addElement("GPIO23"); 
			digitalOutput_value.addElement(Integer.valueOf("0"));
			GPIO.digitalOutput_status = new OutPort(digitalOutput,digitalOutput_value);
			digitalOutput.removeAllElements();
			digitalOutput_value.removeAllElements();
			
			//Power_disable
			powerDisable.addElement("GPIO22");
			powerDisable_value.addElement(Integer.valueOf("0"));
			GPIO.powerDisable_status = new OutPort(powerDisable,powerDisable_value);
			powerDisable.removeAllElements();
			powerDisable_value.removeAllElements();
			
			//Gps Power
			gpsPower.addElement("GPIO21");
			gpsPower_value.addElement(Integer.valueOf("0"));
			GPIO.gpsPower_status = new OutPort(gpsPower,gpsPower_value);
			gpsPower.removeAllElements();
			gpsPower_value.removeAllElements();
			
			//UI Select A
			uiSelect_1.addElement("GPIO14");
			uiSelect_1_value.addElement(Integer.valueOf("0"));
			GPIO.uiSelect_1_status = new OutPort(uiSelect_1,uiSelect_1_value);
			uiSelect_1.removeAllElements();
			uiSelect_1_value.removeAllElements();

			
			//UI Select B
			uiSelect_2.addElement("GPIO15");
			uiSelect_2_value.addElement(Integer.valueOf("0"));
			GPIO.uiSelect_2_status = new OutPort(uiSelect_2,uiSelect_2_value);
			uiSelect_2.removeAllElements();
			uiSelect_2_value.removeAllElements();

			
			//Gps select
			gpsSelect.addElement("GPIO7");
			// The GPS select input is created without a listener, so it is only read on demand.
			GPIO.gpsSelectPin = new InPort(gpsSelect);
			gpsSelect.removeAllElements();
			
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in configure_gpio: "+e.toString()+"\r");
		}
	}
	
	
	public static void set_status_leds(String led, int value)
	{
		try
		{
			// Rebuilds the current LED bits from the port and left-pads them to four characters.
			// For example, value 5 gives "101", which becomes "0101": run=1, comGreen=0, comRed=1,
			// busy=0.
			String binStat = Integer.toBinaryString(GPIO.statusLeds.getValue());
			if(binStat.length() == 3)
			{
				binStat = "0"+binStat;
			}
			if(binStat.length() == 2)
			{
				binStat = "00"+binStat;
			}
			if(binStat.length() == 1)
			{
				binStat = "000"+binStat;
			}
			String run = binStat.substring(3);
			String comGreen = binStat.substring(2,3);
			String comRed = binStat.substring(1,2);
			String busy = binStat.substring(0,1);
			// The shift is set only when the requested value differs from the LED's current bit.
			// Otherwise it stays 0 and statusLedVal does not change. An unknown LED name also
			// leaves the shift at 0.
			int shift = 0;
			if((led.equals("run")) && (value != Integer.parseInt(run)))
			{
				shift = 1;
				// Value 2 never equals a single bit, so it always sets the shift. runLedVal is
				// left alone here because the toggle below decides it.
				if(value != 2)
				{
					GPIO.runLedVal = value;	
				}

			}
			if((led.equals("comGreen")) && (value != Integer.parseInt(comGreen)))
			{
				shift = 2;
				GPIO.comGreenLedVal = value;
			}
			if((led.equals("comRed")) && (value != Integer.parseInt(comRed)))
			{
				shift = 4;
				GPIO.comRedLedVal = value;
			}
			if((led.equals("busy")) && (value != Integer.parseInt(busy)))
			{
				shift = 8;
				GPIO.busyLedVal = value;
			}
			// The LED change is done as arithmetic on statusLedVal, not on the port bits, so the
			// two must stay in step. For example, statusLedVal 5 with ("comGreen",1) becomes 7.
			if(value == 0)
			{
				GPIO.statusLedVal = GPIO.statusLedVal - shift;
			}
			if(value == 1)
			{
				GPIO.statusLedVal = GPIO.statusLedVal + shift;
			}
			// Value 2 toggles: if runLedVal is 0, the bit is added and runLedVal becomes 1, so 4
			// becomes 5; the next call subtracts it again.
			if(value == 2)
			{
				if (GPIO.runLedVal == 0)
				{
					GPIO.statusLedVal = GPIO.statusLedVal + shift;
					GPIO.runLedVal = 1;
				}
				else
				{
					GPIO.statusLedVal = GPIO.statusLedVal - shift;
					GPIO.runLedVal = 0;
				}
			}
			// The clamp keeps the mask within the four available bits, even if an add or subtract
			// would push it outside.
			if(GPIO.statusLedVal < 0)
			{
				GPIO.statusLedVal = 0;
			}
			if(GPIO.statusLedVal > 15)
			{
				GPIO.statusLedVal = 15;
			}
			GPIO.statusLeds.setValue(GPIO.statusLedVal);
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in set_status_leds: "+e.toString()+"\r");
		}
		
	}
	
	/**
	 * Builds a readable report with one line per DO, AI and DI. Lines end in "\r", and "\n" is
	 * added when the request came from USB. Enabled hour counters add "was ON for" text taken from
	 * the stored record.
	 */
	public static String get_rall_IOStatus(String from_port)
	{
		String toRet = "IO status:\r";
		String record_def = "InputStatus=False";
		String onTime = "";
		String start = "";
		String offTime = "";
		String[] splitData = {"",""};
		for(int i=0; i<GV.nr_do; i++)
		{
			toRet += "Do"+(i+1)+"="+GV.ar_doStatus[i]+" ";
			// Counter text is shown only when this output's counter and periodic hour reporting
			// are both "True".
			if(GV.ar_hour_counter_do[i].equalsIgnoreCase("True") && GV.send_hour_counter_periodical.equalsIgnoreCase("True"))
			{
				record_def = RMS_updater.read_record_do_count((i+1), "RMS_DO_COUNT");

				// The record is "start||accumulated", both in milliseconds. Here a separator at
				// position 0 counts as a missing record, and that triggers a reset.
				if(record_def.indexOf("||") > 0)
				{
					splitData = FileHandler.split(record_def, "||");
					if(Functions.isLong(splitData[0]) && Functions.isLong(splitData[1]))
					{
						// While the output is on, the elapsed time is added to the stored total.
						// Example: record "1000||3600000" at now=4600000 gives
						// 3600000+3600000=7200000, which goes to Functions.calc_hour and then has
						// the offset added.
						if(GV.ar_doStatus[i] == 1)
						{
							onTime = Long.toString(System.currentTimeMillis());
							start = splitData[0];
							long onTime_time = Long.parseLong(onTime);
							long start_time = Long.parseLong(start);
							long secs = onTime_time - start_time;
							offTime = Long.toString(secs + Long.parseLong(splitData[1]));
						}
						else
						{
							offTime = splitData[1];
						}
						toRet += " was ON for: "+Double.toString(Functions.calc_hour(Long.parseLong(offTime))+GV.ar_hour_counter_offset_do[i])+" hours";
						if(GV.ar_hour_counter_offset_do[i] > 0L)
						{
							toRet = toRet + " (incl. "+GV.ar_hour_counter_offset_do[i]+"h offset)";
						}
					}
				}
				else
				{
					// A missing or malformed record is replaced by a fresh "now||0" record queued
					// on the RMS buffer.
					GV.RMS_io_buffer.addElement((i+1)+"``"+Long.toString(System.currentTimeMillis())+"||0"+"``RMS_DO_COUNT``");
					GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
				}
			}
			toRet +="\r";
			if(from_port.equalsIgnoreCase("USB"))
			{
				toRet+="\n";
			}
		}
		for(int i=0; i<GV.nr_ui; i++)
		{
			if(GV.ar_uiType[i].equals("AI"))
			{
				// Analog values are recalculated just before they are printed, so the report shows
				// a fresh reading.
				MUX_ADC.calculate_ai(i);
				toRet +="Ai"+(i+1)+"="+GV.ar_aiVal[i]+" "+GV.ar_aiUnit[i]+"\r";
			}
			if(GV.ar_uiType[i].equals("DI"))
			{
				toRet +="Di"+(i+1)+"="+GV.ar_diStatus[i]+" ";
				if(GV.ar_hour_counter_di[i].equalsIgnoreCase("True") && GV.send_hour_counter_periodical.equalsIgnoreCase("True"))
				{
					record_def = RMS_updater.read_record_di_count((i+1), "RMS_DI_COUNT");
					
					if(record_def.indexOf("||") > 0)
					{
						splitData = FileHandler.split(record_def, "||");
						if(Functions.isLong(splitData[0]) && Functions.isLong(splitData[1]))
						{
							if(GV.ar_diStatus[i] == 1)
							{
								onTime = Long.toString(System.currentTimeMillis());
								start = splitData[0];
								long onTime_time = Long.parseLong(onTime);
								long start_time = Long.parseLong(start);
								long secs = onTime_time - start_time;
								offTime = Long.toString(secs + Long.parseLong(splitData[1]));
							}
							else
							{
								offTime = splitData[1];
							}
							toRet +=" was ON for: "+Double.toString(Functions.calc_hour(Long.parseLong(offTime))+GV.ar_hour_counter_offset_di[i])+" hours";
							if(GV.ar_hour_counter_offset_di[i] > 0L)
							{
								toRet = toRet + " (incl. "+GV.ar_hour_counter_offset_di[i]+"h offset)";
							}
						}
					}
					else
					{
						Diagnostics.System_out_println("++++++++++++++ ERSASING DI COUNT get_rall_IOStatus "+i+"\r");
						GV.RMS_io_buffer.addElement((i+1)+"``"+Long.toString(System.currentTimeMillis())+"||0"+"``RMS_DI_COUNT``");
						GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
					}
				}
				// A DI line gets "\r" unless it is the last UI channel. With nr_ui=4, only i=3
				// goes without it, but USB still gets "\n".
				if(i<=(GV.nr_ui-2))
				{
					toRet +="\r";
				}
				if(from_port.equalsIgnoreCase("USB"))
				{
					toRet+="\n";
				}
			}
		}
		// Counter text is appended only when the counter feature is active.
		if(GV.counter_activate)
		{
			toRet += Counter.counter_value_string();
		}
		return toRet;
	}
	
	/**
	 * Builds the compact machine form: IMEI, the "||RALL||" tag, then one line of DO states and
	 * one line of UI values, each followed by "||". For example, two DOs that are on and off give
	 * "1||0||".
	 */
	public static String get_module_io()
	{
		//IMEI
		String toRet = GV.imei+"\r";
		toRet +="||RALL||\r";
		try
		{
			
			for(int i=0; i<GV.nr_do; i++)
			{
				toRet +=GV.ar_doStatus[i]+"||";
			}
			toRet +="\r";
			for(int i=0; i<GV.nr_ui; i++)
			{
				if(GV.ar_uiType[i].equals("AI"))
				{
					MUX_ADC.calculate_ai(i);
					toRet +=GV.ar_aiVal[i]+"||";
				}
				if(GV.ar_uiType[i].equals("DI"))
				{
					toRet +=GV.ar_diStatus[i]+"||";
				}
			}
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in get_module_io: "+e.toString()+"\r");
		}
		return toRet;
	}
	
	/**
	 * Synchronized on the class, like do_counter, so an output change and its counter update are
	 * not interleaved by another caller.
	 */
	public synchronized static void set_digital_outputs()
	{
		try
		{
		boolean sendUpd = false;
		for(int i=0; i<GV.nr_do; i++)
		{
			if(GV.ar_hour_counter_do[i].equalsIgnoreCase("True"))
			{
				// do_counter must run before the image below is overwritten, because it detects
				// the transition by comparing the image with the current state.
				do_counter(i);
			}
			
			if(GV.img_ar_doStatus[i] != GV.ar_doStatus[i])
			{
				sendUpd = true;
				GV.img_ar_doStatus[i] = GV.ar_doStatus[i];
				// Only DO1 is wired to a local pin, and its change also refreshes the DO LEDs.
				// Higher outputs are queued for Modbus as
				// "index||address||channel||value||register||to_pro2e_do||".
				if(i==0)
				{
					digitalOutput_status.setValue(GV.ar_doStatus[i]);
					set_do_led();
				}
				else
				{
					GV.modbus_buffer.addElement(i+"||"+GV.pro2eAddress+"||"+(i+1)+"||"+GV.ar_doStatus[i]+"||"+GV.pro2e_do_reg+"||to_pro2e_do||");
					GV.modbus_buffer_time = GV.modbus_buffer_time_val;
				}
			}
		}
		// The image is already updated at this point, so a change skipped during power-down,
		// start-up, stop or quit is not reported later.
		if(GV.power_down || GV.starting_up || !sendUpd || GV.preparing_stop || GV.preparing_quit)
		{
			//Do not send
			return;
		}
		else
		{
			String currStatus = "";
			for(int doIndex=0; doIndex<GV.nr_do; doIndex++)
			{
				// The states are joined digit by digit, so three outputs set on, off, on give
				// "101" in the RMS record.
				currStatus +=GV.ar_doStatus[doIndex];
			}
			//Update buffer
			GV.RMS_io_buffer.addElement("1``"+currStatus+"``"+"RMS_DO"+"``");
			GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;

			if(GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True"))
			{
				Api.add_message_to_buffer("status", null);
			}
			
			// The portal status is queued only when the portal is enabled and open, mobile data is
			// on and no module reset is pending.
			if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True") && !GV.portal_reset_module)
			{
				String status = TCP_portal.status_to_json().toString();
				String toBuffer = "~~IOSTAT~~"+GV.imei+"~~"+status+"~~";
				GV.tcp_buffer.addElement(toBuffer);
				GV.tcp_buffer_time = GV.tcp_buffer_time_val;
			}
		}
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in set_digital_outputs: "+e.toString()+"\r");
		}
	}
	
	/**
	 * Keeps the persisted "start||accumulated" record in milliseconds up to date for one output.
	 * It acts only on a 0→1 or 1→0 change between the image and the current state; with no change
	 * it does nothing.
	 */
	public synchronized static void do_counter(int index)
	{
		String record_def = "";
		String onTime = "";
		String start = "";
		String offTime = "";
		String[] splitData = {"",""};
		if((GV.img_ar_doStatus[index] == 0) && (GV.ar_doStatus[index] == 1))
		{
			record_def = RMS_updater.read_record_do_count((index+1), "RMS_DO_COUNT");
			// On switch-on, the start time becomes now and the accumulated total is kept as it
			// was.
			if(record_def.indexOf("||") >= 0)
			{
				splitData = FileHandler.split(record_def, "||");
				if(Functions.isLong(splitData[0]) && Functions.isLong(splitData[1]))
				{
					String onTime_update = Long.toString(System.currentTimeMillis()) + "||"+splitData[1];
					long m_secs = Long.parseLong(splitData[1]);
					Diagnostics.System_out_println("TS: "+onTime_update+"\r");
					// Once the total has reached GV.max_hour_counter, the record is not rewritten
					// and an alert is queued instead. The counter then stays frozen until it is
					// cleared.
					if(Functions.calc_hour(m_secs) >= GV.max_hour_counter)
					{
						GV.settings_message_buffer.addElement(GV.moduleName+" "+"Hour counter DO"+(index+1)+" is full, clear (CLRTIMEDOn) to restart counter.\r");
						GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
						
						if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True"))
						{
							String event = "Hour counter DO"+(index+1)+" is full";
							String eventString = TCP_portal.event_to_json(event);
							String toBuffer = "~~INSERTEVENT~~"+GV.imei+"~~"+eventString+"~~alert~~";
							GV.tcp_buffer.addElement(toBuffer);
							GV.tcp_buffer_time = GV.tcp_buffer_time_val;
						}
					}
					else
					{
						//Upate re-file
						GV.RMS_io_buffer.addElement((index+1)+"``"+onTime_update+"``RMS_DO_COUNT``");
						GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
					}
				}
				else
				{
					GV.RMS_io_buffer.addElement((index+1)+"``"+Long.toString(System.currentTimeMillis())+"||0"+"``RMS_DO_COUNT``");
					GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
				}
			}
			else
			{
				// A missing record starts a new one at "now||0".
				GV.RMS_io_buffer.addElement((index+1)+"``"+Long.toString(System.currentTimeMillis())+"||0"+"``RMS_DO_COUNT``");
				GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
			}
		}
		if((GV.img_ar_doStatus[index] == 1) && (GV.ar_doStatus[index] == 0))
		{
			record_def = RMS_updater.read_record_do_count((index+1), "RMS_DO_COUNT");
			if(record_def.indexOf("||") >= 0)
			{
				splitData = FileHandler.split(record_def, "||");
				
				if(Functions.isLong(splitData[0]) && Functions.isLong(splitData[1]))
				{
					onTime = Long.toString(System.currentTimeMillis());
					start = splitData[0];
					long onTime_time = Long.parseLong(onTime);
					long start_time = Long.parseLong(start);
					// On switch-off, the on-period is added to the total. Example: start 1000,
					// total 500, now 3000 gives a total of 2500 and the record "3000||2500".
					long secs = onTime_time - start_time;
					offTime = Long.toString(secs + Long.parseLong(splitData[1]));
					// A start of "0" resets the total to zero instead of adding a span measured
					// from time 0.
					if(splitData[0].equals("0"))
					{
						offTime = "0";
					}
					String onTime_update = Long.toString(System.currentTimeMillis()) + "||"+offTime;
					Diagnostics.System_out_println("TS: "+onTime_update+"\r");
					if(Functions.calc_hour(Long.parseLong(offTime)) >= GV.max_hour_counter)
					{
						GV.settings_message_buffer.addElement(GV.moduleName+" "+"Hour counter DO"+(index+1)+" is full, clear (CLRTIMEDOn) to restart counter.\r");
						GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
						
						if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True"))
						{
							String event = "Hour counter DO"+(index+1)+" is full";
							String eventString = TCP_portal.event_to_json(event);
							String toBuffer = "~~INSERTEVENT~~"+GV.imei+"~~"+eventString+"~~alert~~";
							GV.tcp_buffer.addElement(toBuffer);
							GV.tcp_buffer_time = GV.tcp_buffer_time_val;
						}
					}
					else
					{
						//Upate re-file
						GV.RMS_io_buffer.addElement((index+1)+"``"+onTime_update+"``RMS_DO_COUNT``");
						GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
					}
				}
				else
				{
					GV.RMS_io_buffer.addElement((index+1)+"``"+Long.toString(System.currentTimeMillis())+"||0"+"``RMS_DO_COUNT``");
					GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
				}
			}
			else
			{
				GV.RMS_io_buffer.addElement((index+1)+"``"+Long.toString(System.currentTimeMillis())+"||0"+"``RMS_DO_COUNT``");
				GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
			}
		}
	}
	
	public static void set_ui_led(int index, int value)
	{
		// Used only with a pro2e. Value 2 is sent as 1, and the LED register is index+500, so
		// index 3 writes register 503.
		if(GV.pro2e)
		{
			if(value == 2)
			{
				value = 1;
			}
			GV.modbus_buffer.addElement("100||"+GV.pro2eAddress+"||"+index+"||"+Integer.toString(value)+"||"+Integer.toString(index+500)+"||to_pro2e_led"+"||");
			GV.modbus_buffer_time = GV.modbus_buffer_time_val;
		}
	}
	
	public static void set_ui_leds()
	{
		if(GV.pro2e)
		{
			for(int i=0; i<GV.nr_ui; i++)
			{
				// UI status "1", "2" or "4" lights the LED; any other status turns it off. These
				// writes go out at once rather than through the buffer.
				if(GV.ar_uiStat[i].equals("1") || GV.ar_uiStat[i].equals("2") || GV.ar_uiStat[i].equals("4"))
				{
					write_io_led_register(i,1);
				}
				else
				{
					write_io_led_register(i,0);
				}
			}
		}
	}
	
	public static void set_do_led()
	{
		if(GV.pro2e)
		{
			// DO LEDs start at offset 10, so DO1 uses register 510. A one-shot output, whether
			// current or in the image, gets value 2 instead of its on/off state.
			for(int i=0; i<GV.nr_do; i++)
			{
				if(GV.ar_doOneShot[i] || GV.IMG_ar_doOneShot[i])
				{
					write_io_led_register((i+10),2);
				}
				else
				{
					write_io_led_register((i+10),GV.ar_doStatus[i]);
				}
			}
		}
	}
	
	public static void write_io_led_register(int reg, int value)
	{
		if(GV.pro2e)
		{
			// The 500 offset is added here, and the register is preset immediately rather than
			// queued.
			Modbus_protocol.preset_register(GV.pro2eAddress,reg+500,value);
		}
	}
	
	public static void pro2e_check_all_leds()
	{
		if(GV.pro2e)
		{
			// Register 52 is set to 1 before the DO and UI LEDs are refreshed in turn.
			Modbus_protocol.preset_register(GV.pro2eAddress,52,1);
			set_do_led();
			set_ui_leds();
		}
	}
}
