/*
 * Builds JSON snapshots of the module from the global GV fields and queues each one as a
 * URL-encoded request string in GV.http_buffer. add_message_to_buffer picks a builder by message
 * type: full_module_to_json, event_to_json, or status_to_json, which serves both "status" and
 * "test". full_module_to_json also embeds status_to_json. Most list values are flat strings with
 * "||" after every element, including the last. Each builder catches any exception, logs it
 * through Diagnostics and returns whatever JSON it had filled so far.
 */
package app;

import files.RMS;

import hardware.MUX_ADC;

import main.Diagnostics;
import main.GV;

import modbus.Extensions;
import modbus.ext_8ai;

import org.json.me.JSONObject;

public class Api {


	/**
	 * This is the API class for the app
	 * creates json strings and add to the global queue
	 * 
	 */
	public Api(){
	}
	
	
	
	/**
	 * Static synchronization keeps concurrent callers from interleaving the buffer append and the
	 * timer reload. If message_type matches none of the four types, data and ac stay empty and a
	 * request is still queued.
	 */
	public synchronized static void add_message_to_buffer(String message_type,String text) {
		// message type selects the json content and the action code
		String data="";
		String pnr="";
		String ac = "";
		

		try {
			// This is the package's own URLEncoder. It turns spaces into '+', keeps letters,
			// digits and -_.* as they are, and writes every other character as %xx per byte.
			pnr= URLEncoder.encode(GV.moduleOwnNr, "UTF-8"); 

			if (message_type.equals("full")){
				data=full_module_to_json();
				data=URLEncoder.encode(data, "UTF-8");
				ac = "21";
			}

			if (message_type.equals("event")){
				data=event_to_json(text);
				data=URLEncoder.encode(data, "UTF-8");
				ac = "22";
			}

			if (message_type.equals("status")){
				data=status_to_json().toString();
				data=URLEncoder.encode(data, "UTF-8");
				ac = "23";
			}

			if (message_type.equals("test")){
				data=status_to_json().toString();
				data=URLEncoder.encode(data, "UTF-8");
				ac = "24";
			}

			// For a full message the queued string is app_url?data=<encoded
			// json>&id=<imei>&pnr=<encoded number>&action=21.
			GV.http_buffer.addElement(GV.app_url + "?data=" +data + "&id=" + GV.imei + "&pnr=" + pnr + "&action=" + ac);
			// The buffer timer is reloaded from http_buffer_time_val each time a request is
			// queued.
			GV.http_buffer_time = GV.http_buffer_time_val;

		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in app API add_message_to_buffer: " +e.toString() + "\r");
		}

	}


