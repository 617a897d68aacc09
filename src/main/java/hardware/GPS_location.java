package hardware;

import app.Api;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

import main.Diagnostics;
import main.GV;

public class GPS_location implements Runnable {
	private String prefix;
	public static GPS_location gps_loc = null;

	public GPS_location(String prefix) {
		this.prefix = prefix;
	}

	public void run() {
		try {
			String link_x = GPS_get_location();
			// Only prefixes longer than 8 characters queue an SMS; shorter ones skip it but may
			// still notify the app.
			if (prefix.length() > 8) {
				// The entry is the prefix, the text and false, separated by "||". On failure the
				// text is the error message instead of a link.
				GV.sms_buffer.addElement(prefix + "||" + GV.moduleName
						+ " location: \r\n" + link_x + "||false||");
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}
			// Flags compare case-insensitively; no app message is queued during startup.
			if (GV.useAPP.equalsIgnoreCase("true")
					&& GV.mobileData.equalsIgnoreCase("True")
					&& (!GV.starting_up))
				Api.add_message_to_buffer("full", null);
		} catch (Exception e) {
			GV.moduleLocation_LAT = "NULL";
			GV.moduleLocation_LON = "NULL";
			Diagnostics.System_out_println("ERROR: GPS location fail!!");
			GV.gettingGpsFix = false;
			return;
		} finally {
			// Clears the flag on every exit, including normal completion.
			GV.gettingGpsFix = false;
		}

	}

	/**
	 * Always returns a string: the map link on success, otherwise an error message that callers
	 * send on as is.
	 */
	static public String GPS_get_location() {
		// True while a fix is in progress; every return path below clears it.
		GV.gettingGpsFix = true;
		String temp_link = "";
		Criteria locationCriteria = new Criteria();
		locationCriteria.setCostAllowed(false);
		LocationProvider locationProvider = null;

		Diagnostics.System_out_println("get location");
		try {
			locationProvider = LocationProvider.getInstance(locationCriteria);
		} catch (Throwable e) {
			// a LocationException from the provider gets its own log line first
			if (e instanceof LocationException) {
				Diagnostics.System_out_println("ERROR: GPS fix location provider fail!!");
			}
			Diagnostics.System_out_println("get provider fail with config");
			GV.gettingGpsFix = false;

			return "get provider fail with config";
		}
		if (locationProvider == null) {
			Diagnostics.System_out_println("get provider fail with config");
			GV.gettingGpsFix = false;

			return "get provider fail with config";
		}
		Location location = null;
		try {
			// A timeout of -1 asks the provider for its default timeout.
			location = locationProvider.getLocation(-1);
		} catch (Exception e) {
			Diagnostics.System_out_println("ERROR: GPS get location fail!!");
			GV.gettingGpsFix = false;
			return "ERROR: GPS get location fail!!";
		} catch (Throwable e) {
			Diagnostics.System_out_println("ERROR: GPS get location fail!!");
			GV.gettingGpsFix = false;
			return "ERROR: GPS get location fail!!";
		}
		if (location == null) {
			Diagnostics.System_out_println("ERROR: GPS get location fail!!");
			GV.gettingGpsFix = false;
			return "ERROR: GPS get location fail!!";
		}
		try {
			double f_lon = location.getQualifiedCoordinates().getLongitude();
			double f_lat = location.getQualifiedCoordinates().getLatitude();
			GV.moduleLocation_LAT = Double.toString(f_lat);
			GV.moduleLocation_LON = Double.toString(f_lon);
			Diagnostics.System_out_println("LONGITUDE: " + Double.toString(f_lon)
					+ "\n" + "LATITUDE: " + Double.toString(f_lat) + "\n");
			// Latitude comes first, e.g. lat 48.1 and lon 11.5 give ".../place/48.1,11.5".
			temp_link = "http://www.google.com/maps/place/"
					+ Double.toString(f_lat) + ","
					+ Double.toString(f_lon);
			Diagnostics.System_out_println(temp_link + "\n");
			GV.locationLink = temp_link;
		} catch (Exception e) {
			GV.moduleLocation_LAT = "NULL";
			GV.moduleLocation_LON = "NULL";
			Diagnostics.System_out_println("ERROR: GPS location fail!!");
			GV.gettingGpsFix = false;
			// Returns the link built so far, empty if the coordinates could not be read.
			return temp_link;
		} finally {
			GV.gettingGpsFix = false;
		}
		return temp_link;

	}
}
