/*
 * Writes text or raw bytes to files under the A: root through JSR-75 file connections, with the
 * busy status LED on for each write. WriteFile either appends or replaces the file's contents,
 * while WriteRaw always appends. Both create a missing file first, report a failure as false, and
 * close the stream before the connection.
 */
package files;

import hardware.GPIO;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.Diagnostics;
import main.GV;

public class WriteFile {


    public static boolean WriteFile(String folder, String fileNameString, String contents, boolean append) {

		FileConnection fc = null;
		OutputStream getOS = null;
	
        try {
       		GPIO.set_status_leds("busy", 1);
			fc = (FileConnection) Connector.open("file:///A:/" + folder + "/" + fileNameString, Connector.READ_WRITE);
			if (!fc.exists()) {
	           fc.create();
			}
			if (append) {
				// When appending, CRLF is added unless GV.putFile is set, and opening the stream
				// at fileSize() keeps the existing bytes.
				if (!GV.putFile) contents = contents + "\r\n";
				getOS = fc.openOutputStream(fc.fileSize()); 
			} else {
				// Deleting and recreating ensures no old bytes remain past the end of shorter new
				// contents.
				fc.delete();
				fc.create();
				getOS = fc.openOutputStream();
			}	
            // Empty contents still leave the file created, or emptied when not appending.
            if (contents.length() > 0) {
			byte[] getB = contents.toString().getBytes();
                getOS.write(getB);
                getOS.flush();
            }
        } catch (Exception e) {
        	Diagnostics.System_out_println("Exception found in WriteFile " + e.toString() + ": " + fileNameString + "\r");
        	// The finally block still runs after this return, so the LED is switched off.
        	return false;
        } finally {
       		GPIO.set_status_leds("busy", 0);
			try {
				if (getOS != null) getOS.close();
				fc.close();
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in WriteFile finally " + e.toString() + "\r");
			}
		}
		return true;
    }
    
    /**
     * Synchronized on the class, so concurrent WriteRaw calls cannot interleave their appends.
     */
    public synchronized static boolean WriteRaw(String folder, String fileNameString, byte[] contents) {

		FileConnection fc = null;
		OutputStream getOS = null;
	
        try {
       		GPIO.set_status_leds("busy", 1);
			fc = (FileConnection) Connector.open("file:///A:/" + folder + "/" + fileNameString, Connector.READ_WRITE);
			if (!fc.exists()) {
	           fc.create();
			}
			getOS = fc.openOutputStream(fc.fileSize()); 
            if (contents.length > 0) {
                getOS.write(contents);
                getOS.flush();
            }
        } catch (Exception e) {
        	Diagnostics.System_out_println("Exception found in WriteRaw " + e.toString() + ": " + fileNameString + "\r");
        	return false;
        } finally {
       		GPIO.set_status_leds("busy", 0);
			try {
				if (getOS != null) getOS.close();
				fc.close();
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in WriteRaw finally " + e.toString() + "\r");
			}
		}
		return true;
    }

}
