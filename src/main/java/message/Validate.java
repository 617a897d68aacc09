/*
 * Decides whether an incoming sender may command the device by normalizing the sender string and
 * comparing it with phone-number lists held in GV: admin users, per-output users, extension users
 * and per-extension I/O users. Each method strips a leading "0", then drops the first four
 * characters of a "+"-prefixed number. It accepts a stored entry that equals the result or ends
 * with it, provided the result is longer than six characters. Each method logs its verdict through
 * Diagnostics and returns it without changing GV.
 */
package message;

import main.Diagnostics;
import main.GV;

public class Validate{
	
	/**
	 * Also accepts the module's own number, which gets its own log line. The channel names TCP,
	 * DEBG and USB are checked only inside the loop, so they pass only when at least one admin
	 * user is configured.
	 */
	public static boolean validate_sender_admin(String sender){
		boolean ret = false;
		boolean reply_to_self = false;
		
		// The "0" check runs first. For example, "0612345678" becomes "612345678", which matches a
		// stored "+12612345678" by suffix.
		if(sender.startsWith("0")){
			sender = sender.substring(1);
		}

		if(sender.startsWith("+")){
			// Removes the plus and the next three characters, so "+12345678901" becomes
			// "45678901".
			sender = sender.substring(4);
		}
		
		for(int x = 0; x < GV.nrAdminUsers; x++){
			// The length floor keeps short strings such as "5678" from matching every stored
			// number that ends with them.
			if(sender.length() > 6 && (sender.equals(GV.adminUser[x]) || GV.adminUser[x].endsWith(sender))){
				ret = true;
				break;
			}else{
				if(sender.equals("TCP") || sender.equals("DEBG") || sender.equals("USB")) {
					ret = true;
					break;
				}
			}
		}		
		// Checked after the loop whatever its outcome. reply_to_self only selects the log message.
		if(sender.length() > 6 && (sender.equals(GV.moduleOwnNr) || GV.moduleOwnNr.endsWith(sender))){
			ret = true;
			reply_to_self = true;
		}
		if(!ret){
			Diagnostics.System_out_println("admin number not ok.\r\n");
		}else{
			if(reply_to_self){
				Diagnostics.System_out_println("Reiceived from own number: ok.\r\n");
			}else{
				Diagnostics.System_out_println("admin number ok.\r\n");	
			}
		}		
		return ret;
	}

	/**
	 * output selects the row of GV.ar_doUser, while the loop bound GV.nr_Users is the same for
	 * every row.
	 */
	public static boolean validate_do_sender(String sender, int output){
		boolean ret = false;
		
		// Senders of seven characters or fewer are rejected before any normalization.
		if(sender.length()>6){
			if(sender.startsWith("0")){
				sender = sender.substring(1);
			}
	
			if(sender.startsWith("+")){
				sender = sender.substring(4);
			}
			
			for(int x = 0; x < GV.nr_Users; x++){
				if(sender.length() > 6 && (sender.equals(GV.ar_doUser[output][x]) || GV.ar_doUser[output][x].endsWith(sender))){
					ret = true;
					break;
				}else{
					if(sender.equals("TCP") || sender.equals("DEBG")){
						ret = true;
						break;
					}
				}
			}
		}
		if(!ret){
			Diagnostics.System_out_println("number not ok for internal do.\r\n");
		}else{
			Diagnostics.System_out_println("number ok for internal do.\r\n");	
		}		
		return ret;
	}

	public static boolean validate_ext_do_sender(String sender, int output){
		boolean ret = false;
		
		if(sender.length()>6){
			if(sender.startsWith("0")){
				sender = sender.substring(1);
			}
	
			if(sender.startsWith("+")){
				sender = sender.substring(4);
			}
			
			// The user count comes per output from GV.nrExtensionUsers, unlike the shared bound in
			// validate_do_sender.
			for(int x = 0; x < GV.nrExtensionUsers[output]; x++){
				if(sender.length() > 6 && (sender.equals(GV.extensionUser[output][x]) || GV.extensionUser[output][x].endsWith(sender))){
					ret = true;
					break;
				}else{
					if(sender.equals("TCP") || sender.equals("DEBG")){
						ret = true;
						break;
					}
				}
			}
		}
		if(!ret){
			Diagnostics.System_out_println("number not ok for FULL external do\r\n");
		}else{
			Diagnostics.System_out_println("number ok for FULL external do\r\n");	
		}		
		return ret;
	}
	
	/**
	 * extension and index address a two-level table of user lists and counts. index is logged
	 * one-based.
	 */
	public static boolean validate_ext_do_sender_io(String sender, int extension, int index){
		boolean ret = false;
		
		if(sender.length()>6){
			if(sender.startsWith("0")){
				sender = sender.substring(1);
			}
	
			if(sender.startsWith("+")){
				sender = sender.substring(4);
			}
			
			for(int x = 0; x < GV.nrExtensionUsers_io[extension][index]; x++){
				if(sender.length() > 6 && (sender.equals(GV.extensionUser_io[extension][index][x]) || GV.extensionUser_io[extension][index][x].endsWith(sender))){
					ret = true;
					break;
				}else{
					if(sender.equals("TCP") || sender.equals("DEBG")){
						ret = true;
						break;
					}
				}
			}
		}
		if(!ret){
			Diagnostics.System_out_println("number not ok for external do io" + (index +1) + "\r\n");
		}else{
			Diagnostics.System_out_println("number ok for external do io" + (index +1) + "\r\n");	
		}		
		return ret;
	}
	
	/**
	 * Uses the same lists and rules as validate_ext_do_sender_io; only the log text differs.
	 */
	public static boolean validate_ext_ao_sender_io(String sender, int extension, int index){
		boolean ret = false;
		
		if(sender.length()>6){
			if(sender.startsWith("0")){
				sender = sender.substring(1);
			}
	
			if(sender.startsWith("+")){
				sender = sender.substring(4);
			}
			
			for(int x = 0; x < GV.nrExtensionUsers_io[extension][index]; x++){
				if(sender.length() > 6 && (sender.equals(GV.extensionUser_io[extension][index][x]) || GV.extensionUser_io[extension][index][x].endsWith(sender))){
					ret = true;
					break;
				}else{
					if(sender.equals("TCP")  || sender.equals("DEBG")){
						ret = true;
						break;
					}
				}
			}
		}
		if(!ret){
			Diagnostics.System_out_println("number not ok for external ao io" + (index +1) + "\r\n");
		}else{
			Diagnostics.System_out_println("number ok for external ao io" + (index +1) + "\r\n");	
		}		
		return ret;
	}		
}
