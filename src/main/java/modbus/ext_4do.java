/*
 * Handles digital outputs on external four-output Modbus modules: it parses output commands,
 * queues them, merges them into one register value per module, writes that value and builds
 * confirmation texts. write_external_do parses a command such as "31E12" (DO3, action 1, address
 * 12) or "2T30E12" (DO2 on for 30 seconds, address 12) and queues a Modbus buffer entry.
 * process_modbus_to_4do folds one output change into the module's pending value in
 * Modbus_message.do4WriteVal. process_4do_values then writes that value to register 300, reads it
 * back into GV.ar_modbusValue and queues status messages. send_external_do_portal and
 * portal_write_external_4do_answer send the same kind of command to the portal as events.
 */
package modbus;

import app.Api;

import main.Diagnostics;
import main.Functions;
import main.GV;

import dratevel.TCP_portal;

public class ext_4do {
	





	/*************************************************************************/
	/**********************     write_external_4do_answer  *******************/
	/*************************************************************************/
	public static String write_external_4do_answer(int io,int sModulePos, int status){
		// Stays empty when status is neither 0 nor 1, so only the name lines are returned.
		String answer="";
		int modbus_address=GV.ext_4do_address[sModulePos];
		int extInx=Extensions.get_extension_pos_by_modbus_address(modbus_address);
		
		
		// A missing confirm text for the requested state suppresses the whole answer, not just its
		// last line.
		if(status==1){
			if(GV.ext_4do_confirm_message[io-1][sModulePos]==null){ return "";}
			answer=GV.ext_4do_confirm_message[io-1][sModulePos];
		}
		if(status==0){
			if(GV.ext_4do_confirm_fall_message[io-1][sModulePos]==null){ return "";}
			answer=GV.ext_4do_confirm_fall_message[io-1][sModulePos];
		}
	
			
		String sTmp="";
		// The module name line is added only when the address maps to a known extension that has a
		// name.
		if(extInx>=0){
			if(GV.extensionModuleName[extInx]!=null){
				sTmp+="\r"+GV.extensionModuleName[extInx]+"\r";
			}
		}
		if(GV.ext_4do_io_name[io-1][(sModulePos)]!=null){
			sTmp+=GV.ext_4do_io_name[io-1][(sModulePos)]+"\r";				
		}else{
			sTmp+="DO"+io+" on address "+modbus_address+"\r";
		}
		sTmp+=answer+"\r";

		return sTmp;
	}// end of write_external_4do_answer

	
	/*************************************************************************/
	/************************   process_modbus_to_4do      ********************/
	/*************************************************************************/
	public static void process_modbus_to_4do(String  inx_pos,String modbus_address,String do_nr,String value,String register){
		// All arguments come as strings; a non-numeric value throws NumberFormatException.
		int modulePos=Integer.parseInt(inx_pos);
		int iPos=Extensions.get_extension_pos_by_modbus_address(Integer.parseInt(modbus_address));
		int wantedPosition=Integer.parseInt(do_nr);
		int writeValue=0;

		// The first change for a module since its flag was cleared starts from the last value read
		// from the device, so the other outputs keep their states. If the address is unknown, the
		// existing pending value is used.
		if(!Modbus_message.do4Writen[modulePos]){
			Modbus_message.do4Writen[modulePos]=true;
			if(iPos>=0){
				Modbus_message.do4WriteVal[modulePos]=GV.ar_modbusValue[iPos];
			}
		}

		String bin=Integer.toBinaryString(Modbus_message.do4WriteVal[modulePos]);
		
		
		
		// Left-pads to four bits. For example, 5 gives "101" and then "0101".
		if(bin.length() !=4){
			
			switch(bin.length()){
				case 1 : bin="000"+bin;break;
				case 2 : bin="00"+bin;break;
				case 3 : bin="0"+bin;break;
			}
		}
		

		// Output 1 is the rightmost character, the lowest bit. For example, "0101" with do_nr 2
		// and value "1" changes index 2 and gives "0111", which is 7.
		bin=Functions.replaceCharAt(bin,4-wantedPosition,value.charAt(0));
		
		writeValue=Integer.parseInt(bin,2);
	
		Modbus_message.do4WriteVal[modulePos]=writeValue;
	}//end of process_modbus_to_4do
	
