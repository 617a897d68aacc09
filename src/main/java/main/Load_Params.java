/*
 * Reads the configuration file from the device file system line by line, passes each line to
 * GV.put_global_variables, then derives dependent settings and inserts the SIM PIN.
 * GV.params_loaded becomes true only after a full parse. A missing file still triggers PIN
 * insertion but leaves the parameters unloaded. The busy LED stays on for the whole load.
 * import_ccf_file_old is a byte-based reader whose post-processing only appends the module name to
 * the subject.
 */
package main;

import files.LogFile;

import hardware.GPIO;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import modem.SimPin;

public class Load_Params
{
	public static void import_ccf_file()
	{
		// Reset first, so a failed or partial load never leaves the flag set from an earlier run.
		GV.params_loaded = false;

		FileConnection fc = null;
		InputStreamReader in = null;

		GPIO.set_status_leds("busy", 1);

		long timeLoading = System.currentTimeMillis();

		try
		{
			GV.create_arrays();
			GV.create_ui_arrays();

			fc = (FileConnection) Connector.open("file:///A:/doc/config.ccf", Connector.READ_WRITE);

			if(!fc.exists())
			{
				Diagnostics.System_out_println("ccf file not found");

				Diagnostics.System_out_println("insert SIM pin\r");
				SimPin.insert_pin();
				GV.PIN_inserted = true;
			}
			else
			{
				GV.ccf_found = true;

				InputStream fis = fc.openInputStream();
				in = new InputStreamReader(fis, "ISO_8859_1");

				StringBuffer init_buffer = new StringBuffer();

				int inChar;

				while ((inChar = in.read()) != -1)
				{
					// The listed code points append the string literal shown in place of the
					// character; every other value is cast straight to a char.
					switch (inChar)
					{
						case 196: init_buffer.append("Ä"); break;
						case 228: init_buffer.append("ä"); break;
						case 214: init_buffer.append("Ö"); break;
						case 246: init_buffer.append("ö"); break;
						case 197: init_buffer.append("Å"); break;
						case 229: init_buffer.append("å"); break;
						case 198: init_buffer.append("Æ"); break;
						case 230: init_buffer.append("æ"); break;
						case 216: init_buffer.append("Ø"); break;
						case 248: init_buffer.append("ø"); break;
						case 220: init_buffer.append("Ü"); break;
						case 252: init_buffer.append("ü"); break;
						case 233: init_buffer.append("é"); break;
						case 232: init_buffer.append("è"); break;
						default: init_buffer.append((char) inChar);
					}

					if (inChar == 10)
					{
						// The line end stays in the line. Lines of five characters or fewer are
						// skipped: "a=1\r\n" is exactly five and is ignored.
						if (init_buffer.length() > 5)
						{
							GV.put_global_variables(init_buffer.toString());
						}

						init_buffer.delete(0, init_buffer.length());
					}
				}

				// a last line without a line end
				if (init_buffer.length() > 5)
				{
					GV.put_global_variables(init_buffer.toString());
				}

				// PIN insertion runs only if GV.PIN_inserted is not already set by the time
				// parsing has finished.
				if (!GV.PIN_inserted)
				{
					Diagnostics.System_out_println("insert SIM pin\r");
					SimPin.insert_pin();
					GV.PIN_inserted = true;
				}

				in.close();

				// Runs after every line has been read, so it sees the complete configuration.
				GV.calculate_ai_values();

				// Either the configured subject is used as it is, or the module name is appended
				// to the default subject.
				if (GV.noDefaultSubject)
					GV.smtpDefaultSubject = GV.smtpSubject;
				else
					GV.smtpDefaultSubject = GV.smtpDefaultSubject + GV.moduleName;

				GV.AiLogActive = LogFile.ai_log_wanted();
				GV.params_loaded = true;

				// The portal is enabled only when it is requested and the dashboard name, company
				// name and token each exceed two characters; useAPP set to true overrides this.
				if (GV.remotePortalChecked && GV.webPortal_dashboardName.length() > 2 && GV.webPortal_companyName.length() > 2 && GV.webPortal_dashboardToken.length() > 2)
					GV.remotePortal = true;

				if (GV.useAPP.equalsIgnoreCase("true"))
					GV.remotePortal = false;

				long currentTime = System.currentTimeMillis();
				long loadTimeParams = currentTime - timeLoading;

				Diagnostics.System_out_println("params loaded in: " + loadTimeParams + " mseconds\r");
			}
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println("Exception found in Load_Params import_ccf_file 1: " + e.toString() + "\r");
		}
		finally
		{
			// Runs on every path, so the busy LED is turned off and the file connection closed
			// even after a parse error.
			GPIO.set_status_leds("busy", 0);

			try
			{
				if (in != null)
					in.close();
				fc.close();
			}
			catch (Exception e)
			{
				Diagnostics.System_out_println("Exception found in Load_Params import_ccf_file 2: " + e.toString() + "\r");
			}
		}
	}

	public static void import_ccf_file_old()
	{
		String init = "";

		GV.params_loaded = false;

		FileConnection fc = null;
		DataInputStream dis = null;

		GPIO.set_status_leds("busy", 1);

		long timeLoading = System.currentTimeMillis();

		try
		{
			GV.create_arrays();
			GV.create_ui_arrays();

			fc = (FileConnection) Connector.open("file:///A:/doc/config.ccf", Connector.READ_WRITE);

			if(!fc.exists())
			{
				Diagnostics.System_out_println("ccf file not found");

				Diagnostics.System_out_println("insert SIM pin\r");
				SimPin.insert_pin();
				GV.PIN_inserted = true;
			}
			else
			{
				GV.ccf_found = true;

				InputStream fis = fc.openInputStream();
				dis = new DataInputStream(fis);

				StringBuffer init_buffer = new StringBuffer();

				int inChar;

				// Each raw byte becomes one char. Each finished line is then re-encoded with the
				// platform default charset and decoded as UTF-8.
				while ((inChar = dis.read()) != -1)
				{
					init_buffer.append((char) inChar);

					if (inChar == 10)
					{
						if (init_buffer.length() > 5)
						{
							byte[] byteArray = init_buffer.toString().getBytes();
							init = new String(byteArray, "UTF-8");

							GV.put_global_variables(init);
						}

						init_buffer.delete(0, init_buffer.length());
					}
				}

				// a last line without a line end
				if (init_buffer.length() > 5)
				{
					GV.put_global_variables(new String(init_buffer.toString().getBytes(), "UTF-8"));
				}

				if (!GV.PIN_inserted)
				{
					Diagnostics.System_out_println("insert SIM pin\r");
					SimPin.insert_pin();
					GV.PIN_inserted = true;
				}

				dis.close();
				fis.close();

				GV.calculate_ai_values();

				// Here the module name is always appended to the default subject, and no portal
				// settings are derived.
				GV.smtpDefaultSubject = GV.smtpDefaultSubject + GV.moduleName;

				GV.AiLogActive = LogFile.ai_log_wanted();
				GV.params_loaded = true;

				long currentTime = System.currentTimeMillis();
				long loadTimeParams = currentTime - timeLoading;

				Diagnostics.System_out_println("params loaded in: " + loadTimeParams + " mseconds\r");
			}
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println("Exception found in Load_Params import_ccf_file 1: " + e.toString() + "\r");
		}
		finally
		{
			GPIO.set_status_leds("busy", 0);

			try
			{
				if (dis != null)
					dis.close();
				fc.close();
			}
			catch (Exception e)
			{
				Diagnostics.System_out_println("Exception found in Load_Params import_ccf_file 2: " + e.toString() + "\r");
			}
		}
	}
}
