/*
 * Persists diagnostic log lines in a record store. System_out_println timestamps each message,
 * echoes it to the console and, when GV.logDiagnostics is set, appends it to the shared
 * GV.diagn_buffer. run moves the buffered lines into the store and trims the store to
 * GV.maxDiagnosticsEntries records. show_diagnostics prints the stored records, and
 * log_diagnostics queues numbered test lines. The static methods are synchronized on the class but
 * run is not, so run works from a snapshot of the buffer before draining it.
 */
package main;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Diagnostics implements Runnable
{
	public static final String rs_diagnostics = "RMS_DIAGNOSTICS";

	public void run()
	{
		int i;
		RecordStore rs = null;

		GV.clearing_buffer = true;
		GV.diagn_buffer_clear = true;

		System.out.println("clearing diagnosics buffer\r");

		// Snapshot the buffer so lines added while records are being written are not lost: later,
		// only as many head elements as were copied get removed.
		String[] st_array = new String[GV.diagn_buffer.size()];
		GV.diagn_buffer.copyInto(st_array);
		
		try
		{
			rs = RecordStore.openRecordStore(rs_diagnostics, true);

			// The buffer is emptied only after the store has opened, so a failed open leaves every
			// line queued for the next run.
			for (i = 0 ; i < st_array.length ; i++)
				GV.diagn_buffer.removeElementAt(0);

			for (i = 0 ; i < st_array.length ; i++)
			{
				String current = st_array[i];

				try
				{
					byte[] b = current.getBytes();
					rs.addRecord(b, 0, b.length);	
				}
				catch (RecordStoreException rse)
				{
					// A line that fails to store is logged and dropped, since it was already
					// removed from the buffer.
					System.out.println("exception found in Diagnostics run : " + rse + "\r");
				}
			}

			int num_r = rs.getNumRecords();
			// Only the first record ID is wanted. If the store is empty, nextRecordId throws, and
			// the outer catch logs the error and closes the store.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int first_id = re.nextRecordId();
			re.destroy();

			// keep the store trimmed by dropping the oldest records
			if (num_r >= GV.maxDiagnosticsEntries)
			{
				// Deletes the excess from the first ID upward. For example, 120 records with a
				// limit of 100 give 20 deletions, IDs first_id to first_id + 19.
				i = num_r - GV.maxDiagnosticsEntries;

				for (int index = first_id; index < first_id + i; index++)
				{
					System.out.println("delete record: " + index + "\r");
					rs.deleteRecord(index);
				}
			}

			try
			{
				rs.closeRecordStore();
				Thread.sleep(GV.rms_set_delay);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch (RecordStoreException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception found in Diagnostics run: " + e.toString() + "\r");
			try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException rse) { rse.printStackTrace(); }
		}
		finally
		{
			// Cleared on both success and failure, so the flags never stay set after a flush.
			GV.clearing_buffer = false;
			GV.diagn_buffer_clear = false;
		}

	}

	public static synchronized void System_out_println(String st)
	{
		try
		{
			st = "[" + GV.fullTimeStamp + "] " + st + "\r";

			if (GV.logDiagnostics)
			{
				GV.diagn_buffer.addElement(st);
				GV.diagn_buffer_time = GV.diagn_buffer_time_val;
			}

			System.out.println(st);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void log_diagnostics(int nr_records)
	{
		int next_id = 0;
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(rs_diagnostics, false);
			next_id = rs.getNextRecordID();
		}
		catch (RecordStoreException rse)
		{
			System.out.println("exception found in log_diagnostics : " + rse + "\r");
		}

		int i;

		for (i = 0 ; i < nr_records ; i++)
		{
			if (next_id == 0)
			{
				// Test lines are numbered from the store's next ID minus one. For example, next ID
				// 51 and three records give 50, 51 and 52. When the store could not be opened,
				// next_id stays 0 and numbering starts at 0.
				GV.diagn_buffer.addElement("test text:" + (next_id + i));
			}
			else
			{
				GV.diagn_buffer.addElement("test text:" + (next_id - 1 + i));
			}
		}

		GV.diagn_buffer_time = GV.diagn_buffer_time_val;

		try
		{
			if (rs != null)
				rs.closeRecordStore();
			Thread.sleep(GV.rms_set_delay);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void show_diagnostics()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(rs_diagnostics, true);

			int nr_records = rs.getNumRecords();

			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			int first_recordID = renum.nextRecordId();
			renum.destroy();

			int end_index = first_recordID + nr_records;

			for (int index = first_recordID; index < end_index; index++)
			{
				String record = new String(rs.getRecord(index));
				System.out.println("records: " + record);
			}

			try
			{
				rs.closeRecordStore();
				Thread.sleep(GV.rms_set_delay);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch (RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch (RecordStoreException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception found in Diagnostics run: " + e.toString() + "\r");
			try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException rse) { rse.printStackTrace(); }
		}
	}
}