	/*************************************************************************/
	/************************    process_4do_values      **********************/
	/*************************************************************************/
	public static void process_4do_values(int modulePos){
		try{
			// Register 300 holds all four outputs as one bit mask.
			Modbus_protocol.preset_register(GV.ext_4do_address[modulePos],300,Modbus_message.do4WriteVal[modulePos]);
			// The short pause comes before reading back, so the stored state is the one the module
			// reports after the write.
			Thread.sleep(50);
			GV.ar_modbusValue[Extensions.get_extension_pos_by_modbus_address(GV.ext_4do_address[modulePos])]=Modbus_protocol.read_register(GV.ext_4do_address[modulePos],300,1);
			
			if(GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True")){
				Api.add_message_to_buffer("status", null);
			}
			if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")){
				String out=TCP_portal.full_binary_string((Extensions.get_extension_pos_by_modbus_address(GV.ext_4do_address[modulePos] )));							
				out="~~EXTIOSTAT~~"+GV.imei+"~~"+out+"~~"+GV.ext_4do_address[modulePos]+"~~";
				GV.tcp_buffer.addElement(out);
				// Resetting the buffer timer schedules the queued portal messages to be sent.
				GV.tcp_buffer_time=GV.tcp_buffer_time_val;
			}

		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in process_4do_values: "+e.toString()+"\r");
		}
		
	}// end process_4do_values()
	
	public static String write_external_do(String s,int extensionPos){
		String ret="";
		// The first character is always the output number, 1 to 4.
		int doNum=Integer.parseInt(s.substring(0,1));
		String action="";
		int modbus_address=-1;
		int sModulePos=-1;
		
		// A "T" marks a timed pulse: the output switches on and the seconds sit between index 2
		// and the "E" before the address. Without "T", index 1 is the action and the address
		// starts at index 3.
		if(s.indexOf("T") >=0){
			action="1";
			modbus_address=Integer.parseInt(s.substring(s.indexOf("E")+1));
			
		}else{
			action=s.substring(1,2);
			modbus_address=Integer.parseInt(s.substring(3));					
		}
		
		sModulePos=Extensions.get_modulepos_by_modbus_address(modbus_address,"GSM-PRO-4DO");
		
		if(sModulePos>=0){
			// The fields follow the order of process_modbus_to_4do's parameters: module position,
			// address, output, value and register 300.
			GV.modbus_buffer.addElement(sModulePos+"||"+GV.extensionAddress[extensionPos]+"||"+doNum+"||"+action+"||300||to_4do||");
			GV.modbus_buffer_time=GV.modbus_buffer_time_val;
			if(s.indexOf("T") >=0){
				// The pulse length is kept per output and module. The existing comment names where
				// it is switched off.
				GV.ext_4do_one_shot_time[doNum-1][sModulePos]=Integer.parseInt(s.substring(2,s.indexOf("E")));//switched off by TimerTask_0
			}
			// Returns an empty string when no four-output module has this address.
			ret=write_external_4do_answer(doNum,sModulePos,Integer.parseInt(action));
		}
		
		return ret;
	}// end of write_external_do
	
	public static void send_external_do_portal(String s){
		int doNum=Integer.parseInt(s.substring(0,1));
		String action="";
		int modbus_address=-1;
		int sModulePos=-1;
		int iPos=-1;
		String checkExtensionOutput="";
		
		if(s.indexOf("T") >=0){
			action="1";
			modbus_address=Integer.parseInt(s.substring(s.indexOf("E")+1));
			
		}else{
			action=s.substring(1,2);
			modbus_address=Integer.parseInt(s.substring(3));					
		}
		
		
		sModulePos=Extensions.get_modulepos_by_modbus_address(modbus_address,"GSM-PRO-4DO");
		// Returning here also protects portal_write_external_4do_answer, which indexes by module
		// position without checking it.
		if(sModulePos<0){ return;}

		checkExtensionOutput=portal_write_external_4do_answer(s);

	
		iPos=Extensions.get_extension_pos_by_modbus_address(modbus_address);
		// Reports the output change, and then a readable event built from the confirmation text.
		String out="~~EXTIOCHANGE~~"+GV.imei+"~~||extdo||"+doNum+"||"+iPos+"||"+modbus_address+"||"+action+"||~~";
		GV.tcp_buffer.addElement(out);
		
		out=TCP_portal.event_to_json(checkExtensionOutput);
		out="~~INSERTEVENT~~"+GV.imei+"~~"+out+"~~alert~~";
		GV.tcp_buffer.addElement(out);
		GV.tcp_buffer_time=GV.tcp_buffer_time_val;
	}//end of send_external_do_portal
	
	/**
	 * Builds text such as "DO2 = 1 for 30 seconds on address 12". A configured output name or
	 * confirm message replaces the default parts. The caller must make sure a four-output module
	 * exists at the address, or the array lookup fails.
	 */
	public static String portal_write_external_4do_answer(String s){
		int modbus_address=-1;
		int io=Integer.parseInt(s.substring(0, 1));
		String action="";
		String timeStr="";
		boolean impuls=false;
		int extInx=-1;
		int sModulePos=-1;
		String output="";

		
		int ePos=s.indexOf("E");
		if(s.indexOf("T") >=0){
			action="1";
			modbus_address=Integer.parseInt(s.substring(ePos+1));	
			impuls=true;	
			timeStr=s.substring(2,ePos);
		}else{
			action=s.substring(1,2);
			modbus_address=Integer.parseInt(s.substring(3));					
		}// end of else
		
		extInx=Extensions.get_extension_pos_by_modbus_address(modbus_address);		
		sModulePos=Extensions.get_modulepos_by_modbus_address(modbus_address,"GSM-PRO-4DO");

		if(GV.ext_4do_io_name[io-1][(sModulePos)]==null){
			output="DO"+io;
		}else{
			output=GV.ext_4do_io_name[io-1][(sModulePos)];
		}
		
		
		// Action "0" selects the fall message, and any other action selects the rise message.
		String[][] confirm=action.equals("0") ? GV.ext_4do_confirm_fall_message : GV.ext_4do_confirm_message;
		if(confirm[io-1][(sModulePos)]==null){
			output+= " = "+action;
		}else{
			output+=confirm[io-1][(sModulePos)];
		}
		
		if(impuls){
			output+=" for "+timeStr+" seconds";
		}
		
		output+=" on ";
		
		if(extInx>=0 && GV.extensionModuleName[extInx]!=null){
			output+=GV.extensionModuleName[extInx];
		}else{
			output+="address "+modbus_address;
		}
		
		return output;
	}//end of portal_write_external_4do_answer
	
	
}// end of class ext_4do
