/*
 * Keeps a TLS socket open to a remote web portal and answers its line-based text commands. Module
 * and extension I/O state travel as "~~"-delimited frames whose payloads are JSON or
 * "||"-separated lists. A TCP_portal thread either opens the socket and polls read_TCP_portal
 * until the server's IDN handshake arrives, or drains GV.tcp_buffer through TCP_send_portal.
 * read_TCP_portal answers some commands directly and queues others in GV.tcp_buffer, using the
 * JSON and string builders below. The socket and its streams are static and shared, and the GV
 * flags PortalOpen, portal_handshake and portal_try_connect carry the link state, which close and
 * error paths reset.
 */
package dratevel;

import files.RMS;

import hardware.Counter;
import hardware.MUX_ADC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;

import main.Diagnostics;
import main.GV;
import main.Shutdown;
import main.TimerTask_0;

import modbus.Extensions;
import modbus.ext_10di;
import modbus.ext_4ao;
import modbus.ext_8ai;

import modem.GSM;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Runnable so each command runs on its own thread; an instance carries only its command, and all
 * connection state is static.
 */
public class TCP_portal implements Runnable{
	
	/**
	 * Time the SSL open began; it is used only to log how long the connect took.
	 */
	private static long
	           connectStartMillis = 0;

	/**
	 * Shared socket for the portal link, set by openConnection and closed by TCP_close_portal; the
	 * static send and read methods all use it or its streams, so only one portal connection exists
	 * at a time.
	 */
	public static SecureConnection TCP_connection;
	/**
	 * Streams opened from TCP_connection: read_TCP_portal reads bytes from TCP_input and
	 * TCP_send_portal writes UTF-8 bytes to TCP_output.
	 */
	public static OutputStream TCP_output;
	public static InputStream TCP_input;
	/**
	 * Selects the job run performs: "start_portal" opens and handshakes, "clear_tcp" drains the
	 * outbound queue, and any other text only raises and lowers the GV flags set in run.
	 */
	private final String command;
	/**
	 * Longest time in milliseconds run waits for the IDN handshake after opening; with a 1000 ms
	 * sleep per pass, the default 20000 allows about 20 read attempts.
	 */
	public static int TCP_readDelay = 20000;
	
	  //Constructor
	public TCP_portal(String cmd){
		// Only stored; nothing happens until a thread calls run.
		command = cmd;
	}

	public void run(){

		// Raised before any work and lowered in finally, so other code reading these flags sees
		// the queue as busy for the whole run, including a failed one.
		GV.clearing_buffer = true;
		GV.tcp_buffer_clear = true;

	        try{
	//launch first time:
			if(command.equals("start_portal") && openConnection()){
				// openConnection must succeed first, and && skips the wait on a socket that failed
				// to open; the window starts after the open, so time spent connecting does not
				// count against TCP_readDelay.
				long pingStartTime = System.currentTimeMillis();
				//read until the handshake is done, at most TCP_readDelay ms:
				while(!GV.portal_handshake && System.currentTimeMillis() - pingStartTime < TCP_readDelay){
					// The sleep before each read gives the server time to send IDN; the loop ends
					// as soon as read_TCP_portal sets GV.portal_handshake or the window runs out.
					Thread.sleep(1000);
					// While powering down no read is made, but the loop keeps sleeping until the
					// timeout.
					if(!GV.power_down){
						Diagnostics.System_out_println("read TCP portal.."+GV.PortalOpen+" - "+GV.portal_handshake+"\r");
						read_TCP_portal();
					}
				}
				// A connection with no IDN inside the window is closed, which also clears
				// PortalOpen, portal_handshake and portal_try_connect.
				if(!GV.portal_handshake){
					TCP_close_portal("No handshake");
				}
			}

			//send all buffered messages:
			if(command.equals("clear_tcp")){
				Diagnostics.System_out_println("clearing TCP buffer\r");
				String messages[];
				// Locking the Vector makes copyInto and removeAllElements one step against other
				// Vector calls, so a message added meanwhile either lands in this snapshot or
				// stays queued; sending happens after the lock is released, so producers are not
				// held up by the delays.
				synchronized(GV.tcp_buffer){
					messages=new String[GV.tcp_buffer.size()]; 
					GV.tcp_buffer.copyInto(messages);
					GV.tcp_buffer.removeAllElements();
				}
				// Messages go out in queue order, each followed by GV.tcpOutDelay ms; a write
				// IOException is handled inside TCP_send_portal, so the loop still tries the rest.
				for(int nr=0;nr<messages.length;nr++){
					String MSG = messages[nr];
						TCP_send_portal(MSG);
						Thread.sleep(GV.tcpOutDelay); //send tcp msgs with an interval
					}//for
				}
				
			}catch(Exception e){
				// Any exception, including an interrupt during a sleep, closes the portal and
				// sends a disconnect event first if it was open.
				TCP_close_portal("Run Exception");
				Diagnostics.System_out_println("Exception found in TCP_portal run: "+e.toString()+"\r");
			}finally{
				// Runs on every exit so the next TCP_portal thread can start; portal_try_connect
				// is cleared here even after a successful connect.
				GV.clearing_buffer = false;
				GV.tcp_buffer_clear = false;
				GV.portal_try_connect = false;
			}

	}
	
	//----------------------------------------------------------------------------
	private static boolean openConnection(){
		 // Returns true only when the socket and both streams were opened; every other outcome
		 // leaves false.
		 boolean ret = false;
		//open connection:
		try{
			// Port and IP are fetched on each attempt through HTTP_request.HTTP_reg with the
			// configured request values, then trimmed so whitespace around the reply does not end
			// up in the address.
			GV.remotePortalPort = HTTP_request.HTTP_reg(GV.remotePortalRequestPort);
			GV.remotePortalIp = HTTP_request.HTTP_reg(GV.remotePortalRequestIP);
			
			GV.remotePortalPort = GV.remotePortalPort.trim();
			GV.remotePortalIp = GV.remotePortalIp.trim();
			
	        String remotePortal = GV.remotePortalIp+":"+GV.remotePortalPort;
			// If a GPRS connection check is already running, the attempt is skipped and false is
			// returned without touching portal_try_connect.
			if(!GV.connecting_gprs){
				if(Connect_gprs.open_internet_connection()){
		            Diagnostics.System_out_println("Open Portal TCP: "+remotePortal+" \r");
					connectStartMillis = System.currentTimeMillis();
		            // TLS socket with SNI turned off, addressed as host:port; the LINGER option is
		            // set to 5 right after opening.
		            TCP_connection = (SecureConnection) Connector.open("ssl://"+remotePortal+";sni=off");
		            TCP_connection.setSocketOption (SecureConnection.LINGER, 5);
		            Diagnostics.System_out_println("Open Portal TCP: "+remotePortal+" \r");
		            // Streams are opened once per connection and kept in the static fields for the
		            // send and read methods.
		            TCP_output = TCP_connection.openDataOutputStream();
		            TCP_input = TCP_connection.openDataInputStream();
		            Diagnostics.System_out_println("Open Portal TCP: "+remotePortal+" \r");
			        long connectFinishMillis  = System.currentTimeMillis();
			        long totalMillis = connectFinishMillis -connectStartMillis;
			        // Duration is truncated to whole seconds: 2700 ms gives 2.7, and the cast to
			        // long gives 2.
			        Diagnostics.System_out_println("connected to portal in "+( long ) ( (totalMillis) / 1E3 )+" seconds");
		            ret = true;
				}else{
			        // Without an internet connection the attempt flag is cleared so a later
			        // attempt can start.
			        GV.portal_try_connect = false;
				}
			}else{
				Diagnostics.System_out_println("connection check busy\r");
			}
		}catch(Exception e){
			// Any failure during the open, including a failed HTTP lookup, clears the attempt flag
			// and returns false.
			GV.portal_try_connect = false;
			Diagnostics.System_out_println("Exception found in init_TCP_portal: "+e.toString()+"\r");
		}finally{
			
			
		}
		return ret;

	}
		