	/**
	 * Assembles the module_id, module_params, module_status, module_extensions and module_changes
	 * objects and joins them under one top-level object keyed by the IMEI.
	 */
	public static String full_module_to_json() {

		JSONObject oJson_full =  new JSONObject();
		JSONObject  JSONArray_id = new JSONObject();
		JSONObject intArray_changes = new JSONObject();
		JSONObject intArray_extension = new JSONObject();
		JSONObject intArray_extension_params = new JSONObject();
		JSONObject intArray_extension_id = new JSONObject();
		JSONObject JSONArray_params = new JSONObject();
		JSONObject JSONArray_status = new JSONObject();


		String s = "";
		String u = "";  // double delimited list of extension types / changes
		String up= ""; // double delimited list of parameter values

		try {

			JSONArray_id.put("module_name",GV.moduleName);
			JSONArray_id.put("imei",GV.imei);
			JSONArray_id.put("phone_nr",GV.moduleOwnNr);
			JSONArray_id.put("nr_extensions",Integer.toString(GV.nr_extensions));
			if (GV.nr_extensions>0){
				for ( int i = 0; i < GV.nr_extensions; i++) {
					// For two extensions this gives, for example, "GSM-PRO-4DO||GSM-PRO-8AI||".
					// The key is added only when at least one extension exists.
					u += GV.extensionType[i] + "||";
				}
				JSONArray_id.put("extension_types",u);
				u="";
			}

			JSONArray_id.put("fw",GV.firmwareVersion);
			
			s = GV.moduleLocation_LAT + "," + GV.moduleLocation_LON;
			JSONArray_id.put("location",s);

			// All three activity and registration timestamps take the same current fullTimeStamp.
			JSONArray_id.put("last_activity_module", GV.fullTimeStamp);
			JSONArray_id.put("last_activity_app", GV.fullTimeStamp);
			JSONArray_id.put("reg_date",GV.fullTimeStamp);
			JSONArray_id.put("module_type", GV.appDeviceName);
			JSONArray_id.put("counter_activated",GV.counter_activate);


			// --------- params ------------

			for ( int i = 0; i < GV.nr_ui; i++) {
				// ui_name lists only AI and DI channels. Any other type is skipped, so this list
				// can be shorter than ui_type, which has all nr_ui entries.
				if(GV.ar_uiType[i].equals("AI")){
					up +=  GV.ar_aiName[i] + "||";
				}
				if(GV.ar_uiType[i].equals("DI")){
					up +=  GV.ar_diName[i] + "||";
				}	
			}

			JSONArray_params.put("ui_name",up);
			up = "";

			for ( int i = 0; i < GV.nr_do; i++) {
				up +=  GV.ar_doName[i] + "||";

			}
			JSONArray_params.put("do_name",up);
			up = "";

			for ( int i = 0; i < GV.nr_ui; i++) {
				up +=  GV.ar_uiType[i] + "||";

			}
			JSONArray_params.put("ui_type",up);
			up = "";

			// The min, max, hi, lo and unit lists run over every universal input, whatever its
			// type.
			for ( int i = 0; i < GV.nr_ui; i++) {
				up +=  GV.ar_aiMax[i] + "||";

			}
			JSONArray_params.put("ai_max",up);
			up = "";


			for ( int i = 0; i < GV.nr_ui; i++) {
				up +=  GV.ar_aiMin[i] + "||";

			}
			JSONArray_params.put("ai_min",up);
			up = "";

			for ( int i = 0; i < GV.nr_ui; i++) {
				up +=  GV.ar_aiUpper[i] + "||";
			}
			JSONArray_params.put("ai_hi",up);
			up = "";
			for ( int i = 0; i < GV.nr_ui; i++) {
				up +=  GV.ar_aiLower[i] + "||";
			}
			JSONArray_params.put("ai_lo",up);
			up = "";
			for ( int i = 0; i < GV.nr_ui; i++) {
				up +=  GV.ar_aiUnit[i] + "||";
			}
			JSONArray_params.put("ai_unit",up);

			up = "";

			if(GV.counter_activate){
				String time_value = GV.fullTimeStamp;
				JSONArray_params.put("counter_name", GV.counter_name);
				JSONArray_params.put("counter_unit", GV.counter_unit);
				JSONArray_params.put("counter_ppu", Double.toString(GV.counter_ppu));
				JSONArray_params.put("counter_threshold", Integer.toString(GV.counter_threshold));
				JSONArray_params.put("counter_timestamp", time_value);
				JSONArray_params.put("counter_start_timestamp", GV.counter_date);
			}


			// ------- status ----------
			JSONArray_status = status_to_json();

			// --------- plc extensions

			if(GV.nr_extensions>0){

				for(int i = 0;i<GV.nr_extensions;i++){
				// A negative pos makes each channel below fall back to a default name, and the AI
				// range lists are skipped.
				int pos= Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[i], GV.extensionType[i]);
					
					JSONObject JSONArray_object = new JSONObject();

					String t_ext_nr = Integer.toString(i);
					JSONArray_object.put("extension_id", t_ext_nr);
					JSONArray_object.put("extension_type", GV.extensionType[i]);
					if(GV.extensionModuleName[i]!=null)JSONArray_object.put("extension_name", GV.extensionModuleName[i]);
					else JSONArray_object.put("extension_name", "extension");

					// composing io names
		
					if(GV.extensionType[i].equals("GSM-PRO-4DO")){
						for	(int x=0; x < 4; x++){
							if(pos >= 0 && GV.ext_4do_io_name[x][pos]!=null ) up += GV.ext_4do_io_name[x][pos] + "||";
							else up += "DO" + "||";
						}
					}
					
					if(GV.extensionType[i].equals("GSM-PRO-10DI")){
						for	(int x=0; x < 10; x++){
							// A 10DI name must be non-empty to be used. Defaults are numbered,
							// such as "DI1||DI2||…DI10||".
							if(pos >= 0 && GV.ext_10di_io_name[x][pos].length()>0 ) up += GV.ext_10di_io_name[x][pos] + "||";
							else up += "DI"+ (x+1) + "||";
						}
					}
					
					if(GV.extensionType[i].equals("GSM-PRO-8AI")){
						for	(int x=0; x < 8; x++){
							if(pos >= 0 && GV.ext_8ai_io_name[x][pos]!=null ) up += GV.ext_8ai_io_name[x][pos] + "||";
							else up += "AI" + "||";
						}
					}
				
					if(GV.extensionType[i].equals("GSM-PRO-4AO")){
						for	(int x=0; x < 4; x++){
							if(pos >= 0 && GV.ext_4ao_io_name[x][pos]!=null ) up += GV.ext_4ao_io_name[x][pos] + "||";
							else up += "AO" + "||";
						}
					}
					
					JSONArray_object.put("extension_io_names",up);
					up="";
					
					JSONArray_object.put("extension_address",Integer.toString(GV.extensionAddress[i]));

					// The object is stored here by reference, so the min/max keys put on it
					// further down still appear in the output.
					intArray_extension.put(t_ext_nr, JSONArray_object);
										
										// ---------- add min/max params for AI -------------------------
										
										if(pos >= 0 && GV.extensionType[i].equals("GSM-PRO-8AI")){
											String temp1 = "";
											String temp2 = "";
											String temp3 = "";
											String temp4 = "";
											String temp5 = "";
											
											for(int y = 0;y<8;y++){
												
												temp1 +=  GV.ext_8ai_io_min[y][pos] + "||";
												temp2 +=  GV.ext_8ai_io_max[y][pos] + "||";
												temp3 +=  GV.ext_8ai_io_upperlimit[y][pos] + "||";
												temp4 +=  GV.ext_8ai_io_lowerlimit[y][pos] + "||";
												temp5 +=  GV.ext_8ai_io_unit[y][pos] + "||";
												
											}
											
											JSONArray_object.put("extension_io_min",temp1);
											JSONArray_object.put("extension_io_max",temp2);
											JSONArray_object.put("extension_io_hi",temp3);
											JSONArray_object.put("extension_io_lo",temp4);
											JSONArray_object.put("extension_io_unit",temp5);
										}
										
										// ---------- add min/max params for AO -------------------------
										
										if(GV.extensionType[i].equals("GSM-PRO-4AO")){
											// A 4AO extension always reports a fixed range of 0 to
											// 10 in V on all four channels, with no hi or lo
											// lists.
											String temp1 = "0||0||0||0||";
											String temp2 = "10||10||10||10||";
											String temp3 = "V||V||V||V||";
											
											
											JSONArray_object.put("extension_io_min",temp1);
											JSONArray_object.put("extension_io_max",temp2);
											JSONArray_object.put("extension_io_unit",temp3);
										}
										

				}
				
			}
			//					todo: handle extension status changes 		

			if(GV.nr_extensions>0){
				for(int i = 0;i<GV.nr_extensions;i++){
					// Every extension is reported as unchanged, for example "0||0||" for two
					// extensions.
					u += "0"  + "||";
				}
				intArray_changes.put("extension_status_changed",u);
			}
			u = "";

			intArray_changes.put("event_status_changed","0");
			intArray_changes.put("module_status_changed","0");
			oJson_full.put("_id",GV.imei);
			oJson_full.put("module_id",JSONArray_id);
			oJson_full.put("module_params",JSONArray_params);
			oJson_full.put("module_status",JSONArray_status);
			oJson_full.put("module_extensions",intArray_extension);
			oJson_full.put("module_changes",intArray_changes);


			return oJson_full.toString();

		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in HTTP_app full_module_to_json: " +e.toString() + "\r");
		}

