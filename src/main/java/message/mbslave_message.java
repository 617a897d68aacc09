/*
 * Drains GV.mbslave_buffer, whose entries are slave numbers as text, and sends each slave's
 * message to that slave's configured recipients. Each recipient without "@" gets its own SMS
 * record in GV.sms_buffer. Recipients with "@" are joined into one comma-separated list that
 * yields a single mail record in GV.mail_buffer. Queuing a record resets the matching buffer timer
 * to its preset value.
 */
package message;

import main.Diagnostics;
import main.GV;

public class mbslave_message implements Runnable{
		
		
		public mbslave_message(){
		}
		
		public void run(){
			
			int slave = -1;
			String sender = "";
			boolean need_mail_service = false;	
			
			
			GV.clearing_buffer = true;			
			Diagnostics.System_out_println("clearing mbslave buffer\r");
			
			// Copies the Vector into an array so the loop works on a fixed snapshot after the
			// buffer is emptied.
			String[] msg = new String[GV.mbslave_buffer.size()];
			GV.mbslave_buffer.copyInto(msg);
	        try{				
				GV.mbslave_buffer.removeAllElements();
				
		        for(int loop= 0; loop<msg.length; loop++){
		        	String index = msg[loop];
					Diagnostics.System_out_println("creating mbslave messages: " + index + "\r");
						// A non-numeric entry throws here, outside the inner try, so the outer
						// handler catches it and the remaining entries are not processed.
						slave = Integer.parseInt(index);

					sender = "";
					try{
						need_mail_service = false;	
						for (int susr = 0; susr < GV.ar_nrMbslaveUsers[slave]; susr++){	 
							// Recipients containing the text "null" are treated as unset and
							// skipped.
							if(GV.ar_mbslave_message_user[slave][susr].indexOf("null") < 0){ //not reading empty numbers
								if(GV.ar_mbslave_message_user[slave][susr].indexOf("@")< 0){ // no mail address
									// SMS record fields are separated by "||": recipient, message
									// text, then "false".
									GV.sms_buffer.addElement(GV.ar_mbslave_message_user[slave][susr] + "||" + GV.mbslave_message[slave] + "||false||");
									GV.sms_buffer_time = GV.sms_buffer_time_val;
								}
								if(GV.ar_mbslave_message_user[slave][susr].indexOf("@")>= 0){ //wel een mail address
									// The first address replaces the empty string and later ones
									// append. For example, "a@x" and "b@y" build "a@x,b@y,", and
									// the trailing comma is removed before queuing.
									if(sender.indexOf("@") >= 0){
										sender = sender + GV.ar_mbslave_message_user[slave][susr] + ",";
									}else{
										sender = GV.ar_mbslave_message_user[slave][susr] + ",";
									}
									need_mail_service = true;
								}
							}
						}				
						
						if(need_mail_service){
							Diagnostics.System_out_println("create and queue mail\r");
							sender = sender.substring(0, sender.length()-1);
							Diagnostics.System_out_println("sendMailTo: " +sender + "\r");
							GV.mail_buffer.addElement(GV.smtpFrom + "||" + sender + "||" + GV.smtpDefaultSubject + "||" + GV.mbslave_message[slave] + "||null||null||false||null||");
							GV.mail_buffer_time = GV.mail_buffer_time_val;
						}
					}catch(Exception e){
						Diagnostics.System_out_println("Exception found in process_mbslave_message: " + e.toString() + "\r");		
					}finally{
						// Runs after every entry, so clearing_buffer is already false while later
						// slaves are still being queued.
						GV.clearing_buffer = false;
						GV.mbslave_buffer_clear = false;				
					}
		        }
			}catch(Exception e){
				Diagnostics.System_out_println("Exception found in ext_10di run: " + e.toString() + "\r");		
			}finally{
				GV.clearing_buffer = false;
				GV.mbslave_buffer_clear = false;				
			}
		}
}
