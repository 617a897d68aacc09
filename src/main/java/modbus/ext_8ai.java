package modbus;

import app.Api;

import hardware.GPIO;

import java.util.Vector;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class ext_8ai implements Runnable
{
	public ext_8ai (String as_name) //constructor
	{

	}//end constructor

	public void run()
	{
		GV.clearing_buffer = true;
		Diagnostics.System_out_println ("clearing external 8ai buffer\r");
		String buffer_entry = "";
		String[] ReceiveValues = null;
		// The buffer is copied and then emptied, so entries added while this loop runs stay in the
		// buffer for the next run.
		String[] LocalArray = new String[GV.ext_8ai_buffer.size()];
		GV.ext_8ai_buffer.copyInto(LocalArray);
		try
		{
			 	GV.ext_8ai_buffer.removeAllElements(); // removes all elements from the buffer
				for(int i=0; i<LocalArray.length; i++)
				{
					buffer_entry = LocalArray[i];
					ReceiveValues = split(buffer_entry,"||");
					// Each entry needs at least five "||" fields. A shorter entry or a non-numeric
					// field throws, and the catch below ends the loop for the rest of the
					// snapshot, which was already removed from the buffer.
					process_ai_val(ReceiveValues[0], ReceiveValues[1], ReceiveValues[2], ReceiveValues[3], ReceiveValues[4]);
				}
				GV.clearing_buffer = false;
				GV.ext_8ai_buffer_clear = false;
		}
		catch (Exception er1)
		{
			Diagnostics.System_out_println ("Exception found in ext_8ai run: " + er1.toString() + "\r");
			GV.clearing_buffer = false;
			GV.ext_8ai_buffer_clear = false;
		}
		finally
        {
			GV.clearing_buffer = false;
			GV.ext_8ai_buffer_clear = false;
        }
	}
	//parse AI value
	/**
	* Parse a buffered value from an AI extension and check it against its thresholds
	*/
	public static void process_ai_val(String extension_pos, String modbus_address, String ui_val, String previous_val, String ext_module_pos)
	{
		String message = "";
		boolean send_message = false;
		int extension_id = 0;
		// A non-numeric field throws here, outside the try, and the exception reaches the caller.
		int ai_pos = Integer.parseInt(ext_module_pos);// input position on the module
		int ext_pos = Integer.parseInt(extension_pos);// position of the extension
		extension_id = Extensions.get_modulepos_by_modbus_address(Integer.parseInt(modbus_address), "GSM-PRO-8AI"); //get module id which this value came from using modbus address
		// A value from a modbus address that matches no 8AI module is dropped.
		if(extension_id < 0) {return;}
		double fltparam = calculate_ai8(Integer.parseInt(ui_val), ai_pos, extension_id); //calculate the input variable
		// The image is refreshed only while no delay runs, so during a delay it still holds the
		// status from when the delay started, and ext_ai8_delay compares against it.
		if(!GV.ext_8ai_delay_busy[ai_pos][extension_id]) //only execute if there is no delayed change going
		{
		GV.img_ext_8ai_delay_status[ai_pos][extension_id] = GV.ext_8ai_thresshold_status[ai_pos][extension_id]; // equate the delay status for this ai_pos to the current state
		}

		try
		{
			// The limits carry a hysteresis band of minchange on each side. With upper 50 and
			// minchange 2, status goes to 1 at 52 or more and returns to 0 only at 48 or less.
			// Values between 48 and 52 leave the status unchanged.
			if (fltparam >= GV.ext_8ai_io_upperlimit[ai_pos][extension_id] + GV.ext_8ai_io_minchange[ai_pos][extension_id]) // if update exceeds the upper limit by more than the minimum allowed change
			{
				if ((GV.ext_8ai_thresshold_status[ai_pos][extension_id] == 0) || (GV.ext_8ai_thresshold_status[ai_pos][extension_id] == 2)) // if the previous state was normal or a lower limit alert state
				{
					GV.ext_8ai_thresshold_status[ai_pos][extension_id] = 1; // set new status to upper limit reach state
					message = "ai" + (ai_pos+1) + " upper limit exceeded\r";
					send_message = true;
				}
			} // end if upper threshold is reached

			if (fltparam <= GV.ext_8ai_io_lowerlimit[ai_pos][extension_id] - GV.ext_8ai_io_minchange[ai_pos][extension_id]) // if it is below the lower limit by more than the minimum allowed change
			{
				if ((GV.ext_8ai_thresshold_status[ai_pos][extension_id] == 0) || (GV.ext_8ai_thresshold_status[ai_pos][extension_id] == 1)) // if the previous state was normal or an upper limit alert state
				{
					GV.ext_8ai_thresshold_status[ai_pos][extension_id] = 2; // set new status to lower limit reach state
					message = "ai" + (ai_pos+1) + " lower limit exceeded\r";
					send_message = true;
				}
			} // end if lower threshold is reached


			// Recovery needs the value inside both narrowed limits. With lower 10, upper 50 and
			// minchange 2, that means 12 to 48.
			if ((fltparam <= GV.ext_8ai_io_upperlimit[ai_pos][extension_id] - GV.ext_8ai_io_minchange[ai_pos][extension_id]) && (fltparam >= GV.ext_8ai_io_lowerlimit[ai_pos][extension_id] + GV.ext_8ai_io_minchange[ai_pos][extension_id])) //if the new value is within the limits narrowed by the minimum change
			{
				if (GV.ext_8ai_thresshold_status[ai_pos][extension_id] > 0) //if previous situation was an upper or lower alert
				{
					GV.ext_8ai_thresshold_status[ai_pos][extension_id] = 0; // set status to normal operation
					message = "ai" + (ai_pos+1) + " recovered\r";
					send_message = true;
				}
			} // end if new ai value is back within the limits

			// Only changes of status reach this point. A value that stays in the same state never
			// sends or starts a delay.
			if (send_message && !GV.starting_up && GV.moduleIsRunning) // if there is a change in AI state and the module is running
			{
				if((GV.ext_8ai_io_delay[ai_pos][extension_id] > 0) && !GV.starting_up) // if a delay is configured, start the delay instead of accepting the change
				{
					Diagnostics.System_out_println("AI8-" + (ai_pos+1) + " delay at "+ GV.ext_8ai_io_delay[ai_pos][extension_id] + " seconds\r");
					GV.ext_8ai_delay_timestamp[ai_pos][extension_id] = System.currentTimeMillis();
					GV.ext_8ai_delay_busy[ai_pos][extension_id] = true;
					// The raw value is stored, not the scaled one.
					GV.ext_8ai_delay_value[ai_pos][extension_id] = Integer.parseInt(ui_val); //set delay value to current ai value
				}
				else
				{
					Diagnostics.System_out_println("external AI8-" + (ai_pos+1) + " change accepted - " + message + "\r");
					accept_ai8_change(extension_id, ai_pos, GV.ext_8ai_thresshold_status[ai_pos][extension_id], Integer.parseInt(ui_val), ext_pos);
				}
			}
		}
		catch (Exception er1)
		{Diagnostics.System_out_println ("Exception found in process_ui_val: " + er1.toString() + "\r");}

	}
	/**
	* Accept an AI threshold change and queue the app, log, sms, mail and portal messages
	*/
	public static void accept_ai8_change(int extension_id, int ai_pos, int threshold_stage, double ai_raw, int extension_pos)
	{

	String message = ""; //option to set external message
	// The busy LED is switched off at the end of the try block.
	GPIO.set_status_leds("busy", 1); // activates the busy status led
	double ai_val = calculate_ai8(ai_raw, ai_pos, extension_id);
	try
	{
		if(GV.useAPP.equalsIgnoreCase("true") && !GV.starting_up) // adds the update to the http message queue
		{
			// Every accepted change restarts the HTTP buffer timer, and the same applies to the
			// log, SMS, mail and TCP timers further on.
			GV.http_buffer_time = GV.http_buffer_time_val; //set the buffer timer;
			if(threshold_stage == 0) {GV.http_buffer_time = GV.http_buffer_time_val; GV.Thread_put_http_text = GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_normalmessage[ai_pos][extension_id] + " = " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id] + "\r"; Api.add_message_to_buffer("event", GV.Thread_put_http_text);}
			if(threshold_stage == 1) {GV.http_buffer_time = GV.http_buffer_time_val; GV.Thread_put_http_text = GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_uppermessage[ai_pos][extension_id] + " = " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id] + "\r"; Api.add_message_to_buffer("event", GV.Thread_put_http_text);}
			if(threshold_stage == 2) {GV.http_buffer_time = GV.http_buffer_time_val; GV.Thread_put_http_text = GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_lowermessage[ai_pos][extension_id] + " = " + ai_val  + " " + GV.ext_8ai_io_unit[ai_pos][extension_id] + "\r"; Api.add_message_to_buffer("event", GV.Thread_put_http_text);}
		}

		if (threshold_stage  == 2) // send a message that this AI is below its lower limit
		{// lower alert message
			// If the configured message is empty, message stays empty and is still handed to the
			// message builders below.
			if((GV.ext_8ai_io_lowermessage[ai_pos][extension_id].length() > 0) && !GV.starting_up)
			{// create the message text
				if(GV.ext_8ai_io_onlymessage[ai_pos][extension_id].equalsIgnoreCase("True"))
				{
					message = GV.ext_8ai_io_lowermessage[ai_pos][extension_id];
				}
				else
				{
					message = GV.moduleName + "\r" + GV.extensionModuleName[extension_pos] + "\r";
					message = message + GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_lowermessage[ai_pos][extension_id];
					message = message + " " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id];
					message = message +"\r\n" +  GV.fullTimeStamp + "\r" + "\r";
				}

			}
			if (GV.logEvents.equalsIgnoreCase("true") && !GV.starting_up)// if log messages is enabled add the message to the log buffer
			{// if log messages is enabled add the message to the log buffer
				GV.log_buffer_time = GV.log_buffer_time_val; //set the buffer timer;
				GV.log_buffer.addElement("event_log|| - Ai" + (ai_pos+1) + " lower threshold " + GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_lowermessage[ai_pos][extension_id] + " " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id] + "||");
				} //end if messages is enabled
			} // end if low stage

		if (threshold_stage  == 1) // send a message that this AI is above its upper limit
		{// send set the upper limit message
			if((GV.ext_8ai_io_uppermessage[ai_pos][extension_id].length() > 0) && !GV.starting_up)
			{// create the message text
				if(GV.ext_8ai_io_onlymessage[ai_pos][extension_id].equalsIgnoreCase("True"))
				{
					message = GV.ext_8ai_io_uppermessage[ai_pos][extension_id];
				}
				else
				{
					message = GV.moduleName + "\r" + GV.extensionModuleName[extension_pos] + "\r";
					message = message + GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_uppermessage[ai_pos][extension_id];
					message = message + " " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id];
					message = message +"\r\n" +  GV.fullTimeStamp + "\r" + "\r";
				}
			}
			if (GV.logEvents.equalsIgnoreCase("true") && !GV.starting_up)// if log messages is enabled add the message to the log buffer
			{// if log messages is enabled add the message to the log buffer
				GV.log_buffer_time = GV.log_buffer_time_val; //set the buffer timer;
				GV.log_buffer.addElement("event_log|| - Ai" + (ai_pos+1) + " lower threshold " + GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_uppermessage[ai_pos][extension_id] + " " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id] + "||");
				} //end if messages is enabled
			} // ending the upper alert

		if (threshold_stage  == 0) // indicate that this AI is operating normally
		{// send setup ai back to normal stage
			if((GV.ext_8ai_io_normalmessage[ai_pos][extension_id].length() > 0) && !GV.starting_up)
			{// create the message text
				if(GV.ext_8ai_io_onlymessage[ai_pos][extension_id].equalsIgnoreCase("True"))
				{
					message = GV.ext_8ai_io_normalmessage[ai_pos][extension_id];
				}
				else
				{
					message = GV.moduleName + "\r" + GV.extensionModuleName[extension_pos] + "\r";
					message = message + GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_normalmessage[ai_pos][extension_id];
					message = message + " " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id];
					message = message +"\r\n" +  GV.fullTimeStamp + "\r" + "\r";
				}
			}
			if (GV.logEvents.equalsIgnoreCase("true") && !GV.starting_up)// if log messages is enabled add the message to the log buffer
			{// if log messages is enabled add the message to the log buffer
				GV.log_buffer_time = GV.log_buffer_time_val; //set the buffer timer;
				GV.log_buffer.addElement("event_log|| - Ai" + (ai_pos+1) + " lower threshold " + GV.ext_8ai_io_name[ai_pos][extension_id] + " " + GV.ext_8ai_io_normalmessage[ai_pos][extension_id] + " " + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_id] + "||");
				} //end if messages is enabled
			}

		// The raw value -501 marks the reading as an error, and the message is prefixed with
		// "ERROR".
		if(ai_raw == -501) {message = "ERROR\r\n" + message;}

		//create messages and portal message if required

		if(!GV.usersPerIo)
		{
			create_ai8_message(message, extension_pos); // will create an sms message without extension io users, but with module user message
		}

		// Both message builders also reset clearing_buffer and ext_8ai_buffer_clear in their
		// finally blocks, so these flags are already false while run() is still working through
		// its snapshot.
		create_ai8_message_io(message, extension_pos, ai_pos); //will create an sms message with extension module users and extension io users

		if(GV.useAPP.equalsIgnoreCase("true") && !GV.starting_up) // update the app data with the most current values
			{
				Api.add_message_to_buffer("status", null);
			}

		if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True"))
			{
				portal_ai8_message(ai_pos, extension_id, threshold_stage, extension_pos); //update the portal message buffer; send ai status;
			}

		GPIO.set_status_leds("busy", 0); //turns off the busy status led

	}// end try
	catch (Exception er1)
	{Diagnostics.System_out_println ("Exception found in accept_ai8_change: " + er1.toString() + "\r");}
	} // end accept_ai8_change method

    public static double calculate_ai8(double ai_val, int ai_pos, int extension_id)
	{
		double return_value = 0.0;
		// For "u", "i" or an empty type the raw value is a fraction in thousandths scaled between
		// min and max. Raw 500 with min 0 and max 100 gives 0.5 * 100 + 0 = 50. Any other type is
		// read in tenths, so raw 235 gives 23.5.
		double fltparam = ai_val/1000; //convert the value to standard usable values for easy calculation
		try
		{

			if ((GV.ext_8ai_io_type[ai_pos][extension_id].equalsIgnoreCase("u") || GV.ext_8ai_io_type[ai_pos][extension_id].equalsIgnoreCase("i") || GV.ext_8ai_io_type[ai_pos][extension_id].equalsIgnoreCase(""))) //and ai is set up as voltage or current based
			{return_value = ((GV.ext_8ai_io_max[ai_pos][extension_id] - GV.ext_8ai_io_min[ai_pos][extension_id]) * fltparam) + GV.ext_8ai_io_min[ai_pos][extension_id]; }// end if voltage controlled
			else
			{
				return_value = ai_val * 0.1;
			}

			// This rounds half up to one decimal for positive values. 12.34 becomes 123.9,
			// truncated to 123, so 12.3; 12.36 becomes 124, so 12.4. The cast truncates toward
			// zero, so -12.36 gives -123, so -12.3.
			return_value = (int)((return_value +0.05) * 10);          ///round to 1 decimal place
		    return_value = return_value / 10;                 ///round to 1 decimal place
			// The offset is added after rounding, so the result can carry more than one decimal.
			return_value = return_value + GV.ext_8ai_offset[ai_pos][extension_id];
		}
		catch (Exception er1)
		{Diagnostics.System_out_println ("Exception found in calculate_ai8: " + er1.toString() + "\r");}
		// If an exception occurs, the value computed so far is returned, which is 0.0 when the
		// lookup itself failed.
		return return_value;
	}
	/**
	* Splits a string on every occurrence of the separator
	*/
	private static String[] split(String original, String separator)
	{
		Vector nodes = new Vector();
		String[] result = null;
		try
		{
			// Parse nodes into vector
			int index = original.indexOf(separator);
			// The separator is matched literally, not as a regular expression. It must not be
			// empty, because indexOf("") returns 0 and the loop would never end. "a||b||" gives
			// {"a","b",""}.
			while(index>=0)
			{
				nodes.addElement( original.substring(0, index) );
				original = original.substring(index+separator.length());
				index = original.indexOf(separator);
			}
			// The remainder is always added, so the result has at least one element. A string
			// without the separator gives a one-element array.
			nodes.addElement( original );

			// Create split string array
			result = new String[ nodes.size() ];
			if( nodes.size() > 0 )
			{
				for(int loop=0; loop<nodes.size(); loop++)
				{
					result[loop] = (String)nodes.elementAt(loop);
				}

			}
		}
		catch (Exception er1)
		{Diagnostics.System_out_println ("Exception found in FileHandler split: " + er1.toString() + "\r");}
		// A null original throws inside the try, and the method then returns null.
		return result;
	}


	public static void create_ai8_message_io(String message, int extension_pos, int ai_pos)
	{
		Diagnostics.System_out_println ("creating AI8-io message: " + message + "\r");
		try
		{
			boolean add_to_mail = false; //boolean value to add mail address to mail address list
			String to_mail = "";//main send to mail address
			String mail_buffer = "";

			for (int io=0; io < GV.nrExtensionUsers_io[extension_pos][ai_pos]; io++) //for all users
			{
				// Any entry containing the text "null" anywhere is skipped.
				if(GV.extensionUser_io[extension_pos][ai_pos][io].indexOf("null") < 0) //do not accept null user
				{
					if(GV.extensionUser_io[extension_pos][ai_pos][io].indexOf("@") < 0)
					{ // if its not a email add it to the sms buffer
						Diagnostics.System_out_println("create and queue sms\r");
						// Each SMS user gets a separate entry in the form
						// "number||message||false||".
						mail_buffer = GV.extensionUser_io[extension_pos][ai_pos][io] + "||" + message + "||false||";
						GV.sms_buffer.addElement(mail_buffer);
						GV.sms_buffer_time = GV.sms_buffer_time_val; //set the sms buffer timer
					}// end if its not a email add it to the sms buffer

					if(GV.extensionUser_io[extension_pos][ai_pos][io].indexOf("@") >= 0)
					{
						add_to_mail = true; //there at least is 1 emailaddress in the list
						// The first address replaces the empty start value; later ones are
						// appended. Each address is followed by a comma.
						if(to_mail.indexOf("@") >= 0)
						{
							to_mail = to_mail + GV.extensionUser_io[extension_pos][ai_pos][io] + ","; // add it behind as extra mail
						}
						else
						{
							to_mail = GV.extensionUser_io[extension_pos][ai_pos][io] + ",";
						}
					}// end if mail address into the list
				}//end if user is not equal to null
			}// end for all users

			if(add_to_mail)
			{
				Diagnostics.System_out_println("create and queue mail\r");
				// add_to_mail guarantees at least one "address," here, so removing the last
				// character always strips a comma.
				to_mail = to_mail.substring(0, (to_mail.length()-1)); //remove last "," from the string
				// All mail users share one mail entry with a comma-separated recipient list.
				mail_buffer = GV.smtpFrom + "||" + to_mail + "||" + GV.smtpDefaultSubject + "||" + message + "||" + "null||null||false||null||";
				GV.mail_buffer.addElement(mail_buffer); // add the mail message to the mail text message in the buffer
				GV.mail_buffer_time = GV.mail_buffer_time_val; // set the mail buffer timer
			}
		}
		catch (Exception er1)
		{Diagnostics.System_out_println ("Exception found in create_ui_message: " + er1.toString() + "\r");}
		finally
        {
		GV.clearing_buffer = false;
		GV.ext_8ai_buffer_clear = false;
		}
	}



	private static void create_ai8_message(String message, int extension_pos)
	{
		Diagnostics.System_out_println ("creating AI8-io message: " + message + "\r");
		try
		{
			boolean add_to_mail = false; //boolean value to add mail address to mail address list
			String to_mail = "";//main send to mail address
			String mail_buffer = "";

			// Same SMS and mail rules as create_ai8_message_io, using the module-level user list
			// for the extension.
			for (int io=0; io < GV.nrExtensionUsers[extension_pos]; io++) //for all users
			{
				if(GV.extensionUser[extension_pos][io].indexOf("null") < 0) //do not accept null user
				{
					if(GV.extensionUser[extension_pos][io].indexOf("@") < 0)
					{ // if its not a email add it to the sms buffer
						Diagnostics.System_out_println("create and queue sms\r");
						mail_buffer = GV.extensionUser[extension_pos][io] + "||" + message + "||false||";
						GV.sms_buffer.addElement(mail_buffer);
						GV.sms_buffer_time = GV.sms_buffer_time_val; //set the sms buffer timer
					}// end if its not a email add it to the sms buffer

					if(GV.extensionUser[extension_pos][io].indexOf("@") >= 0)
					{
						add_to_mail = true; //there at least is 1 emailaddress in the list
						if(to_mail.indexOf("@") >= 0)
						{
							to_mail = to_mail + GV.extensionUser[extension_pos][io] + ","; // add it behind as extra mail
						}
						else
						{
							to_mail = GV.extensionUser[extension_pos][io] + ",";
						}
					}// end if mail address into the list
				}//end if user is not equal to null
			}// end for all users

			if(add_to_mail)
			{
				Diagnostics.System_out_println("create and queue mail\r");
				to_mail = to_mail.substring(0, (to_mail.length()-1)); //remove last "," from the string
				mail_buffer = GV.smtpFrom + "||" + to_mail + "||" + GV.smtpDefaultSubject + "||" + message + "||" + "null||null||false||null||";
				GV.mail_buffer.addElement(mail_buffer); // add the mail message to the mail text message in the buffer
				GV.mail_buffer_time = GV.mail_buffer_time_val; // set the mail buffer timer
			}
		}
		catch (Exception er1)
		{Diagnostics.System_out_println ("Exception found in create_ui_message: " + er1.toString() + "\r");}
		finally
        {
		GV.clearing_buffer = false;
		GV.ext_8ai_buffer_clear = false;
		}

	}

	public static void ext_ai8_delay()
	{
		long curr_time = 0;
		long delay_time = 0;
		if(!GV.power_down) // only handle delays if not powering down
			{
			for(int e=0; e<GV.nr_extensions_8ai;e++)
			{
				for(int io=0;io<8;io++)
				{
					if((GV.ext_8ai_io_delay[io][e] > 0) && (GV.ext_8ai_delay_busy[io][e])) //only execute if a delay is configured and running
					{
						// The change is accepted only if the status still differs from the image
						// once the delay has run out. If the status has gone back meanwhile, the
						// else branch cancels the delay and sends nothing.
						if (GV.ext_8ai_thresshold_status[io][e] != GV.img_ext_8ai_delay_status[io][e]) //if the current threshold status differs from the status saved when the delay started
						{
							curr_time = System.currentTimeMillis();
							// Integer division floors to whole seconds. With a delay of 10 and 9.9
							// s elapsed this gives 9, so the change is not accepted yet.
							delay_time = (curr_time - GV.ext_8ai_delay_timestamp[io][e])/1000; //get the elapsed delay time in seconds

							Diagnostics.System_out_println("AI8-" + (io+1) + " change accepted in: " + (GV.ext_8ai_io_delay[io][e] - delay_time) + " sec\r\n");

							if (delay_time >= GV.ext_8ai_io_delay[io][e]) // delay has expired
							{
								GV.ext_8ai_delay_timestamp[io][e] = 0; //resets the delay timestamp to zero
								GV.ext_8ai_delay_busy[io][e] = false; //reset the delay busy value
								int extension_pos = Extensions.get_extension_pos_by_modbus_address(GV.ext_8ai_address[e]);
								GV.ext_8ai_delay_value[io][e] = 0.0; //reset the delay value
								GV.img_ext_8ai_delay_status[io][e] = GV.ext_8ai_thresshold_status[io][e];
								if(extension_pos >= 0) // if the extension that this ai came from is found execute the change
								{
									// Configuration arrays are indexed [io][e], but
									// ext_8ai_io_status is indexed [e][io]. The change is accepted
									// with the current raw value, not the value stored when the
									// delay started.
									accept_ai8_change(e, io, GV.ext_8ai_thresshold_status[io][e], GV.ext_8ai_io_status[e][io], extension_pos);
								}
							}
						}
						else
						{
						GV.ext_8ai_delay_timestamp[io][e] = 0; //resets the delay timestamp to zero
						GV.ext_8ai_delay_busy[io][e] = false; //reset the delay busy value
						GV.ext_8ai_delay_value[io][e] = 0.0; //reset the delay value
						GV.img_ext_8ai_delay_status[io][e] = GV.ext_8ai_thresshold_status[io][e];
						Diagnostics.System_out_println("AI8-" + (io+1) + " delay ended\r\n");
						}

					}
				}// for loop counting through the inputs
			} // for loop counting through the extensions
		}// end of if not powering down
	} // end of method



	public static void set_ai8_type(int extension_pos, int modbus_address)
	{
		int ai_module_id = Extensions.get_modulepos_by_modbus_address(modbus_address, "GSM-PRO-8AI");
		if(ai_module_id >= 0)
		{
			for(int i=0; i<8; i++ )
			{
				// Input i (0 to 7) is configured through register 340 + i, so input 3 uses 342.
				// Types not listed, including "u" and empty, write 0.
				int start_reg = 340 + i;
				if(GV.ext_8ai_io_type[i][ai_module_id].equalsIgnoreCase("i"))
				{
					Modbus_protocol.preset_register(modbus_address, start_reg, 1);
				}
				else if(GV.ext_8ai_io_type[i][ai_module_id].equalsIgnoreCase("ntc"))
				{
					Modbus_protocol.preset_register(modbus_address, start_reg, 7);
				}
				else if(GV.ext_8ai_io_type[i][ai_module_id].equalsIgnoreCase("pt1000"))
				{
					Modbus_protocol.preset_register(modbus_address, start_reg, 2);
				}
				else if(GV.ext_8ai_io_type[i][ai_module_id].equalsIgnoreCase("ni1000"))
				{
					Modbus_protocol.preset_register(modbus_address, start_reg, 3);
				}
				else
				{
					Modbus_protocol.preset_register(modbus_address, start_reg, 0);
				}

			}
		}
	}

	/**
	 * Callers pass the module id as extension_pos and the extension position as extension_id, so
	 * inside this method extension_pos indexes the per-module AI arrays and extension_id indexes
	 * extensionModuleName.
	 */
	public static void portal_ai8_message(int ai_pos, int extension_pos, int threshold_stage, int extension_id)
	{
		try
		{
			// The portal shows the current status value, not the raw value that triggered the
			// change.
			double ai_val = calculate_ai8(GV.ext_8ai_io_status[extension_pos][ai_pos], ai_pos, extension_pos); //get the current ai status
			String json_string = "";
			String message = "";
			String ext_message = "";
			String port_ai_name = "";

			if(GV.ext_8ai_io_name[ai_pos][extension_pos].length() > 0) {port_ai_name = GV.ext_8ai_io_name[ai_pos][extension_pos];}
			else {port_ai_name = "AI" + (ai_pos+1);}


			if (threshold_stage == 0) {if(GV.ext_8ai_io_normalmessage[ai_pos][extension_pos].length() > 0) {port_ai_name = port_ai_name + " " + GV.ext_8ai_io_normalmessage[ai_pos][extension_pos];} else {port_ai_name = port_ai_name + " = ";}}
			if (threshold_stage == 1) {if(GV.ext_8ai_io_uppermessage[ai_pos][extension_pos].length() > 0) {port_ai_name = port_ai_name + " " + GV.ext_8ai_io_uppermessage[ai_pos][extension_pos];} else {port_ai_name = port_ai_name + " = ";}}
			if (threshold_stage == 2) {if(GV.ext_8ai_io_lowermessage[ai_pos][extension_pos].length() > 0) {port_ai_name = port_ai_name + " " + GV.ext_8ai_io_lowermessage[ai_pos][extension_pos] + " = ";} else {port_ai_name = port_ai_name + " = ";}}

			if (GV.ext_8ai_io_unit[ai_pos][extension_pos].length() > 0) {port_ai_name = port_ai_name + ai_val + " " + GV.ext_8ai_io_unit[ai_pos][extension_pos];}
			else {port_ai_name = port_ai_name + ai_val;}

			if (GV.extensionModuleName[extension_id].length() > 0) {port_ai_name = port_ai_name + " on " + GV.extensionModuleName[extension_id];}
			else {port_ai_name = port_ai_name + " on address " + GV.ext_8ai_address[extension_pos];}

			json_string = TCP_portal.event_to_json(port_ai_name);
			// Three portal messages are queued in order: the event text, the single-input change,
			// and the full 8-input status of the module.
			message = "~~INSERTEVENT~~" + GV.imei + "~~" + json_string + "~~alert~~";
			GV.tcp_buffer.addElement(message);//add message to buffer

			ext_message = "~~EXTIOCHANGE~~" + GV.imei + "~~";
			ext_message = ext_message + "||extai||" + (ai_pos+1) + "||" + (extension_id+1) + "||" + GV.ext_8ai_address[extension_pos] + "||" + ai_val + "||~~";
			GV.tcp_buffer.addElement(ext_message);//add message to buffer

			String report = ai8_status_string(extension_pos);
			ext_message = "~~EXTIOSTAT~~" + GV.imei + "~~" + report +  "~~" + GV.ext_8ai_address[extension_pos] + "~~";
			GV.tcp_buffer.addElement(ext_message);//add message to buffer

			GV.tcp_buffer_time = GV.tcp_buffer_time_val;

		}
		catch (Exception e1)
		{
			Diagnostics.System_out_println ("Exception found in portal_ai8_message: " + e1.toString() + "\r");
		}

	}

	public static String ai8_status_string(int extension_pos)
	{
		String return_value = "";

		try
		{
			return_value = "";
			// Each of the 8 scaled values is followed by "||", for example "12.3||0.0||...||". The
			// result ends with the separator.
			for(int i=0; i<8; i++) //get the status of all 8 analogue inputs
			{
				double ai_val = calculate_ai8(GV.ext_8ai_io_status[extension_pos][i], i, extension_pos); //get the current ai status
				return_value += "" + ai_val;
				return_value += "||";
			}// end for loop to check status of all inputs
		}
		catch (Exception e1)
		{
			Diagnostics.System_out_println ("Exception found in ai8_status_string: " + e1.toString() + "\r");
		}
		finally
		{
			// Returning from finally means a partial string is returned if an exception occurs.
			return return_value;
		}
	}

}// end of class
