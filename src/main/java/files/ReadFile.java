package files;

import hardware.GPIO;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.Diagnostics;

public class ReadFile {

    /**
	 * Reads the entire contents of a file; a missing file is created containing "0"
	 * @category File
     * @param folder Name of the folder to read the file from
     * @param fileName Name of the file to read
     * @return Contents of the file
     */
	public static String readFile(String folder, String fileName) {

		FileConnection fc = null;
		// Stays null if opening fails. A failure while reading returns "" rather than the partial
		// text.
		String inFileContents = null;

        try {
           	GPIO.set_status_leds("busy", 1);
			// Opened read-write so a missing file can be created on the spot.
			fc = (FileConnection) Connector.open("file:///A:/" + folder + "/" + fileName ,Connector.READ_WRITE);
			if (!fc.exists()) {
    			Diagnostics.System_out_println("readfile file not found: " + fileName);
				fc.create();
				// A missing file is created holding "0", and "0" is returned without reading.
				inFileContents = "0";
  			    byte[] getB = inFileContents.toString().getBytes();		
				OutputStream getOS = fc.openOutputStream();
				getOS.write(getB);
				getOS.flush();
				getOS.close();
            } else {
				InputStream fis = fc.openInputStream();
	            DataInputStream dis = new DataInputStream(fis);

	            int inByte = 0;
	            inFileContents = new String();
	            StringBuffer tmpBuffer = new StringBuffer();
	
	            while((inByte=dis.read())!=-1){
		            // Each byte becomes one char, so multi-byte characters are not decoded.
		            tmpBuffer=tmpBuffer.append((char) inByte);
	            }
	            dis.close();
	            fis.close();
	            inFileContents = tmpBuffer.toString();
            }	
        } catch (Exception e) {
    		Diagnostics.System_out_println("Exception found in ReadFile: " + e.toString() + "\r");
        } finally {
        	GPIO.set_status_leds("busy", 0);
			try {
				// fc is null when opening failed; that NullPointerException is caught and logged
				// below.
				fc.close();
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in ReadFile finally" + e.toString() + "\r");
			}
		}

        return inFileContents;
    }
	
	/**
	 * Reads one block of a file: block partNo covers the character positions
	 * partNo * 1000 to partNo * 1000 + 999, counted from 1.
	 * A missing file is created containing "0".
	 * @category File
     * @param folder Name of the folder to read the file from
     * @param fileName Name of the file to read
     * @param partNo Number of the block to read
     * @return Contents of the block
     */
	public static String readFilePart(String folder, String fileName, int partNo) {

		FileConnection fc = null;
		String inFileContents = null;

        try {
           	GPIO.set_status_leds("busy", 1);
			fc = (FileConnection) Connector.open("file:///A:/" + folder + "/" + fileName ,Connector.READ_WRITE);
			if (fc.exists()) {

				InputStream fis = fc.openInputStream();
	            DataInputStream dis = new DataInputStream(fis);

	            int inByte, i = 0;
	            inFileContents = new String();
	            StringBuffer tmpBuffer = new StringBuffer();
	
	            while((inByte=dis.read())!=-1){
	            	i++;
	            	// i starts at 1, so part 0 yields at most 999 chars (positions 1–999) and part
	            	// 1 positions 1000–1999. Reading stops after the block, and a block past the
	            	// end gives "".
	            	if ((i <= (partNo * 1000) + 999) && (i >= (partNo * 1000))) tmpBuffer = tmpBuffer.append((char) inByte);
	            	else if (i > (partNo * 1000) + 999) {
	            		break;
	            	}
	            }
	            dis.close();
	            fis.close();
	            inFileContents = tmpBuffer.toString();
            } else {
    			Diagnostics.System_out_println("readfilepart file not found: " + fileName);
				fc.create();
				// The new file's "0" is returned whatever partNo is.
				inFileContents = "0";
  			    byte[] getB = inFileContents.toString().getBytes();		
				OutputStream getOS = fc.openOutputStream();
				getOS.write(getB);
				getOS.flush();
				getOS.close();
            }
        } catch (Exception e) {
    		Diagnostics.System_out_println("Exception found in ReadFilePart" + e.toString() + "\r");
        } finally {
        	GPIO.set_status_leds("busy", 0);
			try {
				fc.close();
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in ReadFilePart finally " + e.toString() + "\r");
			}
		}

        return inFileContents;
    }
}