		// Reached only after an exception, returning the top-level object with whatever keys were
		// put before the failure.
		return oJson_full.toString();
	}


	/**
	 * The event id is always "1234" and the read flag always "0". Only text and the current
	 * timestamp vary.
	 */
	public static String event_to_json(String text) {
		JSONObject JSONArray_object = new JSONObject();

		try {
			JSONArray_object.put("event_id","1234");
			JSONArray_object.put("event_text",text);
			JSONArray_object.put("event_date",GV.fullTimeStamp);
			JSONArray_object.put("event_read","0");
			return JSONArray_object.toString();

		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in HTTP_app event_to_json: " +e.toString() + "\r");
		}

		return JSONArray_object.toString();
	}


	/**
	 * Returns the live object rather than a string, so full_module_to_json can nest it. Counter
	 * values are present only when the counter is active.
	 */
	public static JSONObject status_to_json() {
		JSONObject JSONArray_object = new JSONObject();
		String t = "";
		String u = "";
		String ua = "";   

		try {

			double counter_sp = 0; 

			double counter_sum = 0;
			double counter_dpd = 0; 
			double counter_dpd_unit = 0; 


			if(GV.counter_activate){
				// The three counter records come from the "RMS_COUNTER" store. A non-numeric
				// record makes parseDouble throw, which ends the method with only the keys put so
				// far.
				t = RMS.read_record(RMS.eep_counter_val,"RMS_COUNTER");
				u = RMS.read_record(RMS.eep_counter_day,"RMS_COUNTER");
				ua = RMS.read_record(RMS.eep_counter_pre_day,"RMS_COUNTER");

				// Raw pulses are rounded to two decimals before dividing by counter_ppu. For
				// example, counter_val 10 with t "100" and u "25" gives 135 + 0.005 = 135.005,
				// truncated to 13500 / 100 = 135.0, and with a ppu of 2 this becomes 67.5.
				counter_sum = (double)GV.counter_val + Double.parseDouble(t) + Double.parseDouble(u);
				counter_sum = counter_sum + 0.005;
				counter_sum = (int)(100 * counter_sum) / 100d; 

				// The day value is the live count plus the stored day count, divided by ppu. With
				// the numbers above, (10 + 25) / 2 = 17.5.
				counter_dpd = (double)GV.counter_val  + Double.parseDouble(u);
				counter_dpd_unit = counter_dpd /  (GV.counter_ppu) ;
				counter_sum = counter_sum / (GV.counter_ppu) ;
				counter_sp = Double.parseDouble(ua) / (GV.counter_ppu);

				JSONArray_object.put("counter_value",Double.toString(counter_sum));
				JSONArray_object.put("counter_day_value",Double.toString(counter_dpd_unit));
				JSONArray_object.put("counter_pre_day_value",Double.toString(counter_sp));
			}
			u = "";

			// collect all ui values
			for ( int i = 0; i < GV.nr_ui; i++) {
				if(GV.ar_uiType[i].equals("AI")){
					// Each AI channel is recalculated immediately before its ar_aiVal entry is
					// read.
					MUX_ADC.calculate_ai(i);
					u = u + GV.ar_aiVal[i] + "||";
				}
				if(GV.ar_uiType[i].equals("DI")){
					u = u + GV.ar_diStatus[i] + "||";
				}	
			}
			JSONArray_object.put("ui_val",u );
			u = "";

			for ( int i = 0; i < GV.nr_do; i++) {
				u = u + GV.ar_doStatus[i] + "||";
			}
			JSONArray_object.put("do_val",u );
			u = "";

			if (GV.nr_extensions>0){

				String temp_ai; // value as text
				double d_temp_ai;

				for(int i = 0;i<GV.nr_extensions;i++){
					int pos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[i], GV.extensionType[i]);

					if(pos>=0 && GV.extensionType[i].equals("GSM-PRO-8AI")){
						for(int z = 0;z<8;z++){
							d_temp_ai = ext_8ai.calculate_ai8(GV.ext_8ai_io_status[pos][z], z, pos);
							temp_ai=""+ d_temp_ai ;
							u += temp_ai + "||";
						}

						JSONArray_object.put("extension_status_"+Integer.toString(i) ,u);
						u = "";

					}
					
					else if(pos>=0 && GV.extensionType[i].equals("GSM-PRO-4AO")){
						for(int z = 0;z<4;z++){
							// A 4AO status is divided by 100 and rounded half-up to one decimal.
							// For example, 537 gives 5.37 + 0.05 = 5.42, then 54 / 10 = 5.4.
							d_temp_ai = GV.ext_4ao_io_status[pos][z] / 100.0;
							d_temp_ai = d_temp_ai + 0.05;
							d_temp_ai = (int)(10 * d_temp_ai) / 10d; 
							
							temp_ai=""+ d_temp_ai ;
							u += temp_ai + "||";
						}

						JSONArray_object.put("extension_status_"+Integer.toString(i) ,u);
						u = "";

					}
					
					else{
						// Any other type, and any extension with a negative pos, is reported as
						// its Modbus value in bits.
						String binstring = full_binary_string(i);
						JSONArray_object.put("extension_status_"+Integer.toString(i) ,binstring);
					}
				}
			}

			return JSONArray_object;

		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in HTTP_app status_to_json: " +e.toString() + "\r");
		}

		return JSONArray_object;

	}

	
	/**
	 * Pads the value's binary form with leading zeros to extensionNrIo[m_nr] digits, then lists
	 * the digits lowest bit first. For example, value 5 with 4 IOs gives "101", padded to "0101",
	 * which yields "1||0||1||0||". A binary form longer than the IO count is kept in full.
	 */
	public static String full_binary_string(int m_nr){
String ret = "";
		int val = GV.ar_modbusValue[m_nr];
		String binstring = Integer.toBinaryString(val);
		int len = GV.extensionNrIo[m_nr] - binstring.length() ;
		//add leading zeros
		if (len > 0) {
			for (int j = 0; j < len; j++) {
				binstring = "0" + binstring;
			}
		}
		// invert order of binary string
		for (int k = binstring.length()-1; k >=0 ;k--)
		{
			ret = ret + binstring.charAt(k) + "||";
		}
		
		
		return ret;
	}
}
