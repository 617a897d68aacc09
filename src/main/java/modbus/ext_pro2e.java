/*
 * Maps digital output and input settings for a device on GV.pro2eAddress into bit strings and
 * Modbus registers. pro2e_do_to_binstr spreads a register value into GV.ar_doStatus, queues an RMS
 * status line and updates the LEDs. pro2e_process_modbus_do changes one bit of the pending output
 * value in GV.pro2eWriteVal. set_ui_type_pro2e writes the mode of eight universal inputs to
 * registers 340 to 347.
 */
package modbus;

import hardware.GPIO;

import main.Functions;
import main.GV;

public class ext_pro2e {
	/**************************************************************************/
	/*************************    pro2e_do_to_binstr      *********************/
	/**************************************************************************/
	public static String pro2e_do_to_binstr(int val){
		String sTmp="";
		String binary=Integer.toBinaryString(val);
		int i=0;
		int diff=0;
		String out="";
		
		diff=4-binary.length();
		if(diff>0){
			for(i=0;i<diff;i++){
				binary="0"+binary;
			}
		}	
		// Reversing puts the lowest bit first. For example, 1 gives "0001" and then "1000".
		for(i=binary.length()-1;i>=0;i--){
			out+=binary.charAt(i);
		}
		
		// Index 0 of ar_doStatus is left unchanged. Index i takes the (i-1)th bit of the reversed
		// string.
		for(i=1;i<GV.nr_do;i++){
			GV.ar_doStatus[i]=Integer.parseInt(out.substring(i-1,i));
		}
		
		for(i=0;i<GV.nr_do;i++){
			sTmp+=GV.ar_doStatus[i];
		}
		
		GV.RMS_io_buffer.addElement("1``"+sTmp+"``"+"RMS_DO"+"``");
		GV.RMS_io_buffer_time=GV.RMS_io_buffer_time_val;

		GPIO.set_do_led();
		return out;
	}//end of pro2e_do_to_binstr()
	
	/**************************************************************************/
	/********************    pro2e_process_modbus_do      *********************/
	/**************************************************************************/
	public static void pro2e_process_modbus_do(String  do_nr,String value){		
		int wantedPosition=Integer.parseInt(do_nr);
		int writeValue=0;



		String bin=Integer.toBinaryString(GV.pro2eWriteVal);
		
		
		
		// Pads to three bits, so 0 becomes "000".
		if(bin.length() !=3){
			
			switch(bin.length()){
				case 1 : bin="00"+bin;break;
				case 2 : bin="0"+bin;break;
			}
		}
		

		// On a three-character string, outputs 2, 3 and 4 map to indexes 2, 1 and 0. For example,
		// "000" with do_nr 3 and value "1" gives "010", which is 2.
		bin=Functions.replaceCharAt(bin,4-wantedPosition,value.charAt(0));
		
		writeValue=Integer.parseInt(bin,2);
	
		GV.pro2eWriteVal=writeValue;

	}//end of pro2e_process_modbus_do()
	
	public static void set_ui_type_pro2e(){
		int i=0;
		
		for(i=0;i<8;i++){
			int inx=i+340;		

			// Register 340+i is set to 1 only for an analog input in current mode ("i"). All other
			// cases write 0.
			if(GV.ar_uiType[i+2].equalsIgnoreCase("AI") && GV.ar_aiType[i+2].equalsIgnoreCase("u")){
				Modbus_protocol.preset_register(GV.pro2eAddress,inx,0);
			}else if(GV.ar_uiType[i+2].equalsIgnoreCase("AI") && GV.ar_aiType[i+2].equalsIgnoreCase("i")){
				Modbus_protocol.preset_register(GV.pro2eAddress,inx,1);
			}else{
				Modbus_protocol.preset_register(GV.pro2eAddress,inx,0);
			}
		}
	}//end of set_ui_type_pro2e
	
}// end of class ext_pro2e
