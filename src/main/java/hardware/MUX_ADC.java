package hardware;

import app.Api;

import com.galsatia.io.ATCommand;

import files.FileHandler;
import files.RMS;
import files.RMS_updater;

import main.Diagnostics;
import main.Functions;
import main.GV;

import dratevel.TCP_portal;

/**
 * Polls the supply and the universal inputs about every 100 ms until MUX_ADC_keep_running is
 * cleared. Inputs 0 and 1 are read through the mux and ADC; the others are taken from
 * ext_pro2e_ui_status.
 */
public class MUX_ADC implements Runnable {
	//ADC full scale 1000 mV = 1000 per mille: UI 0-10 V, supply (modulePower = mV) 1000*0.029961+0.6 = 30.56 V
	private static final int di_on = 800;			//DI on above 8 V, off below 2 V (0-10 V defaults of ai_upper/ai_lower)
	/**
	 * Between di_off and di_on a DI keeps its previous state, which gives it hysteresis.
	 */
	private static final int di_off = 200;
	/**
	 * 214*0.029961+0.6 = 7.01 V
	 */
	private static final int power_down_level = 214;	//7.0 V supply

	public void run() {
		GV.MUX_ADC_running = true;
		ATCommand atc = null;
		try {
			atc = new ATCommand(false);
			while(GV.MUX_ADC_keep_running){
				try {
					// Mux channel 2 is the supply. On a failed read (-1) the last modulePower is
					// kept.
					int mV = read_adc(atc, 2);
					if(mV >= 0){
						GV.modulePower = mV;
					}
					// Set only once, and only while running. After that the input loop below reads
					// nothing more.
					if(GV.modulePower < power_down_level && GV.moduleIsRunning && !GV.power_down){
						Diagnostics.System_out_println("supply low: " + GV.modulePower + " mV\r");
						GV.power_down = true;
					}
					for(int i = 0; i < GV.nr_ui && !GV.power_down; i++){
						// For inputs from 2 on, -1 while pro2e is not ready, so those inputs keep
						// their last value.
						mV = (i < 2) ? read_adc(atc, i) : (GV.pro2eReady ? GV.ext_pro2e_ui_status[i-2] : -1);
						if(mV >= 0){
							GV.ar_uiVal[i] = mV;
							check_ui(i);
						}
					}
					Thread.sleep(100);
				}
				catch(Exception e){
					Diagnostics.System_out_println("Exception found in MUX_ADC run: " + e.toString() + "\r");
					// Keeps a lasting fault from spinning. An interrupt during this sleep reaches
					// the outer catch and ends the thread.
					Thread.sleep(1000);
				}
			}
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in MUX_ADC: " + e.toString() + "\r");
		}
		finally {
			// atc is still null when the constructor threw; the empty catch covers that too.
			try{atc.release();}catch(Exception e){}
			GV.MUX_ADC_running = false;
		}
	}

	//millivolts of mux channel ch: the last number of the ^SRADC line, -1 when there is none
	private static int read_adc(ATCommand atc, int ch) {
		try {
			GPIO.muxAddress.setValue(ch);
			// Lets the mux settle before the conversion.
			Thread.sleep(5);
			String resp = atc.send("AT^SRADC=0\r");
			int pos = resp.indexOf("^SRADC:");
			if(pos < 0){
				return -1;
			}
			String line = resp.substring(pos);
			if(line.indexOf("\r") >= 0){
				line = line.substring(0, line.indexOf("\r"));
			}
			line = line.trim();
			// Takes the number after the last comma or space, e.g. "^SRADC: 0,1,523" gives 523.
			// Any other text throws and returns -1.
			return Integer.parseInt(line.substring(Math.max(line.lastIndexOf(','), line.lastIndexOf(' ')) + 1));
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in read_adc: " + e.toString() + "\r");
			return -1;
		}
	}