	//-------------------------------------------------------------------------------
	public static void TCP_send_portal(String MSG){
		try{
			// Only the first ten characters are logged, which keeps long JSON payloads out of the
			// diagnostics; a message of ten characters or fewer is logged whole.
			if(MSG.length() > 10){
			    Diagnostics.System_out_println("[SEND][TCP] "+MSG.substring(0,10));
			}else{
			    Diagnostics.System_out_println("[SEND][TCP] "+MSG);
			}
			// Encoded as UTF-8 and flushed at once, so each call puts one whole frame on the wire;
			// no line ending is added, so callers build their own framing.
			TCP_output.write(MSG.getBytes("UTF-8")); 
			TCP_output.flush();
		}catch(IOException e){
			 	// A write failure only marks the portal closed and allows a new attempt; other
			 	// exception types are not caught here and reach the caller, for example a
			 	// NullPointerException when no stream was opened.
			 	GV.PortalOpen = false;
			 	GV.portal_try_connect = false;
		}finally{
			// During power-down each send, whether it worked or not, clears GV.power_down_tcp.
			if(GV.power_down){
				GV.power_down_tcp = false;
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	public static void TCP_close_portal(String CMD){
		try{
			//socket close:
			if(GV.PortalOpen){
				//inform server first about disconnect:
				String jsonText = event_to_json("Disconnected - "+CMD); //create json event string 
				// Frame layout ~~INSERTEVENT~~imei~~json~~tag~~ is shared by every event sent from
				// this class; the tag here is error.
				String TCPmsg = "~~INSERTEVENT~~"+GV.imei+"~~"+jsonText+"~~error~~";
				TCP_send_portal(TCPmsg); 
				// The pause gives the event time to leave before the socket is closed.
				Thread.sleep(1000);
				
			}//if Portal open
			// With portal_reset_module set, the flags are cleared and Shutdown.reset_device is
			// called before the socket close below.
			if(GV.portal_reset_module){
				//reset device:
				GV.PortalOpen = false;
				GV.portal_try_connect = false;
				GV.portal_handshake = false;
				Shutdown.reset_device(true, " - Portal restart: restart device");
			}
			Diagnostics.System_out_println("closing TCP connection\r");
			// Closes the connection, then input, then output; if one close throws, the remaining
			// ones are skipped, but finally still resets the link flags.
			TCP_connection.close();
	        TCP_input.close();
	        TCP_output.close();

		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in TCP_close_portal: "+e.toString()+"\r");
		}finally{
	        // Runs on every path, so after any close the portal counts as closed and a new connect
	        // may start.
	        GV.portal_try_connect = false;
			GV.portal_handshake = false;
	        GV.PortalOpen = false;

		}
	}

	//-------------------------------------------------------------------------------------------------------------
	public static void read_TCP_portal(){
		try{
  	       int readChar;
  	       // received gathers one line, and Out_MSG holds the reply for commands answered
  	       // directly.
  	       String received = ""; 
  	       String Out_MSG = "";
  	       String delimiter = "~~";

           //get message:
  		TCP_input.available();
               // Reads only when bytes are waiting, so a call does not block on an idle socket;
               // with nothing available the method returns, apart from clearing portal_try_connect
               // in finally.
               if(TCP_input.available()>0){
           		 //char analyses:
           		 while (true) {
           	            // One byte is taken per read and cast straight to char, so multi-byte
           	            // UTF-8 text arrives as separate characters; end of stream (-1) ends the
           	            // line.
           	            readChar = TCP_input.read();
           	            if (readChar < 0) break;
           	            // CR and LF are dropped, and any byte up to 13 ends the line, so a tab or
           	            // other control byte is kept as the last character and also ends it.
           	            // Example: bytes I, D, N, CR give "IDN".
           	            if(readChar != '\n' && readChar != '\r'){
           	            	received = received + (char) readChar;
           	            }
           	           // exit from while loop at end of line:
           	            if (readChar <= 13) break;
           	        }//while
               }else if(TCP_input.available() == -1){ 
            	   // This branch and the next query available() again; a -1 is treated as the
            	   // server being gone and closes the portal.
            	   Diagnostics.System_out_println("TCP server lost\r");
            	   TCP_close_portal("TCP server lost");
            	   return;
               }else if(TCP_input.available() == 0){ 
            	   return;
               }//if

           // An empty line, such as a lone CR or LF, neither sends nor queues anything.
           if(received.length()>0){

               Diagnostics.System_out_println("[RECV] "+received+"\r");

        	   // Commands are compared with the whole line, ignoring case, so "idn" matches but
        	   // "IDN " with a trailing space does not; the ifs below are checked in turn, and at
        	   // most one matches because their texts differ.
        	   if(received.equalsIgnoreCase("ERROR")){ 
        		   Diagnostics.System_out_println("TCP server ERROR\r");
        		   GV.portal_handshake = false;
        		   TCP_close_portal("TCP server ERROR");
        	   }else{

	    		   //--------------------------------------------------------------------------------
	         	   //receive comands:
	         	   
	         	   //----------------------------------------------------
	               if(received.equalsIgnoreCase("IDN")){
	            	   // The handshake flag ends the wait loop in run; the reply identifies the
	            	   // module by IMEI and gives the dashboard name and token.
	            	   GV.portal_handshake = true;
	             	   //EG: ~~IDN~~<imei>~~<dashboard name>~~<dashboard token>~~
	            	   Out_MSG = delimiter+"IDN"+delimiter+GV.imei+delimiter+ GV.webPortal_dashboardName+delimiter+
			        		    GV.webPortal_dashboardToken+delimiter;
	            	   TCP_send_portal(Out_MSG);
	               }
	        	   
	        	   //---------------------------------------------------
	               if(received.equalsIgnoreCase("RMDATA")){ //EG: ~~RMDATA~~<imei>~~<data length>~~
	            	   //create module json data:
	            	   GV.webPortal_fulldata = full_module_to_json();
	             	   //set next part nr:
			           GV.webPortal_partNr = 0;
		              //calculate nr of total parts:
		         	  GV.webPortal_nrParts = Math.ceil((double)GV.webPortal_fulldata.length()/GV.webPortal_partSize);
		         	  // The full JSON is built once per RMDATA and cut into GV.webPortal_partSize
		         	  // chunks on later MODDATA requests; the part counter is reset and the part
		         	  // count rounded up, so 250 characters with a part size of 100 give ceil(2.5)
		         	  // = 3 parts. Only the length is sent now.
		         	  Out_MSG = delimiter+"RMDATA"+delimiter+GV.imei+delimiter+GV.webPortal_fulldata.length()+delimiter;
		              //send data length to server
		         	  TCP_send_portal(Out_MSG);
	               }
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("MODDATA")){ //EG: ~~MODDATA~~<imei>~~<next part>~~

	            	   // With 3 parts, requests at partNr 0 and 1 send characters 0-99 and
	            	   // 100-199, partNr 2 sends the tail from 200, and partNr 3 equals nrParts
	            	   // and answers MODDATAREADY. With empty data nrParts is 0, so the first
	            	   // request already gets MODDATAREADY.
	            	   if(GV.webPortal_partNr == GV.webPortal_nrParts){
	            		   Out_MSG = delimiter+"MODDATAREADY"+delimiter+GV.imei+delimiter+GV.moduleName+delimiter; //no more requests
	            	   }else if(GV.webPortal_partNr == GV.webPortal_nrParts -1 ){ //last part
	            	      String temp = GV.webPortal_fulldata.substring((GV.webPortal_partNr*GV.webPortal_partSize));
	            		  Out_MSG = delimiter+"MODDATA"+delimiter+GV.imei+delimiter+temp+delimiter;
	                   }else if(GV.webPortal_partNr < GV.webPortal_nrParts -1 ){ //not last requested part
	            	      int partSize1 = (GV.webPortal_partNr+1)*GV.webPortal_partSize;
	            	      String temp1 = GV.webPortal_fulldata.substring(GV.webPortal_partNr*GV.webPortal_partSize, partSize1);
	            	      Out_MSG = delimiter+"MODDATA"+delimiter+GV.imei+delimiter+temp1+delimiter;
		               }//if
		        	   // The counter advances after every request, including MODDATAREADY; a
		        	   // request past that point matches no branch and sends the empty Out_MSG.
		        	   TCP_send_portal(Out_MSG); //only fire ahead, without return confimation
		        	   GV.webPortal_partNr++; //add to part count

		           }//if MODDATA
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("CONNECTION_OK")){
	            	   //set portal open:
	            	   GV.PortalOpen = true;
	             	   // CONNECTION_OK marks the portal open and clears the handshake flag, so a
	             	   // later start_portal waits for a fresh IDN; a Connected event and the
	             	   // startup notices follow.
	             	   GV.portal_try_connect = false;
	             	   GV.portal_handshake = false;
				           
	             	   //inform backend with "Connected" message:
	             	   String jsonText = event_to_json("Connected"); //create json event string 
			    	   String TCPmsg = "~~INSERTEVENT~~"+GV.imei+"~~"+jsonText+"~~succes~~";
			    	   TCP_send_portal(TCPmsg);
			    	   // The alerts built inside check_startup_message are queued in GV.tcp_buffer
			    	   // rather than sent here, so they follow the Connected event sent directly
			    	   // above.
			    	   check_startup_message();
	               }//if CONNECTION_OK
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("RALL")){
					   // Queued rather than sent, so the reply goes out through the clear_tcp
					   // drain; resetting GV.tcp_buffer_time to its preset follows every queued
					   // reply in this class.
					   GV.tcp_buffer.addElement(get_module_io());
				       GV.tcp_buffer_time = GV.tcp_buffer_time_val;
	        	   }//if
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("DIAGN")){
	      			   // Builds the MODULESTATUS string, which also refreshes GV.signalStrength,
	      			   // and queues it wrapped as a PARSEBROWSER frame.
	      			   String diagn_strings = diagn_string();
		    		    GV.tcp_buffer.addElement("~~PARSEBROWSER~~"+GV.imei+"~~"+diagn_strings+"~~");
				        GV.tcp_buffer_time = GV.tcp_buffer_time_val;
	        	   }//if DIAG
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("H")){ //EG: ~~H~~
	            	   // Heartbeat: the watchdog counter is set back to its full value and "W" is
	            	   // queued as the answer.
	            	   GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout; //reset HEART-timeout counter to its max value
	            	   GV.tcp_buffer.addElement("W");
				       GV.tcp_buffer_time = GV.tcp_buffer_time_val;
	               }//if H
	               
	               //---------------------------------------------------
	               if(received.indexOf("$") == 0){ 
	            	   //cut $ and forward as incoming message:
				    	String fullTimeStamp = GV.fullTimeStamp;
			      		// A line starting with "$" is passed on without the "$", framed as TCP,
			      		// the timestamp and the body joined by "||"; for example "$ABC" gives the
			      		// body ABC.
			      		GV.incoming_message_buffer.addElement("TCP||"+fullTimeStamp+"||"+
			      				received.substring(1)+"||");
						GV.incoming_message_buffer_time = GV.incoming_message_buffer_time_val;
	               }//if $
	               
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("REFRESH_ALL")){
	            	   // Queues one IOSTAT frame and one EXTIOSTAT frame per extension.
	            	   refresh_all_values();
	               }//if REFRESH_ALL
	               
	               //---------------------------------------------------
	               if(received.equalsIgnoreCase("REFRESH_AI")){
	            	   // Queues status only where analog inputs exist.
	            	   refresh_ai_values();
	               }//if REFRESH_AI
	               
		    		//--------------------------------------------------------------------------------
        	   }//if mssg ERROR
           }//if rec string > 0

      }catch(Exception e){
			// Any exception while reading or handling a command drops both the handshake and open
			// flags; the socket itself is not closed here.
			GV.portal_handshake = false;
		    GV.PortalOpen = false;
      	    Diagnostics.System_out_println("Exception found in read_TCP_portal: "+e.toString()+"\r");
      }finally{
	        // Cleared on every call, whether it succeeds or not.
	        GV.portal_try_connect = false;
      }//try read
	        
   }//read_TCP_portal
	
    //----------------------------------------------------------------------------------------------
	//read data of I/O's for json message to browser:
	public static String get_module_config(){
		// Builds lines separated by CR, each a list of "||"-terminated fields in UI or DO order:
		// IMEI, module name, DO states, UI values, UI names, DO names, UI types, max, min, upper,
		// lower and units, then two firmware fields with no final CR.
		String configStrings = "";
	  	configStrings = GV.imei+"\r";
	  	configStrings += GV.moduleName+"\r";
    	//do status:
    	for(int x = 0; x < GV.nr_do; x++){
    		configStrings += GV.ar_doStatus[x]+"||";
    	}
    	configStrings+="\r";
    	//ui values:
    	for(int x = 0; x < GV.nr_ui; x++){
    		// AI values are recomputed through updateAiValue before they are read; a UI whose type
    		// is neither "AI" nor "DI" adds no field, so that line then has fewer fields than the
    		// type line.
    		if(GV.ar_uiType[x].equals("AI")){
    			updateAiValue(x);
    			configStrings += GV.ar_aiVal[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += GV.ar_diStatus[x]+"||";
    		}//if
    	}
    	configStrings+="\r";
    	//ui names:
    	for(int x = 0; x < GV.nr_ui; x++){
    		if(GV.ar_uiType[x].equals("AI")){
    			configStrings += GV.ar_aiName[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += GV.ar_diName[x]+"||";
    		}
    	}
    	configStrings+="\r";
    	//do names"
    	for(int x = 0; x < GV.nr_do; x++){
    		configStrings += GV.ar_doName[x]+"||";
    	}
    	configStrings+="\r";
    	//ui type:
    	for(int x = 0; x < GV.nr_ui; x++){
    		configStrings += GV.ar_uiType[x]+"||";
    	}
    	configStrings+="\r";
    	//max value:
    	for(int x = 0; x < GV.nr_ui; x++){
    		if(GV.ar_uiType[x].equals("AI")){
    			configStrings += GV.ar_aiMax[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			// DI inputs get fixed values here: 10 in this max row, and 0, 8, 2 and "D" in the
    			// min, upper, lower and unit rows below.
    			configStrings += 10+"||";
    		}
    	}
    	configStrings+="\r";
    	//min value:
    	for(int x = 0; x < GV.nr_ui; x++){
    		if(GV.ar_uiType[x].equals("AI")){
    			configStrings += GV.ar_aiMin[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += 0+"||";
    		}
    	}
    	configStrings+="\r";
    	//upper limit:
    	for(int x = 0; x < GV.nr_ui; x++){
    		if(GV.ar_uiType[x].equals("AI")){
    			configStrings += GV.ar_aiUpper[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += 8+"||";
    		}
    	}
    	configStrings+="\r";
    	//lower limit;
    	for(int x = 0; x < GV.nr_ui; x++){
    		if(GV.ar_uiType[x].equals("AI")){
    			configStrings += GV.ar_aiLower[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += 2+"||";
    		}
    	}
    	configStrings+="\r";
    	//AI unit:
    	for(int x = 0; x < GV.nr_ui; x++){
    		if(GV.ar_uiType[x].equals("AI")){
    			configStrings += GV.ar_aiUnit[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += "D"+"||";
    		}
    	}
    	configStrings+="\r";
		configStrings +=GV.firmwareVersion;
    	configStrings+="\r";
		configStrings +=GV.firmwareV;
    	
    	return configStrings;
    }//get_module_config
	
	//---------------------------------------------------------------------------------------
	public static String create_event_json(String evtMsg){
		// Unlike event_to_json, event_read is the string "0", the date is GV.fullTimeStamp rather
		// than the ISO form, and module_name is not added; after an exception, the fields put so
		// far are still returned.
		JSONObject msg_json = new JSONObject();
      	try{
      		msg_json.put("event_read","0"); 
      		msg_json.put("event_text",evtMsg);
      		msg_json.put("event_date",GV.fullTimeStamp);
      		msg_json.put("company_name",GV.webPortal_companyName);
      		msg_json.put("dashboard_name",GV.webPortal_dashboardName);
      		msg_json.put("imei",GV.imei);
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in TCP_portal create_event_json: "+e.toString()+"\r");
		}
		return msg_json.toString();
	}
	//---------------------------------------------------------------------------------------------
    //create all module I/O info for webportal:
    public static String get_module_io(){
    	
	  	//config
	  	String configStrings = GV.imei+"\r";
	  	//type
	  	configStrings += "||RALL||"+"\r";
    	//do status:
    	for(int x = 0; x < GV.nr_do; x++){
    		// Layout: IMEI, then "||RALL||", then the DO states, each line ended by CR, then the
    		// UI values with no closing CR; with two DO states a and b, that line reads a||b||.
    		configStrings += GV.ar_doStatus[x]+"||";
    	}
    	configStrings+="\r";
    	//ui values:
    	for(int x = 0; x < GV.nr_ui; x++){
    		// AI values are refreshed with updateAiValue first, DI states are sent as stored, and
    		// other types add nothing.
    		if(GV.ar_uiType[x].equals("AI")){
    			updateAiValue(x);
    			configStrings += GV.ar_aiVal[x]+"||";
    		}//if
    		if(GV.ar_uiType[x].equals("DI")){
    			configStrings += GV.ar_diStatus[x]+"||";
    		}//if
    	}
    	return configStrings;
    }//get_module_io
    
    //---------------------------------------------------------------
    private static void updateAiValue(int nr) {
    	try{
    		// Maps GV.ar_uiVal linearly onto the min-max span, with 1000 giving the max: min 0,
    		// max 10 and a raw value of 523 give 5.23.
    		GV.ar_aiVal[nr] = (GV.ar_aiMaxVal[nr]-GV.ar_aiMinVal[nr]) * (GV.ar_uiVal[nr]/1000.0)+GV.ar_aiMinVal[nr];
    		// Rounds to one decimal by adding 0.05 and truncating: (5.23+0.05)*10 = 52.8, cast to
    		// 52, result 5.2.
    		GV.ar_aiVal[nr]= (int)((GV.ar_aiVal[nr]+0.05)*10)/10.0; //round
    	}finally{
    		
    	}
    }
    
    //------------------------------------------------------------------------------
	public static void check_startup_message(){
		Diagnostics.System_out_println("+++++++++ tcp check startup msg\r");
		try{
			// An interrupt during TimerTask_0.startup_message is only printed, and the checks
			// below still run.
			TimerTask_0.startup_message();
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		   	     
		//inform users after module restart by firmware update or power cycle:
		if(GV.portal_fotap_confirm){
			//send message: NEW firm confirmation
			String jsonText = event_to_json("Firmware updated from: "+GV.old_fw+" to: "+GV.firmwareVersion); //create json event string 
		    // The firmware-change alert names the old and current firmware; both alerts are queued
		    // rather than sent, and their flags are left set here.
		    String TCPmsg = "~~INSERTEVENT~~"+GV.imei+"~~"+ jsonText+"~~alert~~";
			GV.tcp_buffer.addElement(TCPmsg);
    		GV.tcp_buffer_time = GV.tcp_buffer_time_val;
		}//if
		if(GV.portal_power_cycle_message){
			//             abnormal startup, type	
			String jsonText = event_to_json(GV.startupMessageText); //create json event string 
			// The abnormal-startup alert text comes from GV.startupMessageText.
			String TCPmsg = "~~INSERTEVENT~~"+GV.imei+"~~"+ jsonText+"~~alert~~";
			GV.tcp_buffer.addElement(TCPmsg);
			GV.tcp_buffer_time = GV.tcp_buffer_time_val;
		}//if
  
    }
	
	//--------------------------------------------------------------------------------------
    //create total JSON module info for webportal:
    public static String full_module_to_json(){
    	
  		// Sections are built separately and joined into module_info_json only at the end, so an
  		// exception anywhere before that returns the text of an empty JSON object.
  		JSONObject module_info_json = new JSONObject();
  		JSONObject module_changes_json = new JSONObject();
  		JSONArray extension_info_jarray = new JSONArray();
  		JSONArray extension_status_jarray = new JSONArray(); //array to store all extension status
  		JSONObject module_general_json = new JSONObject();
  		JSONObject module_parameters_json = new JSONObject(); //object to store all parameters (incl: various types)
  		JSONObject module_id_json = new JSONObject(); //object to store the module identification
  		// temp is reused for each "||" list and must be reset after every use; the loops below
  		// rely on that.
  		String temp = "";

    	String eventText = "";
    	String extension_Separator ="||";
    	try{
    		//add extension info:
    		if(GV.nr_extensions > 0){
    			// The status array is built in the same pass, with one entry per extension.
    			extension_status_jarray = ext_status_to_json();
    			for(int extension_nr=0; extension_nr < GV.nr_extensions; extension_nr++){
    				// Position in the per-type arrays; a negative value means no match, and then
    				// default names are used and the sections below that read per-type arrays are
    				// skipped.
    				int extension_pos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[extension_nr], GV.extensionType[extension_nr]);
    	    		JSONObject extension_json = new JSONObject();
    	    		String nr = Integer.toString(extension_nr);
    		        extension_json.put("extension_type", GV.extensionType[extension_nr]);
    		        if(GV.extensionModuleName[extension_nr] != null){
        		        extension_json.put("extension_name", GV.extensionModuleName[extension_nr]);
    		        }else{
        		        extension_json.put("extension_name", "extension");
    		        }
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-4DO")){
        	        //loop io names:
        			for(int x=0;x<4;x++){
        				// Missing or empty names fall back to the type prefix and a 1-based index,
        				// so an unnamed 4DO gives "DO1||DO2||DO3||DO4||".
        				if(extension_pos < 0 || GV.ext_4do_io_name[x][extension_pos] == null|| GV.ext_4do_io_name[x][extension_pos].length() == 0){
        					temp += "DO"+(x+1)+ extension_Separator;
        				}else{
        					temp += GV.ext_4do_io_name[x][extension_pos] + extension_Separator;
        				}//if
        			}//For           	
    		        }//if
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-10DI")){
        	        //loop io names:
        			for(int x=0;x<10;x++){
        				if(extension_pos < 0 || GV.ext_10di_io_name[x][extension_pos] == null || GV.ext_10di_io_name[x][extension_pos].length() == 0){
        					temp += "DI"+(x+1)+ extension_Separator;
        				}else{
        					temp += GV.ext_10di_io_name[x][extension_pos] + extension_Separator;
        				}//if
        			}//For           	
    		        }//if
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-8AI")){
        	        //loop io names:
        			for(int x=0;x<8;x++){
        				if(extension_pos < 0 || GV.ext_8ai_io_name[x][extension_pos] == null || GV.ext_8ai_io_name[x][extension_pos].length() == 0){
        					temp += "AI"+(x+1)+ extension_Separator;
        				}else{
        					temp += GV.ext_8ai_io_name[x][extension_pos] + extension_Separator;
        				}//if
        			}//For           	
    		        }//if
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-4AO")){
        	        //loop io names:
        			for(int x=0;x<4;x++){
        				if(extension_pos < 0 || GV.ext_4ao_io_name[x][extension_pos] == null || GV.ext_4ao_io_name[x][extension_pos].length() == 0){
        					temp += "AO"+(x+1)+ extension_Separator;
        				}else{
        					temp += GV.ext_4ao_io_name[x][extension_pos] + extension_Separator;
        				}//if
        			}//For           	
    		        }//if
    		        
    		        extension_json.put("extension_io_names", temp);
    		        // Cleared so the next extension starts with an empty name list.
    		        temp = "";
    		        extension_json.put("extension_address", Integer.toString(GV.extensionAddress[extension_nr]));
    		        // Added before the optional fields below; the array holds this same object and
    		        // the text is produced only at the end, so those later puts still appear.
    		        extension_info_jarray.put(extension_json);

    		        // One-shot times are added only for a 4DO found in the per-type arrays, with
    		        // one entry per channel.
    		        if(extension_pos >= 0 && GV.extensionType[extension_nr].equals("GSM-PRO-4DO")){
    	  		        //add one shot instruction time:
    	  		        String miliSeconds = "";
        				for(int x=0;x<4;x++){
        					miliSeconds = miliSeconds +  GV.ext_4do_one_shot_instruction_time[x][extension_pos] + extension_Separator;
        				}//For
        				extension_json.put("extension_one_shot", miliSeconds);
    		        }//if
    		        
    		        if(extension_pos >= 0 && GV.extensionType[extension_nr].equals("GSM-PRO-8AI")){
    	  		        //add ai parameters:
    	  		        String ai_min = "";
    	  		        String ai_max = "";
    	  		        String ai_hi = "";
    	  		        String ai_lo = "";
    	  		        String ai_unit = "";
        				for(int x=0;x<8;x++){
        					ai_min = ai_min +  GV.ext_8ai_io_min[x][extension_pos] + extension_Separator;
        					ai_max = ai_max +  GV.ext_8ai_io_max[x][extension_pos] + extension_Separator;
        					ai_hi = ai_hi +  GV.ext_8ai_io_upperlimit[x][extension_pos] + extension_Separator;
        					ai_lo = ai_lo +  GV.ext_8ai_io_lowerlimit[x][extension_pos] + extension_Separator;
        					// Units that are null, empty or a single space are sent as "V".
        					if(GV.ext_8ai_io_unit[x][extension_pos]!=null && 
        					GV.ext_8ai_io_unit[x][extension_pos].length()!=0 &&
        					!GV.ext_8ai_io_unit[x][extension_pos].equals(" ")){
        					ai_unit = ai_unit +  GV.ext_8ai_io_unit[x][extension_pos] + extension_Separator;
        					}else{
            					ai_unit = ai_unit +  "V" + extension_Separator;
        					}
        				}//For
        				extension_json.put("extension_ai_min", ai_min);
        				extension_json.put("extension_ai_max", ai_max);
        				extension_json.put("extension_ai_hi", ai_hi);
        				extension_json.put("extension_ai_lo", ai_lo);
        				extension_json.put("extension_ai_unit", ai_unit);
    		        }//if
    		        
    		        // Analog outputs get a fixed 0 to 10 V range and the unit V on all four
    		        // channels, whatever extension_pos is.
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-4AO")){
    		        	//min values: 0V
    		        	String ao_min= "";
    		        	String ao_max= "";
    		        	String ao_unit= "";
    		        	for(int x=0;x<4;x++){
    		        		ao_min+="0"+extension_Separator;
    		        	}
    		        	//max values: 10V
    		        	for(int x=0;x<4;x++){
    		        		ao_max+="10"+extension_Separator;
    		        	}
    		        	//unit:
    		        	for(int x=0;x<4;x++){
    		        		ao_unit+="V"+extension_Separator;
    		        	}
    		        	extension_json.put("extension_io_min", ao_min);
    		        	extension_json.put("extension_io_max", ao_max);
    		        	extension_json.put("extension_io_unit", ao_unit);
    		        }//if
    		        
    			}//for, extensions

    		}//if, extensions
    		
    		//status changed:
    		if(GV.nr_extensions > 0){
    		// One "0" per extension, and with more than one each is followed by "||": three
    		// extensions give "0||0||0||", one gives "0"; with none the key is left out.
    		for(int x = 0; x < GV.nr_extensions; x++){
    			if(GV.nr_extensions > 1) {
    				temp += "0"+extension_Separator;
    			}else{
    				temp += "0";
    			}
    		}//for
    		module_changes_json.put("extension_status_changed", temp);
    		temp = "";
    		}//if
    		
    		//UI HIGH
			for(int x=0; x < GV.nr_ui; x++){
				// These four lists cover every UI, DI ones included, reading the AI parameter
				// arrays at the same index.
				temp = temp + GV.ar_aiUpper[x]+extension_Separator;
			}//For
    		module_parameters_json.put("ai_hi", temp);
			temp = "";
			
    		//UI min
			for(int x=0; x < GV.nr_ui; x++){
				temp = temp + GV.ar_aiMin[x]+extension_Separator;
			}//For
    		module_parameters_json.put("ai_min", temp);
			temp = "";
    		//UI LO
			for(int x=0; x < GV.nr_ui; x++){
				temp = temp + GV.ar_aiLower[x]+extension_Separator;
			}//For
    		module_parameters_json.put("ai_lo", temp);
			temp = "";
    		//UI MAX
			for(int x=0; x < GV.nr_ui; x++){
				temp = temp + GV.ar_aiMax[x]+extension_Separator;
			}//For
    		module_parameters_json.put("ai_max", temp);
			temp = "";
			//UI names (incl DI names)
			for(int x=0; x<GV.nr_ui; x++){
				// Names follow each UI's type; a type other than AI or DI adds no entry.
				if(GV.ar_uiType[x].equals("AI")){
					temp+=GV.ar_aiName[x]+extension_Separator;
				}//if
				if(GV.ar_uiType[x].equals("DI")){
					temp+=GV.ar_diName[x]+extension_Separator;
				}//if
			}//for
			module_parameters_json.put("ui_name", temp);
			temp = "";
			//DO names
			for(int x=0; x < GV.nr_do; x++){
				temp = temp + GV.ar_doName[x]+extension_Separator;
			}//For
			module_parameters_json.put("do_name", temp);
			temp = "";
			//AI UNIT
			for(int x=0; x < GV.nr_ui; x++){
				temp = temp + GV.ar_aiUnit[x]+extension_Separator;
			}//For
			module_parameters_json.put("ai_unit", temp);
			temp = "";
			//UI type:
			for(int x=0; x < GV.nr_ui; x++){
				temp = temp + GV.ar_uiType[x]+extension_Separator;
			}
			module_parameters_json.put("ui_type", temp);
			temp = "";

			//do instruction time:
			for(int x=0; x < GV.nr_do; x++){
				// One-shot time and ring toggle lists follow DO order, one entry per output.
				temp = temp + GV.ar_doInstrShotTime[x]+extension_Separator;
			}//For
			module_parameters_json.put("default_one_shot", temp);
			temp = "";
			//do ring toggle:
			for(int x=0; x < GV.nr_do; x++){
				temp = temp + GV.ar_doRingToggle[x]+extension_Separator;
			}//For
			module_parameters_json.put("ring_used", temp);
			temp = "";
			   
			//counter inf:
			if(GV.counter_activate){ 
				String timeVal = GV.fullTimeStamp;
				module_parameters_json.put("counter_name", GV.counter_name);
				module_parameters_json.put("counter_unit", GV.counter_unit);
				module_parameters_json.put("counter_ppu", Double.toString(GV.counter_ppu));
				module_parameters_json.put("counter_threshold", Integer.toString(GV.counter_threshold));
					//use side timestamp:
					module_parameters_json.put("counter_timestamp", timeVal); 
					module_parameters_json.put("counter_start_timestamp",GV.counter_date);
			}
			//JSON  MODULE GENERAL
			module_id_json.put("counter_activated", GV.counter_activate);
      		module_id_json.put("module_type",GV.appDeviceName);
      		module_id_json.put("modem_type",GV.modemType);
      		module_id_json.put("fw",GV.firmwareVersion);
	    	module_id_json.put("nr_extensions",Integer.toString(GV.nr_extensions));
	     	if(GV.nr_extensions>0){
	    		for(int x = 0; x < GV.nr_extensions; x++){
	      			// Same joining rule as extension_status_changed: "||" follows each type only
	      			// when there are two or more.
	      			if(GV.nr_extensions > 1){
	      				eventText = eventText + GV.extensionType[x] + "||"; 
	      			}else{
	            	    eventText = eventText + GV.extensionType[x]; 
	      			}//if
	    		}//for
	      		module_id_json.put("extension_types",eventText);
     		}//if
    		eventText = "";
    		module_id_json.put("last_activity_module",GV.fullTimeStamp);
    		module_id_json.put("imei",GV.imei);
    		module_id_json.put("module_name",GV.moduleName);
    		module_id_json.put("location",GV.moduleLocation_LAT+","+GV.moduleLocation_LON);
    		// reg_date and both last-activity fields all take the current timestamp.
    		module_id_json.put("reg_date",GV.fullTimeStamp);
    		module_id_json.put("phone_nr",GV.moduleOwnNr);
    		module_id_json.put("last_activity_app",GV.fullTimeStamp);
    		module_id_json.put("company_name",GV.webPortal_companyName);
    		module_id_json.put("dashboard_token",GV.webPortal_dashboardToken);
    		module_id_json.put("dashboard_name",GV.webPortal_dashboardName);
      		
      		//MODULE STATUS:
    		JSONObject module_status_json = status_to_json();
    		
			//MODULE CHANGES:
      		module_changes_json.put("event_status_changed","0");
      		
      		module_changes_json.put("module_status_changed","0");
      		
			// Joined last; the status section comes from status_to_json, which also reads the
			// counter records.
			module_info_json.put("imei", GV.imei);
			module_info_json.put("dashboard_name", GV.webPortal_dashboardName);
			module_info_json.put("connected", true);
			module_info_json.put("autorefresh", false);
			module_info_json.put("module_id", module_id_json);
			module_info_json.put("module_params", module_parameters_json);
			module_info_json.put("module_status", module_status_json);
			module_info_json.put("module_extensions", extension_info_jarray); 
			module_info_json.put("extension_status", extension_status_jarray);
			module_info_json.put("module_changes", module_changes_json);
    		}catch(Exception e){
    			Diagnostics.System_out_println("Exception found in HTTP_app full_module_to_json: "+e.toString()+"\r");
    		}

		return module_info_json.toString();
    }//full_module_to_json
    
    //--------------------------------------------------------------------------------------
    public static JSONObject status_to_json(){
    	JSONObject m_status_json = new JSONObject();
    	String extension_Separator = "||";
    	String temp = "";
    	try{
    		//counter:
    		if(GV.counter_activate){ 
				// Counter values are stored as text in RMS records; a record that is not a number
				// throws, and the catch then returns the object without the counter and I/O keys.
				String counterVal = RMS.read_record(RMS.eep_counter_val,"RMS_COUNTER");
				String counterDayVal = RMS.read_record(RMS.eep_counter_day,"RMS_COUNTER");
				String counterDayPreVal = RMS.read_record(RMS.eep_counter_pre_day,"RMS_COUNTER");
				// Total = stored total + stored day count + live GV.counter_val, rounded to two
				// decimals, then divided by pulses per unit: 100 + 20 + 5 = 125 pulses at ppu 10
				// gives 12.5.
				double counterValDouble =  Double.parseDouble(counterVal) + Double.parseDouble(counterDayVal);
				double counter =counterValDouble+GV.counter_val;
				counter = (int)((counter+.005)*100)/100D;

				// The day value is the stored day count plus the live count, without rounding: 20
				// + 5 = 25 gives 2.5 at ppu 10; the previous day uses its stored value alone.
				double counter_day_value =Double.parseDouble(counterDayVal)+GV.counter_val;
				m_status_json.put("counter_value",Double.toString(counter/GV.counter_ppu));
				m_status_json.put("counter_day_value",Double.toString(counter_day_value/GV.counter_ppu));
				m_status_json.put("counter_pre_day_value",Double.toString(Double.parseDouble(counterDayPreVal)/GV.counter_ppu));
    		}

    		//UI val:
    		for(int x=0; x < GV.nr_ui; x++){
    			//DIN || AIN status
    			if(GV.ar_uiType[x].equals("AI")){
    				// Recalculated here through MUX_ADC.calculate_ai, while get_module_io and
    				// get_module_config use updateAiValue instead.
    				MUX_ADC.calculate_ai(x);
    				temp = temp + GV.ar_aiVal[x]+extension_Separator;
    			}//if
    			if(GV.ar_uiType[x].equals("DI")){
    				temp = temp + GV.ar_diStatus[x]+extension_Separator;
    			}//if
    		}//for ()
    		m_status_json.put("ui_val", temp);
    		temp = "";

			//DO val:
			for(int x=0; x < GV.nr_do; x++){
				temp = temp + GV.ar_doStatus[x]+extension_Separator;
			}//For
			m_status_json.put("do_val", temp);
			temp = "";
			
    	}catch(Exception e){
			Diagnostics.System_out_println("Exception found in HTTP_app status_to_json: "+e.toString()+"\r");
		}
		return m_status_json;
    }//status_to_json
    
    //--------------------------------------------------------------------------------------
    public static JSONArray ext_status_to_json(){
    	JSONArray m_ext_status_jarray = new JSONArray();
    	String extension_Separator = "||";
    	String temp = "";
    	try{

    		if(GV.nr_extensions > 0){
    			//loop all extensions:
    			for(int extension_nr=0; extension_nr < GV.nr_extensions; extension_nr++){
    				JSONObject extension_status_json = new JSONObject();
    	    		String nr = Integer.toString(extension_nr);
    	    		temp = "";
    				// A negative extension_pos leaves the AI and AO status empty; DO and DI status
    				// does not use it.
    				int extension_pos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[extension_nr], GV.extensionType[extension_nr]);
    				
    		    	//EXTENSION DO status:
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-4DO")){
    		        	// Bits come from GV.ar_modbusValue at the extension's list index, not its
    		        	// per-type position.
    		        	temp = full_binary_string(extension_nr);
    		        }//if
    		        
    		    	//EXTENSION DI status:
    		        if(GV.extensionType[extension_nr].equals("GSM-PRO-10DI")){
    		        	temp = full_binary_string(extension_nr);
    		        }//if
    		        
    		    	//EXTENSION AI status:
    		        if(extension_pos >= 0 && GV.extensionType[extension_nr].equals("GSM-PRO-8AI")){
    		        	temp = "";
    		        	for(int x=0;x<8;x++){
    		        		// Each of the eight channels is converted by ext_8ai.calculate_ai8
    		        		// from the raw status at this position.
    		        		double ai = ext_8ai.calculate_ai8(GV.ext_8ai_io_status[extension_pos][x], x, extension_pos);
    		        		temp = temp + ai + extension_Separator;
    		        	}//for
    		        }//if
    		        
    		    	//EXTENSION AO status:
    		        if(extension_pos >= 0 && GV.extensionType[extension_nr].equals("GSM-PRO-4AO")){
    		        	temp = "";
    		        	for(int x=0;x<4;x++){
    		        		//0.1volt precision:
    		        		double d = (GV.ext_4ao_io_status[extension_pos][x]/100.0);
    		        		d= (int)((d+0.05)*10)/10.0;
    		        		temp = temp + d + extension_Separator;
    		        	}//for
    		        }//if

			        // A type not handled above leaves the status empty, since temp is reset at the
			        // start of each pass.
			        extension_status_json.put("extension_address", Integer.toString(GV.extensionAddress[extension_nr]));
			        extension_status_json.put("status", temp);
			        m_ext_status_jarray.put(extension_status_json);
    			}//for
    		}//if
    	}catch(Exception e){
			Diagnostics.System_out_println("Exception found in HTTP_app status_to_json: "+e.toString()+"\r");
		}
		return m_ext_status_jarray;
    }//ext_status_to_json
    
    //---------------------------------------------------------------------------------------
  	public static synchronized String full_binary_string(int extension_nr){
   		String temp = "";
		String binar="";
		String separator="||";
		// Renders the extension's value as one "||"-terminated bit per I/O, lowest bit first.
		binar = Integer.toBinaryString(GV.ar_modbusValue[extension_nr]);
		// Pads to GV.extensionNrIo digits; a value with more bits than that is kept whole.
		int verschil = GV.extensionNrIo[extension_nr]-binar.length();
		//pad with leading zeros up to the number of io's:
		if(verschil > 0) {
			for(int r = 0; r<verschil; r++) {
				binar = "0"+binar;
			}
		}//if
			//reverse number: correct correspondance to extension io's:
		for(int r=binar.length()-1;r>=0;r--) {
			temp = temp + binar.charAt(r) + separator;
		}
		return temp;
  	}//full_binary_string




	//split string by delimiter:
	public static synchronized String[] split(String strString, String strDelimiter){
		// Splits at every occurrence of the delimiter text and keeps empty pieces: "a~~b~~" with
		// "~~" gives a, b and an empty last item, and text without the delimiter gives a one-item
		// array.
		Vector vec = new Vector();
		String[] strArray = null;
		try{
			int iCounter = 0;
			//Store each part before a delimiter:
			for (int iIndexOfDelimiter = strString.indexOf(strDelimiter); iIndexOfDelimiter >= 0; iIndexOfDelimiter = strString.indexOf(strDelimiter)) {
				vec.addElement(strString.substring(0,iIndexOfDelimiter));  
				strString = strString.substring(iIndexOfDelimiter + strDelimiter.length());
			}
			//Add the rest after the last delimiter.
			vec.addElement(strString); 
			//Copy vector's contents to strArray.
			strArray = new String[vec.size()];
			if (vec.size() > 0) {
				for (iCounter = 0; iCounter < vec.size(); iCounter++) {
					strArray[iCounter] = (String) vec.elementAt(iCounter);
				}
			} 
		}catch(Exception e){
			// On an exception, such as a null input, the error is printed and null is returned
			// because strArray was never assigned.
			System.out.println("Exception found in FileHandler split: "+e.toString()+"\r");
		}finally{

		}
		//  Return array of strings.
		return strArray;
	}//split

	//-----------------------------------------------------------------------------------------------------------
	public static String event_to_json(String eventMsg){
		// Payload of every INSERTEVENT frame in this class: event_read is the boolean false and
		// the date is GV.ISO_fullTimeStamp.
		JSONObject jsonObj = new JSONObject();

		try{
			jsonObj.put("event_read",false);
			jsonObj.put("event_text",eventMsg);
			jsonObj.put("event_date",GV.ISO_fullTimeStamp);
			jsonObj.put("company_name",GV.webPortal_companyName);
			jsonObj.put("module_name",GV.moduleName);
			jsonObj.put("dashboard_name",GV.webPortal_dashboardName);
			jsonObj.put("imei",GV.imei);
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in HTTP_app event_to_json: "+e.toString()+"\r");
		}

		return jsonObj.toString();
	}//event_to_json

	//------------------------------------------------------------------------
	public static String diagn_string(){
		 String ret = "";
		 String err_str = "";
 		 String ext_str = "";
		String radioStr = ""; //null,2g,3g,4g
		// Codes 0, 3 and 7 give 2G, E and 4G, codes 2 and 4 to 6 give 3G, and -1 gives "null"; any
		// other code leaves the label empty.
		if(GV.radioAccesTechnology == 0){
			radioStr = "2G";
		}else if(GV.radioAccesTechnology == 2){
			radioStr = "3G";
		}else if(GV.radioAccesTechnology == 3){
			radioStr = "E";
		}else if(GV.radioAccesTechnology == 4){
			radioStr = "3G";
		}else if(GV.radioAccesTechnology == 5){
			radioStr = "3G";
		}else if(GV.radioAccesTechnology == 6){
			radioStr = "3G";
		}else if(GV.radioAccesTechnology == 7){
			radioStr = "4G";
		}else if(GV.radioAccesTechnology == -1){
			radioStr = "null";
		}//if
		//overrule radioStr when mobile data is off:
		if(GV.mobileData.equalsIgnoreCase("false")){
			// The label is forced to "null" when mobile data is reported as "false", whatever the
			// code.
			radioStr = "null";
		}
	    
		//read error msg's:
		for (int i = 0; i<GV.ar_errors.length; i++){
			// Error texts are joined with no separator between them.
			err_str += GV.ar_errors[i];
		}//for

		//read Extensions:
		for (int i = 0; i<GV.nr_extensions; i++){
			ext_str += GV.extensionType[i]+" ("+GV.extensionAddress[i] + ")";
			if (GV.nr_extensions>1){
				ext_str += "^^";
			}//if
		}//for

	    // Refreshes the stored signal strength before it goes into the status line.
	    GV.signalStrength = GSM.get_signal_strength();
	    Counter.get_full_counter_val();
        // Field order after MODULESTATUS: carrier, signal, errors, radio label,
        // latitude,longitude, then a fixed "0.0".
        ret = "||MODULESTATUS||"+GV.carrierName+"||"+GV.signalStrength+"||"+err_str+"||"+radioStr+"||"+GV.moduleLocation_LAT+","+GV.moduleLocation_LON+"||"+"0.0"+"||"; 
        return ret; 
    }
	
	public static void refresh_ai_values(){
		
  			//send IOSTAT if available
  			boolean hasAi = false;
  			// Scans every UI, and one AI is enough to queue the main-unit IOSTAT JSON.
  			for(int x = 0; x < GV.nr_ui; x++){
  				if(GV.ar_uiType[x].equals("AI")){
  					hasAi=true;
  				}
  			}
  			if(hasAi){
  				String IOSTATStr = status_to_json().toString();
  				String TCPmsg = "~~IOSTAT~~"+GV.imei+"~~"+ IOSTATStr+"~~";
  				GV.tcp_buffer.addElement(TCPmsg);
  			}

  			//EXT_IOSTAT for all exts with ai:
  			for(int x = 0; x<GV.nr_extensions; x++) {
  				if(GV.extensionType[x].equals("GSM-PRO-8AI")) {
  	      			// The EXTIOSTAT frame carries the address read from GV.ext_8ai_address at the
  	      			// per-type position.
  	      			int extension_pos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[x], GV.extensionType[x]);
  	  				//send IOSTATStr:
  	  				String IOSTATStr = ext_8ai.ai8_status_string(extension_pos);
  	  				String TCPmsg = "~~EXTIOSTAT~~"+GV.imei+"~~"+IOSTATStr+"~~"+GV.ext_8ai_address[extension_pos]+"~~";
  	  				GV.tcp_buffer.addElement(TCPmsg);
  	  			}//if
  			}//for
  			// The queue timer is reset even when nothing was queued.
  			GV.tcp_buffer_time = GV.tcp_buffer_time_val;
    }	
	
	public static void refresh_all_values(){
		int extension_pos = 0;
		// The main-unit IOSTAT frame is always queued first, before any extension frames.
		String IOSTATStr = status_to_json().toString();
    	String TCPmsg = "~~IOSTAT~~"+GV.imei+"~~"+IOSTATStr+"~~";
	    GV.tcp_buffer.addElement(TCPmsg);
    	
		//EXT_IOSTAT for all extensions:
		for(int x = 0; x<GV.nr_extensions; x++) {
			// Status text is picked by type; a type matching none of the four keeps the text from
			// the previous pass, or the main IOSTAT JSON on the first pass.
			extension_pos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[x], GV.extensionType[x]);
			if(GV.extensionType[x].equals("GSM-PRO-10DI")) {
	 			IOSTATStr = ext_10di.di10_status_string(extension_pos);
			}
			if(GV.extensionType[x].equals("GSM-PRO-8AI")) {
	 			IOSTATStr = ext_8ai.ai8_status_string(extension_pos);
			}
			if(GV.extensionType[x].equals("GSM-PRO-4DO")) {
				// For a 4DO the per-type position is turned back into a list index through its
				// Modbus address, because full_binary_string reads GV.ar_modbusValue by list
				// index.
				IOSTATStr = full_binary_string(Extensions.get_extension_pos_by_modbus_address(GV.ext_4do_address[extension_pos]));
			}
			if(GV.extensionType[x].equals("GSM-PRO-4AO")) {
				IOSTATStr = ext_4ao.ao4_status_string(extension_pos);
			}
			// The address here comes from GV.extensionAddress[x], whereas refresh_ai_values reads
			// it from the per-type address array.
			TCPmsg = "~~EXTIOSTAT~~"+GV.imei+"~~"+IOSTATStr+"~~"+GV.extensionAddress[x]+"~~";
	    	GV.tcp_buffer.addElement(TCPmsg);
		}//for
			
		GV.tcp_buffer_time = GV.tcp_buffer_time_val;
	}

}//TCP_portal
