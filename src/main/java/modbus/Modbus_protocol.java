/*
 * Runs a Modbus RTU link on serial port COM1 as master, as slave, or as both, depending on what
 * GV.modbus_type contains. As master, start_modbus_master opens the port and checks the
 * extensions, then starts a thread. That thread's run loop polls each responding extension
 * according to its type and passes each result to modbus_process_value, which tracks failures and
 * timeouts and queues change events. As slave, sync_flash_register loads three register banks from
 * RMS, and slaveLoop answers function 3 and function 6 frames from those banks. A register write
 * can switch slaveLoop into a plain-text mode that receives a file in parts and can queue a mail.
 * All traffic goes through the static streams, and the RS-485 send-enable pin is raised before
 * each write and lowered after it.
 */
package modbus;

import app.Api;

import com.galsatia.io.CommConnectionControlLines;

import files.FileHandler;
import files.RMS;
import files.WriteFile;

import hardware.GPIO;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import main.Diagnostics;
import main.Functions;
import main.GV;
import main.Startup;

import dratevel.TCP_portal;

/**
 * Serves as the worker thread. The start methods use one throwaway instance only to open the port,
 * because the streams are static, and keep the running thread's instance in mod_prot.
 */
public class Modbus_protocol implements Runnable {

	/**
	 * The stream and connection fields are set by modbus_start_connection, used by every send and
	 * read method, and closed by stop_modbus_connection.
	 */
	public static InputStream modbus_inStream;
	public static OutputStream modbus_outStream;
	public static CommConnection modbus_cc;
	/**
	 * Counters: modbusErrors counts polls that returned -1, modbusPolls counts successful ones,
	 * modbusTimeouts counts replies that did not arrive within 110 ms in send_slave, and
	 * modbusRetries counts repeated requests.
	 */
	public static long modbusErrors = 0L;
	public static long modbusPolls = 0L;
	public static long pro2e_modbusPolls = 0L;
	public static long modbusTimeouts = 0L;
	public static long modbusRetries = 0L;
	/**
	 * Becomes true once more than 10 successful polls have been processed (on the 11th). Until
	 * then, change events are not queued. It belongs to the instance, so only the running thread's
	 * instance sets it.
	 */
	private boolean modbusReady = false;
	public static boolean pro2e_startupReady = false;
	/**
	 * Holds, per extension, the time at which the failure timeout began, or -1 when no timeout is
	 * running. run sizes it to GV.nr_extensions.
	 */
	private static long[] timeoutStart;
	/**
	 * Per extension, the elapsed time in milliseconds at which the next diagnostic request is due.
	 * It starts at 10000 and grows by 10000 after each request.
	 */
	private long[] timeoutDelay;
	/**
	 * The three slave register banks, indexed by register number % 100 - 1. For example, register
	 * 703 maps to aiRegisters[2].
	 */
	private static int[] messageRegisters;
	private static int[] diRegisters;
	private static int[] aiRegisters;
	public static Modbus_protocol mod_prot = null;
	/**
	 * Set when the master writes 1 to GV.register_no_modbus. processModbusFrame applies it only
	 * after sending the reply, so that reply still goes out in Modbus framing.
	 */
	public static boolean switch_to_char = false;

	/**
	 * Tests the master and slave roles independently by substring, so a type string that contains
	 * both runs the master loop first and then slaveLoop.
	 */
	public void run() {
	    	GV.modbus_keep_running = true;
		if (GV.modbus_type.indexOf("master")>=0) {
			
			int first_time = 0;

			// These arrays are sized to the extension count at thread start, so every index used
			// in the loop must stay below GV.nr_extensions.
			timeoutStart = new long[GV.nr_extensions];
			timeoutDelay = new long[GV.nr_extensions];
			for (int i = 0; i < GV.nr_extensions; i++) {
				timeoutStart[i] = -1;
			}

			long start_time = System.currentTimeMillis();

			try {
				GV.modbusRunning = true;
				while (GV.modbus_keep_running) {

					// On the first pass of a fresh start, both the live values and their images
					// are zeroed. After a restart, the values from before the restart are kept.
					if (first_time == 0 && !GV.modbusRestart) {
						for (int i = 0; i < GV.nr_extensions; i++) {
							GV.img_ar_modbusValue[i] = 0;
							GV.ar_modbusValue[i] = 0;
						}
					}

					// stop_modbus_connection sets this flag. Clearing it here means only the first
					// pass after a restart skips the zeroing.
					if (GV.modbusRestart) {
						GV.modbusRestart = false;
					}

					// The on-board device, when present, is polled on every sweep before the
					// extensions: 8 registers from 100, plus register 52.
					if (GV.pro2e) {
					    GV.ext_pro2e_ui_status = read_mult_register(GV.pro2eAddress, 100, 8);
					    GV.pro2e_AtMega_restart = read_register(GV.pro2eAddress, 52, 1);
					    GV.pro2eReady = true;
					}
					
					for (int i = 0; i < GV.nr_extensions; i++) {

						// Only extensions still marked as responding are polled.
						// modbus_process_value clears this flag after 300 s of failures, and
						// nothing in this class sets it back.
						if (GV.ar_modbusResponding[i] == true) {
						    
						    // The type is matched by substring. read_register returns -1 after
						    // three failed attempts, and modbus_process_value treats -1 as a
						    // failure.
						    if (GV.extensionType[i].indexOf("GSM-PRO-10DI")>=0) {
						         GV.ar_modbusValue[i] = read_register(GV.extensionAddress[i], 100, 1);
						    }
						    if (GV.extensionType[i].indexOf("GSM-PRO-4DO")>=0) {
						        // Output modules are read only when their counter reaches the
						        // threshold. The counter is reset here and raised by 1 at the end
						        // of every pass, so with a threshold of 5 the module is read once
						        // every 5 passes.
						        if (GV.modbusOutputPollDelay[i] >= GV.modbusOutputPollDelayVal) {
						            GV.modbusOutputPollDelay[i] = 0;
						            GV.ar_modbusValue[i] = read_register(GV.extensionAddress[i], 300, 1);
						        }
						    }
						    if (GV.extensionType[i].indexOf("GSM-PRO-8AI")>=0) {
						        read_ai8(i);
						    }
						    if (GV.extensionType[i].indexOf("GSM-PRO-4AO")>=0) {
						        if (GV.modbusOutputPollDelay[i] >= GV.modbusOutputPollDelayVal) {
						            GV.modbusOutputPollDelay[i] = 0;
						            // A negative module position means no matching 4AO module was
						            // found, and the read is skipped.
						            int modulepos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[i], "GSM-PRO-4AO");
						            if (modulepos>=0) {
							            GV.ext_4ao_io_status[modulepos] = read_mult_register(GV.extensionAddress[i], 300, 4);
							            for (int j = 0; j < 4; j++) {
							                if (GV.ext_4ao_io_status[modulepos][j] == -1) {
									        GV.ar_modbusValue[i] = -1;
							                } else {
									        GV.ar_modbusValue[i] = 1;
							                }
							            }
								}
						        }
						    }
						}

						// Adds a 12 ms gap after each extension's turn, whether or not it was
						// polled.
						Thread.sleep(12);

						// The first pass only fills values. Processing and change detection begin
						// on the second pass.
						if (first_time != 0 && GV.ar_modbusResponding[i] == true) {
							modbus_process_value(i);
						}

						// The counter is raised even for extensions that are not responding.
						GV.modbusOutputPollDelay[i]++;

					}

					if (first_time == 0) {
						first_time = 1;
					}

					// Sweeps are spaced 100 ms apart. Both sleeps throw InterruptedException,
					// which the catch below handles by ending the loop.
					Thread.sleep(100);
				}

				// Reached when GV.modbus_keep_running is cleared. stop_modbus_connection clears it
				// again, sets the restart flag and closes the port.
				stop_modbus_connection();

				Diagnostics.System_out_println("Modbus closed");

			} catch (Exception e) {

				GV.modbusRunning = false;
				GV.modbus_keep_running = false;

				Diagnostics.System_out_println("Exception found in Modbus_protocol run: " + e.toString() + "\r");

			}

		}

