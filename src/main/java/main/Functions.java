/*
 * Helpers for the main package: string and number checks, hour rounding, status LED and error flag
 * evaluation, admin user recovery from the settings store, and building the "||"-separated module
 * info report from global state in GV.
 */
package main;

import files.RMS;

import hardware.Counter;
import hardware.GPIO;

import modem.GSM;

public class Functions
{
	public static String replaceCharAt(String s, int pos, char c)
	{
		StringBuffer buf = new StringBuffer(s);
		buf.setCharAt(pos, c);
		return buf.toString();
	}

	public static double calc_hour(long time)
	{
		double result = 0;

		try
		{
			// Integer division drops sub-second milliseconds before converting. Adding 0.005 and
			// then truncating rounds to two decimals: 3,630,000 ms gives 3630 s, then 1.0083 h,
			// then 101, and so 1.01.
			time = time / 1000;
			double hours = time / 3600.0;
			result = ((int) (100 * (hours + 0.005))) / 100.0;
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println("Exception found in calc_hour: " + e.toString() + "\r");
		}

		return result;
	}

	public static boolean isLong(String str)
	{
		try
		{
			Long.parseLong(str);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}

	}

	public static boolean isInteger(String str)
	{
		try
		{
			Integer.parseInt(str);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}

	}

	public static void check_errors()
	{

		boolean error_found = false;

		// The GSM link counts as up only when error flags 0 and 4 are both "0".
		if (GV.ar_errors[0].equals("0") && GV.ar_errors[4].equals("0"))
		{
			GV.gsm_connection_ok = true;
		}
		else
		{
			GV.gsm_connection_ok = false;
		}

		for (int i = 0; i < 8; i++)
		{
			if (Integer.parseInt(GV.ar_errors[i]) > 0)
			{
				error_found = true;
			}
		}

		// The red comm LED goes off only when none of the first eight flags is above zero and
		// GV.power_down is false.
		if (!error_found && !GV.power_down)
			GPIO.set_status_leds("comRed", 0);
		else
			GPIO.set_status_leds("comRed", 1);
	}

	public static void check_valid_users()
	{
		boolean user_valid = false;
		int index = 0;
		
		try
		{
			for (int i = 0 ; i < GV.nr_AdminUsers ; i++)
			{
				index = i;
				// The first non-null admin slot is saved to settings record i + 1 and ends the
				// search, so later slots are not written.
				if (GV.adminUser[i] != null)
				{
					user_valid = true;
					GV.ar_errors[2] = "0";
					RMS.update_record(i + 1, GV.adminUser[i], "RMS_SETTINGS");
					break;
				}
			}

			if (!user_valid)
			{
				GV.ar_errors[2] = "1";

				Diagnostics.System_out_println("NO valid user found, checking RMS.\r\n");

				// With no user in memory, every slot is reloaded from settings records 1 to
				// nr_AdminUsers.
				for (int i = 0 ; i < GV.nr_AdminUsers ; i++)
				{
					String admUsr = RMS.read_record(i + 1, "RMS_SETTINGS");
					GV.adminUser[i] = admUsr;
					Diagnostics.System_out_println("User found in RMS.\r");
				}
			}
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println(index + " - Exception found in check_valid_users: " + e.toString() + "\r");
		}
	}
	
	public static String module_info_string()
	{
		String lastStatError = "";
		String rat = "";
		String deviceVinfo = "";

		// Code 1, and any value not listed, leaves the label empty.
		if (GV.radioAccesTechnology == 0)
		{
			rat = "2G";
		}
		else if (GV.radioAccesTechnology == 2)
		{
			rat = "3G";
		}
		else if (GV.radioAccesTechnology == 3)
		{
			rat = "E";
		}
		else if (GV.radioAccesTechnology == 4)
		{
			rat = "3G";
		}
		else if (GV.radioAccesTechnology == 5)
		{
			rat = "3G";
		}
		else if (GV.radioAccesTechnology == 6)
		{
			rat = "3G";
		}
		else if (GV.radioAccesTechnology == 7)
		{
			rat = "4G";
		}
		else if (GV.radioAccesTechnology == -1)
		{
			rat = "null";
		}

		if (GV.mobileData.equalsIgnoreCase("false"))
			rat = "null";

		for (int i = 0; i < GV.ar_errors.length ; i++)
		{
			lastStatError += GV.ar_errors[i];
		}

		for (int i = 0; i < GV.nr_extensions ; i++)
		{
			deviceVinfo += GV.extensionType[i] + " (" + GV.extensionAddress[i] + ")";
			// With more than one extension, the separator follows every entry, including the last
			// one.
			if (GV.nr_extensions > 1) deviceVinfo += "^^";
		}

		GV.signalStrength = GSM.get_signal_strength();
		double full_counter_val = Counter.get_full_counter_val();
		// The full counter reading is divided by GV.counter_ppu before it is reported.
		double counterValue = (full_counter_val /GV.counter_ppu);
		String moduleInfo = "||[MODULE_INFO]||" + GV.moduleName + "||" + GV.carrierName + "||" + GV.signalStrength + "||" + GV.firmwareVersion + "||" + GV.imei + "||" + lastStatError + "||" + rat + "||" + GV.deviceName + "||" + deviceVinfo + "||" + GV.moduleLocation_LAT + "," + GV.moduleLocation_LON + "||" + Double.toString(counterValue) + "||";

		return moduleInfo;
	}

	public static void test()
	{

	}
}
