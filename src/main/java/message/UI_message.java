package message;

import main.Diagnostics;
import main.GV;

/**
 * Drains GV.UI_buffer once and turns each entry into queued SMS entries and at most one mail. An
 * entry is a one-digit UI index followed by the text.
 */
public class UI_message implements Runnable{
	
		
	public UI_message(){
	}

	public void run(){		
		Diagnostics.System_out_println("creating UI messages\r");
		
		String[] msg = null;
		String sender = "";		
		
		// Both flags stay raised until the finally block lowers them, even after an exception.
		GV.clearing_buffer = true;			
		GV.UI_buffer_clear= true;			
		// The buffer is copied and then emptied, so entries added after this point wait for the
		// next run.
		msg = new String[GV.UI_buffer.size()];
		GV.UI_buffer.copyInto(msg);
		GV.UI_buffer.removeAllElements();

		try{				
			boolean need_mail_service = false;	
			for(int loop= 0; loop<msg.length; loop++){
				String message = msg[loop];
				need_mail_service = false;
				// Only the first character is the index, so only indexes 0 to 9 are possible.
				// "3Door open" gives index 3 and the text "Door open". A non-digit first character
				// throws to the outer catch, and the rest of the copied entries are not processed.
				int index = Integer.parseInt(message.substring(0,1));
				for (int user = 0; user < GV.nr_Users; user++){	 
					if(GV.ar_uiUser[index][user].indexOf("null") < 0){ //not reading empty numbers
						if(GV.ar_uiUser[index][user].indexOf("@")< 0){ // no mail address
							if(GV.ar_uiConfirm[index].equalsIgnoreCase("false")){
								Diagnostics.System_out_println(user + " - create and queue sms: " + index + " - " + GV.ar_nrUiUsers[index] + "\r");
								GV.sms_buffer.addElement(GV.ar_uiUser[index][user] + "||" + message.substring(1) + "||false||");
								GV.sms_buffer_time = GV.sms_buffer_time_val;
							}else{
								// With confirmation on, only the first qualifying number gets the
								// SMS and starts the sequence. ar_ConfirmingFirst stays true for
								// the rest of this user loop, so later numbers are skipped.
								if(!GV.ar_ConfirmingFirst[index]){
									GV.confirmingSequence = true;
									Diagnostics.System_out_println("create and queue first sms, start confirmation sequence.\r\n");
									GV.ar_confirmMessageText[index] = message.substring(1);
									GV.ar_confirmSender[index] = GV.ar_uiUser[index][user];									
									Diagnostics.System_out_println("UI: " + index);
									GV.sms_buffer.addElement(GV.ar_uiUser[index][user] + "||" + GV.ar_confirmMessageText[index] + "||false||");
									GV.sms_buffer_time = GV.sms_buffer_time_val;
									GV.ar_uiConfirmSendUserNr[index] = 1;
									GV.ar_ConfirmingFirst[index] = true;
									GV.ar_uiConfirmSendTimestamp[index] = System.currentTimeMillis();
									GV.ar_Confirming[index] = true;
									GV.ar_img_uiConfirmReps[index] = 0;
								}
							}
						}
						if(GV.ar_uiUser[index][user].indexOf("@")>= 0){ //wel een mail address
							if(sender.indexOf("@") >= 0){
								sender = sender + GV.ar_uiUser[index][user] + ",";
							}else{
								sender = GV.ar_uiUser[index][user] + ",";
							}
							need_mail_service = true;
						}
					}
				}

				// This reset lets the next entry with the same index start a new sequence.
				GV.ar_ConfirmingFirst[index] = false; //Moet onderaan ivm bovenstaande check.

				if(need_mail_service){
						Diagnostics.System_out_println("create and queue mail\r");
						// Drops the trailing comma: "a@x,b@y," becomes "a@x,b@y".
						sender = sender.substring(0, sender.length()-1);
						Diagnostics.System_out_println("sendMailTo: " +sender + "\r");
						// All mail addresses of this entry share one mail.
						GV.mail_buffer.addElement(GV.smtpFrom + "||" + sender + "||" + GV.smtpDefaultSubject + "||" + message.substring(1) + "||null||null||false||null||");
						GV.mail_buffer_time = GV.mail_buffer_time_val;
						sender = "";
				}				
			}
		}catch(Exception e){
			Diagnostics.System_out_println("Exception found in create_ui_message: " + e.toString() + "\r");				
		}finally{
			GV.clearing_buffer = false;
			GV.UI_buffer_clear= false;
		}
	}
}