	//state from ar_uiVal, accepted after the configured delay (as ext_10di/ext_8ai do for extension inputs)
	private static void check_ui(int i) {
		boolean ai = GV.ar_uiType[i].equals("AI");
		double val = GV.ar_uiVal[i];
		int cur, acc, delay;
		if(ai){
			double mc = GV.ar_aiMinChangeVal[i];
			// Each border has a band of ±mc. With upper 800 and mc 20, readings of 820 and above
			// are high, 780 and below are ok (if above lower+mc), and 781..819 keep the old
			// status.
			if(val >= GV.ar_aiUpperBorderVal[i] + mc){
				GV.ar_aiStatus[i] = 2;
			}
			else if(val <= GV.ar_aiLowerBorderVal[i] - mc){
				GV.ar_aiStatus[i] = 1;
			}
			else if(val <= GV.ar_aiUpperBorderVal[i] - mc && val >= GV.ar_aiLowerBorderVal[i] + mc){
				GV.ar_aiStatus[i] = 0;
			}
			cur = GV.ar_aiStatus[i];
			acc = GV.img_ar_aiStatus[i];
			// A non-numeric delay throws into run's inner catch, which skips the remaining inputs
			// for that cycle.
			delay = Integer.parseInt(GV.ar_aiMessageDelay[i].trim());
		}
		else {
			GV.img_ar_diStatus[i] = (val > di_on) ? 1 : ((val < di_off) ? 0 : GV.img_ar_diStatus[i]);
			cur = GV.img_ar_diStatus[i];
			acc = GV.ar_diStatus[i];
			// The rising delay applies when the new state is 1, the falling delay when it is 0.
			delay = Integer.parseInt(((cur == 1) ? GV.ar_diMessageDelayRising[i] : GV.ar_diMessageDelayFalling[i]).trim());
		}

		// Before running, or with stat "9", the state is taken at once with no event.
		if(!GV.moduleIsRunning || GV.ar_uiStat[i].equals("9")){
			GV.ar_uiDelay[i] = false;
			set_ui_stat(i, ai, cur);
		}
		else if(cur == acc){
			if(GV.ar_uiDelay[i]){
				GV.ar_uiDelay[i] = false;
				Diagnostics.System_out_println("UI" + (i+1) + " change not accepted within delay\r");
			}
		}
		else {
			long now = System.currentTimeMillis();
			// Timestamp and delay are fixed at the first differing reading.
			if(!GV.ar_uiDelay[i]){
				GV.ar_uiDelay[i] = true;
				GV.ar_uiDelayTimestamp[i] = now;
				GV.ar_uiDelayTime[i] = delay;
				if(delay > 0){
					Diagnostics.System_out_println("UI" + (i+1) + " delay at " + delay + " seconds\r");
				}
			}
			// A delay of 0 accepts on the first differing reading.
			if(now - GV.ar_uiDelayTimestamp[i] >= GV.ar_uiDelayTime[i] * 1000){
				GV.ar_uiDelay[i] = false;
				set_ui_stat(i, ai, cur);
				Diagnostics.System_out_println("UI" + (i+1) + " change accepted\r");
				accept_ui_change(i, acc, cur);
			}
		}
	}

	//accepted state: ar_uiStat "0"/"1" DI, "2"/"3"/"4" AI low/ok/high
	private static void set_ui_stat(int i, boolean ai, int stat) {
		if(ai){
			GV.img_ar_aiStatus[i] = stat;
			// 0 ok → "3", 1 low → "2", 2 high → "4". stat must be 0..2.
			GV.ar_uiStat[i] = "324".substring(stat, stat+1);
		}
		else {
			GV.ar_diStatus[i] = stat;
			GV.ar_uiStat[i] = Integer.toString(stat);
		}
	}

	public static void calculate_ai(int i) {
		GV.ar_aiVal[i] = (GV.ar_aiMaxVal[i] - GV.ar_aiMinVal[i]) * (GV.ar_uiVal[i]/1000.0) + GV.ar_aiMinVal[i];
		// min 0, max 10, uiVal 523: 5.23+0.05 = 5.28, so 52 and then 5.2. The int cast truncates,
		// so this rounds only non-negative values.
		GV.ar_aiVal[i] = (int)((GV.ar_aiVal[i] + 0.05) * 10) / 10.0;	//round
	}

	public static String fetch_ui_stat() {
		String uiStat = "";
		for(int i = 0; i < GV.nr_ui; i++){
			uiStat += GV.ar_uiStat[i];
		}
		return uiStat;
	}

	public static void store_ui_stat(String caller) {
		String uiStat = fetch_ui_stat();
		Diagnostics.System_out_println("store ui status (" + caller + "): " + uiStat + "\r");
		RMS.update_record(RMS.eep_saveUI, uiStat, "RMS_UI");
	}