		if (GV.modbus_type.indexOf("slave") >= 0) {

		    	slaveLoop();
		    
		}

	}

	/**
	 * Treats everything that has arrived once the line falls silent as one frame. It hands the
	 * frame to the text handler or the Modbus handler depending on GV.register_val_no_modbus.
	 */
	private void slaveLoop() {
	    	
		try {
			    Diagnostics.System_out_println("Modbus slave listening on address: " + GV.modbus_address + " on baudrate: " + GV.modbus_baudrate + "\r");
			    
			    while (GV.modbus_keep_running) {
				    
				    wait_frame_end();
				    // The buffer is sized by the bytes available after the silence. When nothing
				    // arrived, its length is 0 and the frame is skipped.
				    int full_message[] = new int[modbus_inStream.available()];
			    
			    if (full_message.length > 0) {

			    		for (int i = 0; i < full_message.length; i++) {
			    		    
			    		    	// read returns each byte as 0 to 255, so the frame values are
			    		    	// unsigned.
			    		    	full_message[i] = modbus_inStream.read();
			    		    	
			    		}
			    		    
			    }
			    		    	
			    if (full_message.length > 0) {
					
			    		// A value of 1 means text mode for the file transfer. processModbusFrame
			    		// sets it through switch_to_char, and it is cleared by END or by a
			    		// rejected recipient or filename.
			    		if (GV.register_val_no_modbus == 1) {
					    
			    			process_char_message(full_message);
			    			
				    		} else {
						
				    			processModbusFrame(full_message);
					    
					}
			    		    
			    }
			    		    	
			    // A 20 ms pause between frame checks. Any exception ends the loop, and the finally
			    // block closes the port.
			    Thread.sleep(20);

			    }
			
		} catch (Exception e) {

			Diagnostics.System_out_println("Exception found in modbus_slave: " + e.toString() + "\r");

		} finally {

			// Runs on both normal exit and exception, so the keep-running flag is cleared and the
			// port is closed either way.
			GV.modbus_keep_running = false;
			try {
				stop_modbus_connection();
				Diagnostics.System_out_println("Modbus closed");
			} catch (Exception e2) {
				Diagnostics.System_out_println("Exception found in modbus_slave finally: " + e2.toString() + "\r");
			}

		}

	}

	/**
	 * Handles the text-mode steps HELLO, RECPIENT||, FILENAME||, FILESIZE||, NRPARTS||, RAWDATA||
	 * and END, each matched as a prefix at position 0. The prefixes differ, so at most one branch
	 * runs per frame. Most accepted steps are answered with "<step> OK".
	 */
	private void process_char_message(int[] full_message) {
		
		String message_data = "";
		byte[] raw_data = new byte[full_message.length];
				
		try {
			    	
				for (int i = 0; i < full_message.length; i++) {

					// The characters build the command string, while raw_data keeps the original
					// bytes for the RAWDATA payload.
					message_data += (char) full_message[i];
					raw_data[i] = (byte) full_message[i];

				}
				
				if (message_data.indexOf("HELLO") == 0) {
					
					Diagnostics.System_out_println("[RECV] " + message_data);
					send_chars("HELLO OK");
					
				}

				if (message_data.indexOf("RECPIENT||") == 0) {
					
					GV.serial_zip_recipient = message_data.substring(10);
					
					Diagnostics.System_out_println("[RECV] " + GV.serial_zip_recipient);

			    			// The check only requires an '@' and a '.' somewhere in the text.
			    			if ( GV.serial_zip_recipient.indexOf("@")>=0 && GV.serial_zip_recipient.indexOf(".")>=0  ) {
							
			    				send_chars("RECIPIENT OK");
							Diagnostics.System_out_println("Email valid, wait for filename");
			    			    
			    			} else {
			    			    
			    				send_chars("RECPIENT " + GV.serial_zip_recipient + " NOT OK...");
			    				send_chars("END OK");
			    				Diagnostics.System_out_println("No valid email address, stop sequence");
			    			    
							Diagnostics.System_out_println("START LISTENING TO MODBUS");
							// A rejected recipient returns the link to Modbus framing and resets
							// the part counter before returning.
							GV.register_val_no_modbus = 0;
							GV.serial_zip_part = 0;
							
							return;
						    
			    			}				
					
				}
				
				// "FILENAME||" is also 10 characters long.
				if (message_data.indexOf("FILENAME||") == 0) {
					
					String received_filename = message_data.substring(10);
					
					// Names containing '/', '\\' or ':', and the names "." and "..", are refused.
					// A refusal ends the sequence the same way a bad recipient does.
					if (!is_plain_filename(received_filename)) {
						
						send_chars("FILENAME " + received_filename + " NOT OK...");
						send_chars("END OK");
						Diagnostics.System_out_println("No valid filename, stop sequence");
						
						Diagnostics.System_out_println("START LISTENING TO MODBUS");
						GV.register_val_no_modbus = 0;
						GV.serial_zip_part = 0;
						
						return;
						
					}
					
					GV.serial_zip_filename = received_filename;
					
					Diagnostics.System_out_println("[RECV] name: " + GV.serial_zip_filename);
					
					send_chars("FILENAME OK");
					
					// Any existing file of that name is removed before the parts are written.
					if ( FileHandler.file_exist("doc", GV.serial_zip_filename) ) {
						
					    	FileHandler.delete_file("doc", GV.serial_zip_filename);
					    
					}
					
				}

				if (message_data.indexOf("FILESIZE||") == 0) {
					
					// A non-numeric size throws NumberFormatException. The catch below logs it,
					// and no reply is sent.
					GV.serial_zip_filesize = Integer.parseInt(message_data.substring(10));
					
					Diagnostics.System_out_println("[RECV] size: " + GV.serial_zip_filesize);
					
					send_chars("FILESIZE OK");
					
				}

				if (message_data.indexOf("NRPARTS||") == 0) {
					
					// "NRPARTS||" is 9 characters, one fewer than the other prefixes.
					GV.serial_zip_numbpart = Integer.parseInt(message_data.substring(9));
					
					Diagnostics.System_out_println("[RECV] nr.parts: " + GV.serial_zip_numbpart);
					
					send_chars("NRPARTS OK");
					
				}

				// "RAWDATA||" is 9 bytes, so the payload is everything from byte 9 on. A frame of
				// 109 bytes carries 100 payload bytes.
				if (message_data.indexOf("RAWDATA||") == 0) {
					
					byte[] rawdata_part = new byte[full_message.length - 9];
					
					// The part counter is raised before the comparison. With 3 parts, parts 1 and
					// 2 are answered "RAWDATA OK", and part 3 resets the counter and is answered
					// "READY, SEND MAIL".
					GV.serial_zip_part += 1;
										
					if (GV.serial_zip_part == GV.serial_zip_numbpart) {
					    	
						Diagnostics.System_out_println("[RECV] save last part: " + GV.serial_zip_part);
					    	
						GV.serial_zip_part = 0;
						
						send_chars("READY, SEND MAIL");
						
						if (GV.serial_zip_send) {
						    
						    // The mail entry is a "||"-joined record of sender, recipient,
						    // subject, body text, filename and folder "doc". The buffer timer is
						    // then reset to its configured value.
						    GV.mail_buffer.addElement(GV.smtpFrom + "||" + GV.serial_zip_recipient + "||" + GV.smtpDefaultSubject + "||" + "Controlin csv File" + "||" + GV.serial_zip_filename + "||" + "doc" + "||" + "true" + "||" + "null" + "||");
						    
						    GV.mail_buffer_time = GV.mail_buffer_time_val;
					    
						}
				    
					} else {

						Diagnostics.System_out_println("[RECV] save part: " + GV.serial_zip_part);
												
						send_chars("RAWDATA OK");
						    
					}
					
				    	
					// The reply above is sent before this part is written to the file.
					System.arraycopy(raw_data, 9, rawdata_part, 0, raw_data.length - 9);

					WriteFile.WriteRaw("doc", GV.serial_zip_filename, rawdata_part);
					
				}

				// END clears the part counter and returns the link to Modbus framing.
				if (message_data.indexOf("END") == 0) {
					
					Diagnostics.System_out_println("[RECV] END ");
					
					send_chars("END OK");

					GV.serial_zip_part = 0;
					
					GV.register_val_no_modbus = 0;

					Diagnostics.System_out_println("START LISTENING TO MODBUS");
									
				}		
				
			} catch (Exception e) {

				// A failing step is only logged. The mode stays as it was, and no reply is sent.
				Diagnostics.System_out_println("Exception found in Modbus_protocol process_char_message: " + e.toString() + "\r");

			}

	}

	/**
	 * Accepts a name only if it has no path separator or drive colon and is not "." or "..". A
	 * null name throws.
	 */
	private static boolean is_plain_filename(String name) {

		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(':') < 0 && !name.equals(".") && !name.equals("..");

	}

	/**
	 * Raises the send-enable pin, writes the text, waits 20 ms, flushes, then lowers the pin. It
	 * locks the instance, not the class that send_master and send_slave lock.
	 */
	public synchronized void send_chars(String message) {

		try {

			GPIO.enable_485_send.setValue(1);

			modbus_outStream.write(message.getBytes());

			Thread.sleep(20);

			modbus_outStream.flush();

			GPIO.enable_485_send.setValue(0);

		} catch (Exception e) {

			Diagnostics.System_out_println("Exception found in Modbus_protocol send_chars: " + e.toString() + "\r");

		}

	}
	
	/**
	 * Handles only 8-byte frames addressed to this slave, and ignores the rest. Function 3 (read)
	 * and function 6 (write) are answered; any other function gets exception code 1. A frame whose
	 * CRC fails is only logged.
	 */
	private static void processModbusFrame(int[] full_message) {
	    
	    if (full_message.length == 8 && full_message[0] == GV.modbus_address) {
		
		if ((full_message[1] == 3) || (full_message[1] == 6)) {
		    
			// Both fields are big-endian. For example, bytes 0x01 and 0xF5 give register 501. For
			// function 3 the second field is a register count; for function 6 it is the value to
			// write.
			int register_number = full_message[2] << 8 | full_message[3] & 0xFF;
			int register_value = full_message[4] << 8 | full_message[5] & 0xFF;

			byte[] raw_data = new byte[full_message.length];

			for (int j = 0; j < full_message.length; j++) {

				raw_data[j] = (byte) full_message[j];

			}
			
			boolean CRC_ok = check_crc(raw_data, raw_data.length);
			if (CRC_ok) {

					if (full_message[1] == 3) {

						// A count of 1 gets a single-register answer with byte count 1 << 1 = 2.
						if (register_value == 1) {

							String register_val = read_slave_register(register_number);

							// read_slave_register returns "ER02" for an unknown register. That is
							// not an integer, so the master gets exception code 2.
							if (Functions.isInteger(register_val)) {

								byte b_send_data_master[] = setModFrame_read_answer(full_message[0], full_message[1], register_value << 1, Integer.parseInt(register_val));

								send_master(b_send_data_master, false);
							} else {

								byte b_send_data_master[] = setModFrame_exception_answer(full_message[0], full_message[1] + 0x80, 2);

								send_master(b_send_data_master, false);

							}

						} else {

							// Becomes true if any register in the range reads as an integer. When
							// the range check fails, it stays false and exception code 2 is sent.
							// For example, with count 0 the last register checked is start - 1,
							// which fails the check.
							boolean valid_register_values = false;

							String[] register_val = new String[register_value];

							if (check_register_address(register_number, register_value)) {

								for (int i = 0; i < register_value; i++) {

									register_val[i] = read_slave_register(register_number + i);

									if (Functions.isInteger(register_val[i])) {

										valid_register_values = true;

									}

								}

							}

							if (valid_register_values) {

								byte b_send_data_master[] = setModFrame_mread_answer(full_message[0], full_message[1], register_value, register_val);

								send_master(b_send_data_master, false);

							} else {

								byte b_send_data_master[] = setModFrame_exception_answer(full_message[0], full_message[1] + 0x80, 2);

								send_master(b_send_data_master, false);

							}

						}

					}

					// A write result of "0" is answered by echoing the register and value. "ER02"
					// maps to exception code 2 and "ER03" to code 3. Any other result gets no
					// reply.
					if (full_message[1] == 6) {

						String write_val = write_slave_register(register_number, register_value);

						if (write_val.equals("0")) {

							byte b_send_data_master[] = setModFrame_write_answer(full_message[0], full_message[1], register_number, register_value);

							send_master(b_send_data_master, false);

						} else if (write_val.equals("ER02")) {

							byte b_send_data_master[] = setModFrame_exception_answer(full_message[0], full_message[1] + 0x80, 2);

							send_master(b_send_data_master, false);

						} else if (write_val.equals("ER03")) {

							byte b_send_data_master[] = setModFrame_exception_answer(full_message[0], full_message[1] + 0x80, 3);

							send_master(b_send_data_master, false);

						}

					}
					
					// The switch to text mode happens only after the reply to the write has been
					// sent.
					if (switch_to_char) {
					    
					    	GV.register_val_no_modbus = 1;
					    	
					    	switch_to_char = false;
					    
					    	Diagnostics.System_out_println("STOP LISTENING TO MODBUS");
					    
					}

			} else {

				Diagnostics.System_out_println("CRC ERROR");

			}
			
		} else {
		    
			byte b_send_data_master[] = setModFrame_exception_answer(full_message[0], full_message[1] + 0x80, 1);

			send_master(b_send_data_master, false);

		}

	    }
	    
	}

	/**
	 * Requires a start register from 501 to 998 and a count no larger than GV.nr_modbus_registers.
	 * Both the first and the last register of the range must fall inside one of the three banks.
	 * For example, with 10 registers, start 605 with count 6 ends at 610 and passes, while count 7
	 * ends at 611 and fails.
	 */
	public static boolean check_register_address(int register_number, int nr_registers) {
	    
		boolean valid = false;

		boolean start_end_register_check = register_number > 500 && register_number < 999;

		boolean enough_m_registers = nr_registers <= GV.nr_modbus_registers;

		if (start_end_register_check && enough_m_registers) {

			// check the first and the last register of the requested range
			for (int i = 0; i < 2; i++) {
			    
				int r_check = register_number;

				if (i == 1) {
				    
					r_check += nr_registers - 1;
					
				}

				// The loop breaks with false on the first register that is out of range. It sets
				// valid to true only after a register passes.
				if (!((r_check > 500 && r_check <= (500 + GV.nr_modbus_registers))
						|| (r_check > 600 && r_check <= (600 + GV.nr_modbus_registers))
						|| (r_check > 700 && r_check <= (700 + GV.nr_modbus_registers)))) {
				    
					valid = false;
					break;
					
				}

				valid = true;

			}

		}

		return valid;
	}

	/**
	 * Maps 501 to 500+n, 601 to 600+n and 701 to 700+n onto the three banks and returns the value
	 * as text, or "ER02" when the register is not in any bank. It needs sync_flash_register to
	 * have created the arrays first.
	 */
	public static String read_slave_register(int register_number) {

		String register_val = "ER02";

		if (register_number > 500 && register_number < 999) {

			int ref = register_number % 100;

			if (register_number > 500 && register_number <= (500 + GV.nr_modbus_registers)) {
			    
				register_val = Integer.toString(messageRegisters[ref - 1]);
				
			} else if (register_number > 600 && register_number <= (600 + GV.nr_modbus_registers)) {
			    
				register_val = Integer.toString(diRegisters[ref - 1]);
				
			} else if (register_number > 700 && register_number <= (700 + GV.nr_modbus_registers)) {
			    
				register_val = Integer.toString(aiRegisters[ref - 1]);
				
			}

		}

		// The two control registers are checked last, so their values override a bank value if
		// their numbers fall inside a bank.
		if (register_number == GV.register_mb_restart) {
		    
			register_val = GV.register_val_mb_restart + "";
			
		}

		if (register_number == GV.register_no_modbus) {
		    
			register_val = GV.register_val_no_modbus + "";
			
		}

		return register_val;
		
	}

	/**
	 * Message and DI registers accept only 0 or 1; AI registers accept 0 to 65535. The memory copy
	 * is updated first, then the RMS record. Returns "0" when a change was recorded, "ER03" for a
	 * value out of range, and otherwise "ER02".
	 */
	public static String write_slave_register(int register_number, int register_value) {

		String error_code = "ER02";
		boolean changed_register = false;

		if (register_number > 500 && register_number < 999) {

			int ref = register_number % 100;

			if (register_number > 500 && register_number <= (500 + GV.nr_modbus_registers)) {

				if (register_value == 1 || register_value == 0) {

					messageRegisters[ref - 1] = register_value;

					// If the RMS update returns false, changed_register stays false and the write
					// is reported as "ER02", even though the memory copy has already changed.
					changed_register = RMS.update_record(ref, Integer.toString(register_value), "RMS_MODBUS_MESSAGE_REGISTER");

				} else

					error_code = "ER03";

			} else if (register_number > 600 && register_number <= (600 + GV.nr_modbus_registers)) {

				if (register_value == 1 || register_value == 0) {
				    
					diRegisters[ref - 1] = register_value;

					changed_register = RMS.update_record(ref, Integer.toString(register_value), "RMS_MODBUS_DI_REGISTER");
					
				} else
				
					error_code = "ER03";

			} else if (register_number > 700 && register_number <= (700 + GV.nr_modbus_registers)) {
			    
				if (register_value >= 0 && register_value <= 65535) {

					aiRegisters[ref - 1] = register_value;

					changed_register = RMS.update_record(ref, Integer.toString(register_value), "RMS_MODBUS_ai_REGISTER");
					
				} else
				
					error_code = "ER03";
				
			}

		}
	
		if (register_number == GV.register_mb_restart) {

			if (register_value == 1 || register_value == 0) {

				// The value is only stored here, and read_slave_register reports it back.
				GV.register_val_mb_restart = register_value;

				changed_register = true;

			} else
			
				error_code = "ER03";

		}
	
		if (register_number == GV.register_no_modbus) {
		    
			if (register_value == 1 || register_value == 0) {

				// Sets only the pending switch. processModbusFrame applies it after replying.
				switch_to_char = register_value == 1;
			
				changed_register = true;
					
			} else {

				error_code = "ER03";

			}

		}
	
		if (changed_register) {
		    
			error_code = "0";
			
		}
		
		return error_code;
	}

	/**
	 * In the slave role, the register banks are loaded before the port opens, because frame
	 * handling reads those arrays.
	 */
	public static void start_modbus_connection() {

		Diagnostics.System_out_println("Starting modbus\r");

		if (GV.modbus_type.indexOf("master")>=0) {
		    
		    	start_modbus_master();
		    
		}
		
		if (GV.modbus_type.indexOf("slave")>=0) {
		    
			sync_flash_register();
		    
		    	start_modbus_slave();
		    
		}

	}

	/**
	 * Record numbers start at 1 and map to index 0. A record that is not an integer throws
	 * NumberFormatException, and this method does not catch it.
	 */
	public static void sync_flash_register() {

		messageRegisters = new int[GV.nr_modbus_registers];
		diRegisters = new int[GV.nr_modbus_registers];
		aiRegisters = new int[GV.nr_modbus_registers];
		
		for (int i = 1; i <= GV.nr_modbus_registers; i++) {
		    
			messageRegisters[i - 1] = Integer.parseInt(RMS.read_record(i, "RMS_MODBUS_MESSAGE_REGISTER"));
			diRegisters[i - 1] = Integer.parseInt(RMS.read_record(i, "RMS_MODBUS_DI_REGISTER"));
			aiRegisters[i - 1] = Integer.parseInt(RMS.read_record(i, "RMS_MODBUS_ai_REGISTER"));
			
		}
	}

	/**
	 * The port is opened by a throwaway instance because the streams are static. A new instance
	 * then runs slaveLoop on a thread with maximum priority.
	 */
	public static void start_modbus_slave() {

	    	GV.modbus_keep_running = true;
	    	
		Modbus_protocol modbus = new Modbus_protocol();

		modbus.modbus_start_connection("COM1");

		Diagnostics.System_out_println("Check module type\r");

		Startup.check_module_type();

		// start the working thread

		Diagnostics.System_out_println("Modbus started\r");

		mod_prot = new Modbus_protocol();

		Thread t = new Thread(mod_prot);

		t.setPriority(Thread.MAX_PRIORITY);

		t.start();
		
	}
	
	/**
	 * Allocates the value arrays unless this is a restart, then asks Extensions whether any
	 * configured extension answers. If none answers and the device name lacks "GSM-PRO2E", no
	 * polling thread is started.
	 */
	public static void start_modbus_master() {

	    	GV.modbus_keep_running = true;
		Modbus_protocol modbus = new Modbus_protocol();

		modbus.modbus_start_connection("COM1");

		boolean at_least_1_responding = false;

		if (GV.nr_extensions > 0) {
		    
			Diagnostics.System_out_println(GV.nr_extensions + " extensions configured\r");
			if (!GV.modbusRestart) {
			    
				// start the extensions...

				GV.img_ar_modbusValue = new int[GV.nr_extensions];
				GV.ar_modbusValue = new int[GV.nr_extensions];

				for (int i = 0; i < GV.nr_extensions; i++) {
					GV.img_ar_modbusValue[i] = 0;
					GV.ar_modbusValue[i] = 0;
				}
			}
			
			at_least_1_responding = Extensions.check_extensions();

		}

		Diagnostics.System_out_println("Check module type\r");

		Startup.check_module_type();

		// A GSM-PRO2E device starts the thread even without a responding extension, so its
		// on-board registers are still polled.
		if (!at_least_1_responding && GV.deviceName.indexOf("GSM-PRO2E")<0) {
		    
			if (!at_least_1_responding) {
			    
				Diagnostics.System_out_println("No configured extensions are responding, not starting modbus\r\n");
			}
			
		} else {
		    
			if (at_least_1_responding) {
			    
				Diagnostics.System_out_println("Extensions responding...\r");
				if (!GV.modbusRestart) {
				    
					GV.img_ar_modbusValue = new int[GV.nr_extensions];
					GV.ar_modbusValue = new int[GV.nr_extensions];
					
				}
				
			}

			Diagnostics.System_out_println("Modbus started\r");

			mod_prot = new Modbus_protocol();

			Thread t = new Thread(mod_prot);

			t.setPriority(Thread.MAX_PRIORITY);

			t.start();
			
		}

	}

	/**
	 * Clears the keep-running flag and sets the restart flag, then waits 1 s before closing. Each
	 * close step has its own try block, so one failure does not skip the others.
	 */
	public static void stop_modbus_connection() {

		try {

		    	GV.modbus_keep_running = false;
		    
			GV.modbusRestart = true;

			Thread.sleep(1000);

			try {
			    
				modbus_outStream.flush();
				
			} catch (Exception e) {
			    
			}
			
			try {
			    
				modbus_inStream.close();
				
			} catch (Exception e) {
			    
			}
			
			try {
			    
				modbus_outStream.close();
				
			} catch (Exception e) {
			    
			}
			
			try {
			    
				modbus_cc.close();
				
			} catch (Exception e) {
			    
			}

		} catch (Exception e) {

			Diagnostics.System_out_println("Exception found in stop_modbus_connection: " + e.toString() + "\r");

		}
	}

	/**
	 * Treats -1 as a failed poll. After exactly 10 consecutive failures outside startup, a timeout
	 * starts. During the timeout, a diagnostic request with code 0xAA is sent each time the delay
	 * is reached, at about 10, 20 and on up to 290 s. At 300 s the extension is marked as stopped
	 * and the event is reported.
	 */
	public void modbus_process_value(int ext) {

		/*
		 * Processes the latest polled value of an extension
		 */

		String notRespondingMessage = "";

		int mb_value = GV.ar_modbusValue[ext];
		int img_ext_status = GV.img_ar_modbusValue[ext];

		boolean extension_status_changed = false;

		if (mb_value == -1) {

			GV.ar_modbusNotRespondingCounter[ext]++;

			// The equality test starts the timeout once per run of failures. If the 10th failure
			// happens during startup, no timeout starts for that run.
			if (GV.ar_modbusNotRespondingCounter[ext] == 10 && !GV.starting_up) {
				Diagnostics.System_out_println("modbus not responding for 10 successive polls, start timeout");

				timeoutStart[ext] = System.currentTimeMillis();
				timeoutDelay[ext] = 10000;
			}

			if (GV.ar_modbusStoppedResponding[ext] == false && timeoutStart[ext] > -1) {

				if (timeoutDelay[ext] < 300000 && (System.currentTimeMillis() - timeoutStart[ext]) >= timeoutDelay[ext]) {

					timeoutDelay[ext] += 10000;

					send_diagnostic_request(GV.extensionAddress[ext], 0xAA);

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				if ((System.currentTimeMillis() - timeoutStart[ext]) >= 300000) {

					GV.ar_modbusResponding[ext] = false;
					GV.ar_modbusStoppedResponding[ext] = true;

					notRespondingMessage = GV.moduleName + " " + "\r" + GV.extensionType[ext] + " on Modbus address " + GV.extensionAddress[ext] + " stopped responding\r\n";

					// The portal event is queued only when the remote portal is enabled and open
					// and mobile data is set to "True". The local message is queued in every case.
					if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {

						String str_event = GV.extensionType[ext] + " on Modbus address " + GV.extensionAddress[ext] + " stopped responding";

						String j_event = TCP_portal.event_to_json(str_event);

						String tcp_buffer_event = "~~INSERTEVENT~~" + GV.imei + "~~" + j_event + "~~alert~~";
						GV.tcp_buffer.addElement(tcp_buffer_event);
						GV.tcp_buffer_time = GV.tcp_buffer_time_val;

					}

					Diagnostics.System_out_println(notRespondingMessage);
					GV.settings_message_buffer.addElement(notRespondingMessage);
					GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;

				}
			}

			modbusErrors++;

			return;

		}

		if (timeoutStart[ext] > -1 && !GV.starting_up && !GV.starting_up_rounding_up) {
			Diagnostics.System_out_println("modbus responding within timeout, stop timeout");
		}

		// A successful poll resets the failure count and cancels any running timeout.
		GV.ar_modbusNotRespondingCounter[ext] = 0;

		timeoutDelay[ext] += 10000;
		timeoutStart[ext] = -1;

		modbusPolls++;

		if (modbusPolls > 10) {

			modbusReady = true;

		}

		// The change is compared with the stored image. Only DI and DO types log the change and
		// queue an "index||address||old||new||null||from||" entry. The image is updated for every
		// type.
		if (img_ext_status != GV.ar_modbusValue[ext]) {
			extension_status_changed = true;
		}

		if (extension_status_changed == true) {

			if (GV.extensionType[ext].indexOf("GSM-PRO-10DI")>=0 || GV.extensionType[ext].indexOf("GSM-PRO-4DO")>=0) {

				Diagnostics.System_out_println("Modbus address " + GV.extensionAddress[ext] + " changed to :" + GV.ar_modbusValue[ext]);

				// notify the APP of the new status

				if (GV.useAPP.equalsIgnoreCase("true") && !GV.starting_up && !GV.starting_up_rounding_up) {

					Api.add_message_to_buffer("status", null);

				}

				if (modbusReady) {

					GV.modbus_buffer.addElement(ext + "||" + GV.extensionAddress[ext] + "||" + img_ext_status + "||" + GV.ar_modbusValue[ext] + "||null" + "||from||");
					GV.modbus_buffer_time = GV.modbus_buffer_time_val;

				}

			}
			GV.img_ar_modbusValue[ext] = GV.ar_modbusValue[ext];

		}
	}

	/**
	 * Reads 8 registers from 100. Each channel that reads as -1 marks the extension as failed. A
	 * register holding 0xFFFF also becomes -1 through the short cast in read_mult_register, so it
	 * is treated the same way.
	 */
	public void read_ai8(int ext) {
	    
		/* get the modulepos */
		int modulepos = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[ext], "GSM-PRO-8AI");

		if (modulepos<0) return;

	                GV.ext_8ai_io_status[modulepos] = read_mult_register(GV.extensionAddress[ext], 100, 8);
	                boolean input_read = false;
	                for (int i = 0; i < 8; i++) {
	                    if (GV.ext_8ai_io_status[modulepos][i] != -1) {
				// Before modbusReady, a channel whose stored image is -2 is passed once to
				// ext_8ai.process_ai_val.
				if (!modbusReady && GV.img_ext_8ai_io_status[modulepos][i] == -2) {
				    ext_8ai.process_ai_val(Integer.toString(modulepos), Integer.toString(GV.extensionAddress[ext]), Integer.toString(GV.ext_8ai_io_status[modulepos][i]), Integer.toString(GV.img_ext_8ai_io_status[modulepos][i]), Integer.toString(i));
				}
                                // A change is queued only after modbusReady, and only when the
                                // value moves more than min_ext_ai_change away from the image.
                                // With a step of 10 and an image of 500, a reading of 511 is
                                // reported and 510 is not. This entry lists the new value before
                                // the old one.
                                if ((GV.ext_8ai_io_status[modulepos][i] < (GV.img_ext_8ai_io_status[modulepos][i]-GV.min_ext_ai_change) || GV.ext_8ai_io_status[modulepos][i] > (GV.img_ext_8ai_io_status[modulepos][i]+GV.min_ext_ai_change)) && modbusReady) {
		                        Diagnostics.System_out_println("ai8 Modbus address " + GV.extensionAddress[ext] + ", input " + (i + 1) + " changed to :" + GV.ext_8ai_io_status[modulepos][i]);
				        /* make entry in modbus_buffer */
					GV.modbus_buffer.addElement(ext + "||" + Integer.toString(GV.extensionAddress[ext]) + "||" + GV.ext_8ai_io_status[modulepos][i] + "||" + GV.img_ext_8ai_io_status[modulepos][i] + "||" + i + "||from||");
					GV.modbus_buffer_time = GV.modbus_buffer_time_val;
				}
				// The image is replaced on every good read, so a drift that stays under the step
				// each time is never reported.
				GV.img_ext_8ai_io_status[modulepos][i] = GV.ext_8ai_io_status[modulepos][i];
				input_read = true;
	                    } else {
			        GV.ar_modbusValue[ext] = -1;
	                    }
	                }
	                // When any channel was read, the value flips between 0 and 1. A -1 set by a
	                // failed channel is therefore overwritten, and the extension counts as failed
	                // only when all 8 channels fail.
	                if (input_read) {
	                        if (GV.ar_modbusValue[ext] == 0) GV.ar_modbusValue[ext] = 1; else GV.ar_modbusValue[ext] = 0;
	                }

	}

	/**
	 * Builds a URL such as "comm:COM1;baudrate=9600;..." from the GV settings. It opens the port
	 * with blocking off, so callers check available() before reading. A failure only clears
	 * GV.modbusRunning.
	 */
	public void modbus_start_connection(String port_cfg) {

		try {

			String portCfg = "comm:" + port_cfg + ";" + "baudrate=" + GV.modbus_baudrate + ";" + "stopbits=" + GV.modbus_stopbits + ";" + "parity=" + GV.modbus_parity + ";" + "autocts=off;autorts=off;blocking=off";

			modbus_cc = (CommConnectionControlLines) Connector.open(portCfg);

			modbus_inStream = modbus_cc.openInputStream();
			modbus_outStream = modbus_cc.openOutputStream();

			GV.modbusRunning = true;

		} catch (Exception e) {

			GV.modbusRunning = false;

			Diagnostics.System_out_println("Exception found in modbus_start_connection: " + e.toString() + "\r");

		}

	}

	/* Sends a frame to the Modbus master without waiting for an answer. */

	public static synchronized byte[] send_master(byte[] sendModFrr, boolean add_to_global_buffer) {

		// No reply is read, so the caller always gets an 8-byte array of zeros.
		byte[] m_data_in = new byte[8];

		try {
			
			GPIO.enable_485_send.setValue(1);

			modbus_outStream.write(sendModFrr, 0, sendModFrr.length);

			Thread.sleep(20);

			modbus_outStream.flush();
			
			GPIO.enable_485_send.setValue(0);

		} catch (Exception e) {

			Diagnostics.System_out_println("Exception found in Modbus_protocol send: " + e.toString() + "\r");

		}

		return m_data_in;

	}

	/* Sends a request to a Modbus slave and returns its answer. */

	public static synchronized byte[] send_slave(byte[] sendModFrr, boolean add_to_global_buffer) {

		// If no reply starts within 110 ms, the timeout counter is raised and this zero-filled
		// 8-byte array is returned. Its first byte, 0, fails the callers' address checks for any
		// nonzero slave address.
		byte[] m_data_in = new byte[8];

		try {

			GPIO.enable_485_send.setValue(1);

			modbus_outStream.write(sendModFrr, 0, sendModFrr.length);

			modbus_outStream.flush();

			// Waits 4 ms after the flush before lowering the send-enable pin, so the port can
			// receive the reply.
			Thread.sleep(4);

			GPIO.enable_485_send.setValue(0);

			long ini_time = System.currentTimeMillis();

			while (modbus_inStream.available() == 0) {
				// wait at most 110 ms for the answer
				long now_time = System.currentTimeMillis();
				if ((now_time - ini_time) > 110) {
					modbusTimeouts++;

					break;

				}

				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}

			}

			if (modbus_inStream.available() > 0) {

				// Waits for the reply to finish arriving, then reads every byte that is available.
				wait_frame_end();
				m_data_in = new byte[modbus_inStream.available()];

				modbus_inStream.read(m_data_in);

			}

		} catch (Exception e) {

			Diagnostics.System_out_println("Exception found in Modbus_protocol send: " + e.toString() + "\r");

		}

		return m_data_in;

	}

	/* Waits until the bytes of a frame stop arriving: a frame ends after 3.5 characters of silence. */

	private static void wait_frame_end() throws Exception {

		int nr_bytes = 0;

		while (modbus_inStream.available() > nr_bytes) {
			nr_bytes = modbus_inStream.available();
			Thread.sleep(2 + 38500 / Integer.parseInt(GV.modbus_baudrate));
		}

	}

	/**
	 * Sends a function 6 write and succeeds only when the 8-byte reply matches the request byte
	 * for byte and its CRC checks. It makes at most 3 attempts. On success it also updates the
	 * cached value of a 4DO module at register 300, or the on-board output state.
	 */
	public static synchronized boolean preset_register(int slave_address, int register_address, int set_value) {

		boolean preset_ok = false;

		int tries = 3;

		try {
			byte[] mod_data = setModFrame(slave_address, 6, register_address, set_value);
			for (;;) {
				byte[] m_data_in;
				if (GV.debug) {
					m_data_in = send_slave(mod_data, true);
				} else {
					m_data_in = send_slave(mod_data, false);
				}

				if (tries > 0 && m_data_in.length == 8 && slave_address == m_data_in[0] && 6 == m_data_in[1] && check_crc(m_data_in, 8)) {

						preset_ok = true;
						for (int i = 0; i < m_data_in.length; i++) {

							if (mod_data[i] != m_data_in[i]) {
								preset_ok = false;
							}

						}

						if (preset_ok) {

							// With no extensions and no on-board device, it returns before looking
							// up an extension position.
							if (GV.nr_extensions <= 0 && !GV.pro2e) {

								return preset_ok;
							}

							int extension_pos = Extensions.get_extension_pos_by_modbus_address(slave_address);

							if (extension_pos >= 0 && GV.extensionType[extension_pos].indexOf("GSM-PRO-4DO")>=0) {
							    
							    if (register_address == 300) {

								GV.ar_modbusValue[extension_pos] = set_value; 
								
								return preset_ok;

							    } 

							}

							if (slave_address == GV.pro2eAddress && register_address == GV.pro2e_do_reg) {

								// Process output status for on-board DIO
							        ext_pro2e.pro2e_do_to_binstr(set_value);

							} 

							return preset_ok;

						} else {
						    
							tries--;
							
						}

				} else {

					tries--;

					if (tries > 0) {
					    
						modbusRetries++;

						modbus_outStream.flush();

						Thread.sleep(12);
					}
				}
				
				if (tries == 0) {
				    
					break;
					
				}
			}
		} catch (Exception e) {
			
			Diagnostics.System_out_println("Exception found in Modbus.preset_register: " + e.toString() + "\r");
			
		}

		return preset_ok;
	
	}

	/**
	 * Reads tot_nr_reg registers with function 3 but returns only the first one, as a signed value
	 * built from bytes 3 and 4. The expected reply length is 5 + 2n, so 7 bytes for one register.
	 * It returns -1 after 3 failed attempts, and a register holding 0xFFFF also reads as -1.
	 */
	public static synchronized int read_register(int slave_address, int start_reg, int tot_nr_reg) {

		int read_reg_val = -1;

		int tries = 3;

		try {

			byte[] mod_data = setModFrame(slave_address, 3, start_reg, tot_nr_reg);

			int bytes_to_receive = 5 + (tot_nr_reg << 1);

			for (;;) {

				byte[] m_data_in;

				m_data_in = send_slave(mod_data, false);

				if (m_data_in.length == bytes_to_receive && slave_address == m_data_in[0] && 3 == m_data_in[1]) {

					boolean CRC_ok = check_crc(m_data_in, bytes_to_receive);
					if (CRC_ok) {

						read_reg_val = (m_data_in[3] << 8) | (m_data_in[4] & 0xFF);

						return read_reg_val;

					}
				}

				tries--;

				if (tries > 0) {
				    
					modbusRetries++;

					modbus_outStream.flush();

					Thread.sleep(12);
				}

				// Each failed attempt other than the last flushes the output and waits 12 ms
				// before retrying.
				if (tries <= 0)
					break;
			}
		} catch (Exception e) {
			
			Diagnostics.System_out_println("Exception found in Modbus.read_register: " + e.toString() + "\r");
			
		}

		return read_reg_val;

	}

	/**
	 * Every slot starts at -1, so a failed read returns an array of -1. Each register is cast to
	 * short, which keeps values in the range -32768 to 32767.
	 */
	public static synchronized int[] read_mult_register(int slave_address, int start_reg, int tot_nr_reg) {

		int[] read_reg_val;
		read_reg_val = new int[tot_nr_reg];

		int tries = 3;

		for (int i = 0; i < tot_nr_reg; i++) {
			read_reg_val[i] = -1;
		}

		try {

			byte[] mod_data = setModFrame(slave_address, 3, start_reg, tot_nr_reg);

			int bytes_to_receive = 5 + (tot_nr_reg << 1);

			for (;;) {

				byte[] m_data_in;

				m_data_in = send_slave(mod_data, false);

				if (m_data_in.length == bytes_to_receive && slave_address == m_data_in[0] && 3 == m_data_in[1]) {

					boolean CRC_ok = check_crc(m_data_in, bytes_to_receive);
					if (CRC_ok) {

						for (int i = 0; i < tot_nr_reg; i++) {

							read_reg_val[i] = (short) ((m_data_in[3 + (i << 1)] << 8) | (m_data_in[4 + (i << 1)] & 0xFF));

						}

						return read_reg_val;

					}
				}

				tries--;

				if (tries > 0) {
				    
					modbusRetries++;

					modbus_outStream.flush();

					Thread.sleep(12);
				}

				if (tries <= 0)
					break;
			}
		} catch (Exception e) {
			
			Diagnostics.System_out_println("Exception found in Modbus.read_mult_register: " + e.toString() + "\r");
			
		}

		return read_reg_val;

	}

	/**
	 * Sends a 5-byte function 8 frame carrying one request byte. It returns true only for a 5-byte
	 * reply whose function byte is 0x88, which is 8 with the high bit set, and whose CRC checks.
	 * It makes at most 3 attempts.
	 */
	public static synchronized boolean send_diagnostic_request(int slave_address, int request_code) {

		boolean request_ok = false;

		int tries = 3;

		try {

			byte[] mod_data = set_diagn_ModFrame(slave_address, 8, request_code);

			for (;;) {

				byte[] m_data_in;

				m_data_in = send_slave(mod_data, false);

				if (m_data_in.length == 5 && slave_address == m_data_in[0] && 0x88 == (m_data_in[1] & 0xFF)) {

					boolean CRC_ok = check_crc(m_data_in, 5);
					
					if (CRC_ok) {
					    
						return true;
					}
				}

				tries--;

				if (tries > 0) {
				    
					modbusRetries++;

					modbus_outStream.flush();

					Thread.sleep(12);

				}
				if (tries <= 0)
					break;
			}
		} catch (Exception e) {
			
			Diagnostics.System_out_println("Exception found in Modbus.preset_single_register: " + e.toString() + "\r");
			
		}

		return request_ok;
	
	}

	/**
	 * Builds an 8-byte request with big-endian address and count (or value) fields, followed by
	 * the CRC low byte first. For example, start register 300 is encoded as 0x01, 0x2C. The byte
	 * cast keeps only the low 8 bits.
	 */
	public static byte[] setModFrame(int slave_address, int function_code, int start_reg, int tot_nr_reg) {

		byte[] Frame = new byte[8];

		// slave address
		Frame[0] = (byte) slave_address;

		// function code
		Frame[1] = (byte) function_code;

		// begin address
		Frame[2] = (byte) (start_reg >> 8); // MSB
		Frame[3] = (byte) ((start_reg << 8) >> 8); // LSB

		// number of registers or value to write
		Frame[4] = (byte) (tot_nr_reg >> 8); // MSB
		Frame[5] = (byte) ((tot_nr_reg << 8) >> 8); // LSB

		// update crc registers
		int[] crc = CRC16.getCRC(Frame, 6);

		// Little endian
		Frame[6] = (byte) ((crc[0] << 8) >> 8); // LSB
		Frame[7] = (byte) ((crc[1] << 8) >> 8); // MSB

		return Frame;

	}

	/**
	 * A shorter frame with a single request byte in place of the address and count fields.
	 */
	public static byte[] set_diagn_ModFrame(int slave_address, int function_code, int request_code) {

		byte[] Frame = new byte[5];

		// slave address
		Frame[0] = (byte) slave_address;

		// function code
		Frame[1] = (byte) function_code;

		// request code
		Frame[2] = (byte) request_code;

		// update CRC registers
		int[] crc = CRC16.getCRC(Frame, 3);

		// Little endian
		Frame[3] = (byte) ((crc[0] << 8) >> 8); // LSB
		Frame[4] = (byte) ((crc[1] << 8) >> 8); // MSB

		return Frame;

	}

	/**
	 * Recomputes the CRC over the first length - 2 bytes and compares it with the last two bytes.
	 * length must be at least 2 and no larger than the array.
	 */
	public static synchronized boolean check_crc(byte[] raw_inpData, int length) {

		boolean CRC_ok = false;

		byte[] rawData = new byte[length];

		System.arraycopy(raw_inpData, 0, rawData, 0, length - 2);

		int[] crc = CRC16.getCRC(rawData, length - 2);

		rawData[length - 2] = (byte) ((crc[0] << 8) >> 8);
		rawData[length - 1] = (byte) ((crc[1] << 8) >> 8);

		if (rawData[length - 2] == raw_inpData[length - 2] && rawData[length - 1] == raw_inpData[length - 1]) {
		    
			CRC_ok = true;
			
		}
		
		return CRC_ok;
		
	}

	/**
	 * The reply carries a byte count of 2n and the registers big-endian from byte 3. Two registers
	 * give a 9-byte frame. A value that is not an integer throws NumberFormatException, and no
	 * reply is sent.
	 */
	public static byte[] setModFrame_mread_answer(int slave_address, int function_code, int tot_nr_reg, String[] register_val) {

		int frame_size = 5 + (tot_nr_reg << 1);

		byte[] Frame = new byte[frame_size];

		// slave address
		Frame[0] = (byte) slave_address;

		// function code
		Frame[1] = (byte) function_code;

		// nr of data bytes
		Frame[2] = (byte) (tot_nr_reg << 1);

		// register values
		for (int i = 0; i < tot_nr_reg; i++) {

			Frame[2 + (i * 2 + 1)] = (byte) (Integer.parseInt(register_val[i]) >> 8); // MSB
			Frame[2 + (i * 2 + 2)] = (byte) ((Integer.parseInt(register_val[i]) << 8) >> 8); // LSB
			
		}
		// update crc registers
		int[] crc = CRC16.getCRC(Frame, Frame.length - 2);

		// Little endian
		Frame[Frame.length - 2] = (byte) ((crc[0] << 8) >> 8); // LSB
		Frame[Frame.length - 1] = (byte) ((crc[1] << 8) >> 8); // MSB

		return Frame;

	}

	/**
	 * A 7-byte reply for one register. The caller passes the byte count.
	 */
	public static byte[] setModFrame_read_answer(int slave_address, int function_code, int register_val_byte_count, int register_val) {

		byte[] Frame = new byte[7];

		// slave address
		Frame[0] = (byte) slave_address;

		// function code
		Frame[1] = (byte) function_code;

		// nr of data bytes
		Frame[2] = (byte) register_val_byte_count;

		// register value
		Frame[3] = (byte) (register_val >> 8); // MSB
		Frame[4] = (byte) ((register_val << 8) >> 8); // LSB

		// update crc registers
		int[] crc = CRC16.getCRC(Frame, 5);

		// Little endian
		Frame[5] = (byte) ((crc[0] << 8) >> 8); // LSB
		Frame[6] = (byte) ((crc[1] << 8) >> 8); // MSB

		return Frame;

	}

	/**
	 * Echoes the written register and value, which is the normal answer to a function 6 write.
	 */
	public static byte[] setModFrame_write_answer(int slave_address, int function_code, int start_reg, int register_val) {

		byte[] Frame = new byte[8];

		// slave address
		Frame[0] = (byte) slave_address;

		// function code
		Frame[1] = (byte) function_code;

		// begin address
		Frame[2] = (byte) (start_reg >> 8); // MSB
		Frame[3] = (byte) ((start_reg << 8) >> 8); // LSB

		// written register value
		Frame[4] = (byte) (register_val >> 8);
		Frame[5] = (byte) ((register_val << 8) >> 8);

		// update crc registers
		int[] crc = CRC16.getCRC(Frame, 6);

		// Little endian
		Frame[6] = (byte) ((crc[0] << 8) >> 8); // LSB
		Frame[7] = (byte) ((crc[1] << 8) >> 8); // MSB

		return Frame;

	}

	/**
	 * The caller passes the function code with 0x80 already added.
	 */
	public static byte[] setModFrame_exception_answer(int slave_address, int function_code, int exception_code) {

		byte[] Frame = new byte[5];

		// slave address
		Frame[0] = (byte) slave_address;

		// function code
		Frame[1] = (byte) function_code;

		// exception code
		Frame[2] = (byte) exception_code;

		// update crc registers
		int[] crc = CRC16.getCRC(Frame, 3);

		// Little endian
		Frame[3] = (byte) ((crc[0] << 8) >> 8); // LSB
		Frame[4] = (byte) ((crc[1] << 8) >> 8); // MSB

		return Frame;

	}

	/**
	 * Scans message registers 501 to 500+n. Each register found at 1 is cleared, both in memory
	 * and in RMS, and its zero-based index is queued. For example, register 503 queues "2". It
	 * depends on sync_flash_register having created the arrays.
	 */
	public static void check_modbus_registers() {

		for (int i = 1; i <= GV.nr_modbus_registers; i++) {

			String message_reg_val = read_slave_register(500 + i);

			boolean message_reg_set = message_reg_val.equals("1");

			if (message_reg_set) {

				Diagnostics.System_out_println("message register set: " + (500 + i));

				write_slave_register(500 + i, 0);

				GV.mbslave_buffer.addElement(i - 1 + "");
				GV.mbslave_buffer_time = GV.mbslave_buffer_time_val;

			}

		}

	}

}
