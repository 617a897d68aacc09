package files;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import main.Diagnostics;
import main.GV;

/**
 * @category Files
 *
 */
public class RMS_updater implements Runnable {

	 /**
	  * Writes every queued entry of GV.RMS_io_buffer, each of the form "id``data``store". For
	  * example, "5``abc``cfg" sets record 5 of store "cfg" to "abc". GV.RMS_io_buffer_busy is
	  * cleared on every exit, including after an exception.
	  */
	 public void run() {
		Diagnostics.System_out_println("clearing RMS buffer\r");
		String record = "";
		// A snapshot is taken so the buffer can be emptied before the slow writes, each of which
		// is followed by a GV.rms_set_delay pause.
		String rs[] = new String[GV.RMS_io_buffer.size()];
		GV.RMS_io_buffer.copyInto(rs);
		try {
			GV.RMS_io_buffer.removeAllElements();

			for (int i = 0; i < rs.length; i++) {
				record = rs[i];
				String[] s = split(record, "``");
				// A non-numeric id, or fewer than three pieces, throws and ends the loop. Later
				// entries in the snapshot are then not written, since the buffer is already
				// cleared.
				int id = Integer.parseInt(s[0]);
				String return_string_data = s[1];
				String rmsID_string = s[2];
				serial_update_record(id, return_string_data, rmsID_string);
				Thread.sleep(GV.rms_set_delay);
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in RMS_updater run: " + e.toString() + "\r");
		} finally {
			GV.RMS_io_buffer_busy  = false;
		}
	}

	 /**
	  * Change the contents of an existing record within the RecordStore
	  * @category RMS Updating
	  * @param id ID of the record within the record store to be updated
	  * @param return_string_data Value (or string) to be placed within RS
	  * @param rmsID_string Name of the record store
	  * @return Success of RMS update
	  */
	 public static synchronized boolean serial_update_record(int id, String return_string_data, String rmsID_string) {
			RecordStore rs = null;
			boolean pass = false;
			Diagnostics.System_out_println("update RMS: " + rmsID_string + " - " + return_string_data + "\r");
			try {
				Diagnostics.System_out_println("serial_update_record: " + id + ", " + rmsID_string + ", " + return_string_data + "\r");
				// The store is never created here. A missing store raises a RecordStoreException
				// and the result is false.
				rs = RecordStore.openRecordStore(rmsID_string, false);
				// getBytes uses the platform default encoding.
				byte[] result = return_string_data.getBytes();
				rs.setRecord(id, result, 0, result.length);
				// The pauses after the write and after the close space out RMS access. All these
				// methods lock on the class, so they run one at a time.
				Thread.sleep(GV.rms_set_delay);
				pass = true;
			} catch (RecordStoreException e) {
				Diagnostics.System_out_println("exception found in update record rms : " + e + "\r");
			} finally {
				try {
					if (rs != null) rs.closeRecordStore();
					Thread.sleep(GV.rms_set_delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				// returning here also turns any other failure into a false result
				return pass;
			}
		}

	 /**
	  * Retrieves the contents of an existing record within the RecordStore
	  * @category RMS
	  * @param id ID of the record within the record store to be read
	  * @param rmsID_string Name of the record store
	  * @return Contents of the record, or "null" if the record store could not be read
	  */
	 public static synchronized String read_record_do_count(int id, String rmsID_string) {
			// Stays "" if the record holds no data: getRecord returns null, the String constructor
			// throws, and the return in finally drops that exception. The same return hands back
			// whatever was read when any other non-RecordStoreException occurs.
			String rmsRecord = "";
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(rmsID_string, false);
				rmsRecord = new String(rs.getRecord(id));
				// A record without "||" is read once more and the second read is kept unchecked.
				if (rmsRecord.indexOf("||") < 0) {
					rmsRecord = new String(rs.getRecord(id));
					Thread.sleep(GV.rms_set_delay);
				}
			} catch (RecordStoreException e) {
				rmsRecord = "null";
				Diagnostics.System_out_println("exception found in read rms : " + e + "\r");
			} finally {
				try {
					if (rs != null) rs.closeRecordStore();
					Thread.sleep(GV.rms_set_delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				return rmsRecord;
			}
		}



	 /**
	  * Retrieves the contents of an existing record within the RecordStore
	  * @category RMS
	  * @param id ID of the record within the record store to be read
	  * @param rmsID_string Name of the record store
	  * @return Contents of the record, or "null" if the record store could not be read
	  */
	 public static synchronized String read_record_di_count(int id, String rmsID_string) {
			String rmsRecord = "";
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(rmsID_string, false);
				rmsRecord = new String(rs.getRecord(id));
				if (rmsRecord.indexOf("||") < 0) {
					rmsRecord = new String(rs.getRecord(id));
					Thread.sleep(GV.rms_set_delay);
				}
			} catch (RecordStoreException e) {
				rmsRecord = "null";
				Diagnostics.System_out_println("exception found in read rms : " + e + "\r");
			} finally {
				try {
					if (rs != null) rs.closeRecordStore();
					Thread.sleep(GV.rms_set_delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				return rmsRecord;
			}
		}
	 
	 
	 
		/**
		 * Retrieves the contents of an existing record within the RecordStore
		 * 
		 * @param id
		 *            ID of the record within the record store to be read
		 * @param rmsID_string
		 *            Name of the record store
		 * @return Contents of the record, or "null" if the record store could not be read
		 */
		public static synchronized String read_record_ui_val(int id,
				String rmsID_string) {
			String rmsRecord = "";
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(rmsID_string, false);
				rmsRecord = new String(rs.getRecord(id));
				// A read shorter than 8 characters gets exactly one more read, kept as is.
				if (rmsRecord.length() < 8) {
					rmsRecord = new String(rs.getRecord(id));
					Thread.sleep(GV.rms_set_delay);
				}
			} catch (RecordStoreException e) {
				rmsRecord = "null";
				Diagnostics.System_out_println("exception found in read rms : " + e
						+ "\r");
			} finally {
				try {
					if (rs != null) rs.closeRecordStore();
					Thread.sleep(GV.rms_set_delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				return rmsRecord;
			}
		}

	 
		/**
		 * Splits a larger string into smaller pieces
		 * @category Misc libs
		 * @param original String to split up
		 * @param separator String token the string will be split upon
		 * @return The pieces of the string
		 */
	 	private static String[] split(final String original, String separator) {
			// The text after the last separator is always added. So "a``b``" gives {"a","b",""}
			// and "" gives {""}. A null original is caught and yields null.
			final Vector nodes = new Vector();
			String[] result = null;
			int index = 0;
			try {
				String rest = original;
				index = rest.indexOf(separator);
	
				while (index >= 0) {
					nodes.addElement(rest.substring(0, index));
					rest = rest.substring(index
							+ separator.length());
					index = rest.indexOf(separator);
				}
				if (rest.indexOf(separator) < 0) {
					nodes.addElement(rest);
				}
	
				result = new String[nodes.size()];
	
				if (nodes.size() > 0) {
					for (int loop = 0; loop < nodes.size(); loop++) {
						result[loop] = (String) nodes.elementAt(loop);
					}
				}
			} catch (Exception e) {
				Diagnostics.System_out_println("Exception found in FileHandler split: "
						+ e.toString() + "\r");
			} finally {
				return result;
			}
	
		}
}