	//event for a change of input ui: DI 0/1, AI 0 = ok, 1 = low, 2 = high; 4 = unknown side (startup replay)
	public static synchronized void accept_ui_change(int ui, int oldStat, int newStat) {
		// No events while starting up; the state is still set by the caller.
		if(GV.starting_up){
			return;
		}
		try {
			int stat = (newStat == 4) ? oldStat : newStat;
			boolean ai = GV.ar_uiType[ui].equals("AI");
			String text = "";
			String only = "";
			String event = "";
			if(ai){
				calculate_ai(ui);
				if(stat == 0 && GV.ar_aiNormalMessage[ui].equalsIgnoreCase("True")){
					text = GV.ar_aiNormalMessageText[ui];
				}
				if(stat == 1 && GV.ar_aiLowerMessage[ui].equalsIgnoreCase("True")){
					text = GV.ar_aiLowerMessageText[ui];
				}
				if(stat == 2 && GV.ar_aiUpperMessage[ui].equalsIgnoreCase("True")){
					text = GV.ar_aiUpperMessageText[ui];
				}
				only = GV.ar_aiOnlyMessage[ui];
				event = GV.ar_aiName[ui] + ((text.length() > 0) ? " " + text : "") + " = " + GV.ar_aiVal[ui] + " " + GV.ar_aiUnit[ui];
			}
			else {
				if(stat == 1 && GV.ar_diMessageRising[ui].equalsIgnoreCase("True")){
					text = GV.ar_diMessageTextRising[ui];
					only = GV.ar_diOnlyMessageRising[ui];
				}
				if(stat == 0 && GV.ar_diMessageFalling[ui].equalsIgnoreCase("True")){
					text = GV.ar_diMessageTextFalling[ui];
					only = GV.ar_diOnlyMessageFalling[ui];
				}
				event = GV.ar_diName[ui] + ((text.length() > 0) ? " " + text : " = " + stat);
			}
			Diagnostics.System_out_println("UI" + (ui+1) + ": " + event + "\r");

			if(text.length() > 0){
				// The entry starts with the input index. With "only", the text alone is sent;
				// otherwise name, event and timestamp.
				GV.UI_buffer.addElement(ui + (only.equalsIgnoreCase("True") ? text : GV.moduleName + "\r\n" + event + "\r\n" + GV.fullTimeStamp + "\r\r"));
				// Restarts the countdown after which TimerTask_0 hands the buffer on.
				GV.UI_buffer_time = GV.UI_buffer_time_val;
			}
			if(GV.logEvents.equalsIgnoreCase("true")){
				GV.log_buffer.addElement("event_log|| - " + event + "||");
				GV.log_buffer_time = GV.log_buffer_time_val;
			}
			if(GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True")){
				Api.add_message_to_buffer("event", event);
				Api.add_message_to_buffer("status", null);
			}
			if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")){
				GV.tcp_buffer.addElement("~~INSERTEVENT~~" + GV.imei + "~~" + TCP_portal.event_to_json(event) + "~~alert~~");
				GV.tcp_buffer.addElement("~~IOSTAT~~" + GV.imei + "~~" + TCP_portal.status_to_json().toString() + "~~");
				GV.tcp_buffer_time = GV.tcp_buffer_time_val;
			}
			GPIO.set_ui_led(ui, stat);

			if(!ai){
				for(int d = 0; d < GV.nr_do; d++){
					// Outputs linked to this DI by its 1-based number follow it.
					if(GV.ar_doLinkDi[d].trim().equals(Integer.toString(ui+1))){
						GV.ar_doStatus[d] = stat;
						GPIO.set_digital_outputs();
					}
				}
				if(GV.ar_hour_counter_di[ui].equalsIgnoreCase("True")){
					di_counter(ui, stat);
				}
			}
			// Persisted after every accepted change.
			store_ui_stat("accept_ui_change");
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in accept_ui_change: " + e.toString() + "\r");
		}
	}

	//RMS_DI_COUNT record ui+1: "<on since ms>||<ms on before>", as GPIO.do_counter keeps RMS_DO_COUNT
	private static void di_counter(int ui, int stat) {
		String[] parts = FileHandler.split(RMS_updater.read_record_di_count(ui+1, "RMS_DI_COUNT"), "||");
		long msOn = 0;
		if(parts.length > 1 && Functions.isLong(parts[0]) && Functions.isLong(parts[1])){
			msOn = Long.parseLong(parts[1]);
			// On a falling edge the time since the on-stamp is added; "0" means no on-stamp.
			if(stat == 0 && !parts[0].equals("0")){
				msOn += System.currentTimeMillis() - Long.parseLong(parts[0]);
			}
		}
		// Once full, no record is written until the counter is cleared.
		if(Functions.calc_hour(msOn) >= GV.max_hour_counter){
			GV.settings_message_buffer.addElement(GV.moduleName + " " + "Hour counter DI" + (ui+1) + " is full, clear (CLRTIMEDIn) to restart counter.\r");
			GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
			return;
		}
		// Written later by the RMS_updater thread, not here.
		GV.RMS_io_buffer.addElement((ui+1) + "``" + System.currentTimeMillis() + "||" + msOn + "``RMS_DI_COUNT``");
		GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
	}
}
