/*
 * Keeps the device's persistent flags, counters and register values in MIDP record stores. Each
 * group of values has its own store, and each value sits at a fixed record id given by the eep_
 * constants. Every access helper opens the named store, does one operation, closes it and sleeps
 * GV.rms_set_delay, and it reports failure through a sentinel return value instead of throwing.
 * create_default_rms wipes all stores and rewrites the defaults in id order, and restore_rms does
 * the same for a single store. check_eeprom compares each store's record count and byte size with
 * fixed limits and restores any that are off. It then runs a read test on a separate thread and
 * waits up to 30 seconds for it.
 */
package files;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import main.Diagnostics;
import main.GV;

/**
 * Implements Runnable only so that check_eeprom can run test_full_rms on its own thread; an
 * instance holds no state of its own.
 */
public class RMS implements Runnable
{
/**
 * Each rs_ constant names a record store, and the eep_ constants after it are record ids inside
 * that store. Ids count from 1 because a freshly created store hands out 1, 2, 3 in insertion
 * order. create_default_rms and restore_rms insert the defaults in exactly this id order.
 */
public final static String rs_fsr = "RMS_FSR";
public final static int eep_fsr = 1;
public final static String rs_pwr = "RMS_PWR_DWN";
public final static int eep_powerDown = 1;
public final static String rs_ui_val = "RMS_UI";
public final static int eep_saveUI = 1;
public final static String rs_do_val = "RMS_DO"; 
public final static int eep_saveDO = 1;
public final static String rs_log_noti = "RMS_LOG_NOTI"; 
/**
 * These four flags live in rs_log_noti as ids 1 to 4, so check_eeprom expects exactly 4 records
 * there and at most 400 bytes.
 */
public final static int eep_ev_logConfirm90 = 1;
public final static int eep_ev_logConfirm100 = 2;
public final static int eep_ai_logConfirm90 = 3;
public final static int eep_ai_logConfirm100 = 4;
public final static String rs_ota = "RMS_OTA"; 
/**
 * rs_ota holds these seven values as ids 1 to 7, matching the seven inserts in create_default_rms
 * and restore_rms and the count of 7 that check_eeprom checks.
 */
public final static int eep_otac = 1; 
public final static int eep_otacConfirm = 2; 
public final static int eep_otap = 3;
public final static int eep_otap_fwversion = 4;
public final static int eep_otapConfirm = 5;
public final static int eep_TCP_debug_restart = 6;
public final static int eep_TCP_debug_address = 7; 
public final static String rs_settings = "RMS_SETTINGS";
/**
 * check_eeprom expects exactly 11 records in rs_settings: ids 1 to 10 here, plus eep_sim_pin at id
 * 11.
 */
public final static int[] eep_main_user = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
public final static int eep_sim_pin = 11;
public final static String rs_do_count = "RMS_DO_COUNT"; 
public final static int[] eep_do_count = {1, 2, 3, 4};
public final static String rs_di_count = "RMS_DI_COUNT";
public final static int[] eep_di_count = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}; 
public final static String rs_confirm = "RMS_CONFIRM";
public final static int[] eep_ui_confirm = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
public final static String rs_counter = "RMS_COUNTER";
/**
 * rs_counter holds these ten values as ids 1 to 10; check_eeprom checks only the record count of
 * this store, not its size.
 */
public final static int eep_counter_val = 1;
public final static int eep_counter_timestamp = 2; 
public final static int eep_counter_pre_day = 3; 
public final static int eep_counter_day = 4; 
public final static int eep_counter_logConfirm90 = 5;
public final static int eep_counter_logConfirm100 = 6;
public final static int eep_counter_misc_1 = 7; 
public final static int eep_counter_misc_2 = 8; 
public final static int eep_counter_misc_3 = 9; 
public final static int eep_counter_misc_4 = 10;
public final static String rs_modbus_message_register = "RMS_MODBUS_MESSAGE_REGISTER";
/**
 * The Modbus stores are filled with GV.nr_modbus_registers records each, all starting at "0".
 */
public final static short[] eep_mb_msg_register = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
public final static String rs_modbus_di_register = "RMS_MODBUS_DI_REGISTER";
public final static short[] eep_mb_di_register = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
public final static String rs_modbus_ai_register = "RMS_MODBUS_ai_REGISTER";
public final static char[] eep_mb_ai_register = {};
/**
 * check_eeprom compares this with GV.RMS_store_list.length and reports failure at once if they
 * differ.
 */
public static int nr_record_stores = 14; 
/**
 * Written by the test thread and polled by the thread waiting in check_eeprom, hence volatile;
 * true means the last test_full_rms finished without an exception.
 */
public static volatile boolean RMStest_result = false; 

/**
 * Holds the last instance started by check_eeprom.
 */
private static RMS worker = null;

/**
 * Set true at the end of every do_update_record call, whether it succeeded or not; nothing here
 * resets it.
 */
public static boolean update_ready = false;
/**
 * Passed by run into test_full_rms to choose whether each store and record is printed.
 */
public static boolean showRMStest_result = false;

/**
 * Body of the test thread started by check_eeprom.
 */
public void run()
   {
   long currentTimeMillis = System.currentTimeMillis(); 

   // test_full_rms sets RMStest_result itself before it returns, so the wait below ends at once on
   // success. On failure it spins for about 30 seconds in 100 ms steps.
   test_full_rms(showRMStest_result); 
            
      while ((System.currentTimeMillis() - currentTimeMillis) < 30000 && !RMStest_result)
         {
         try { Thread.sleep(100); } catch (InterruptedException e) {}        
         }
   
    
   }
   
   /**
    * Returns the record's bytes decoded as a String. It returns "null" when the store or record
    * cannot be read through a RecordStoreException, and "" when some other error occurs. It is
    * synchronized on the class, so it never overlaps with the other synchronized helpers.
    */
   public static synchronized String read_record(int record_nr, String store)
      {
      RecordStore rs = null;
      String result = "";
      boolean exit_read_rms = false;
      
      // Every path through the body sets exit_read_rms, so this loop always makes exactly one
      // pass.
      while (!exit_read_rms)
         {
         try{
         
         
            try {
               
               
                // Opening with false does not create the store; a missing store raises
                // RecordStoreNotFoundException, a RecordStoreException, so the result becomes
                // "null".
                rs = 
                    RecordStore.openRecordStore(store, false);
               
                
  
                // A record written from "" has no data, and getRecord then yields null. new
                // String(null) throws, so the Throwable handler ends the pass with result still
                // "".
                result = new String(rs.getRecord(record_nr));
               
                exit_read_rms = true;

               
              Thread.sleep(GV.rms_set_delay);
               } 
            catch (RecordStoreException rse) 
               {
               // The text "null" is the sentinel for a failed read; callers compare against this
               // string, not against a Java null.
               result = "null";
               
               String rse_str = rse.toString();
               
               Diagnostics.System_out_println("exception found in read_record: " + store + " " + rse_str + "\r"); 
               
               // Detected from the exception's text, which carries its class name, for example
               // when asking for id 5 in a store holding 4 records. The store is then rebuilt with
               // defaults, but this call still returns "null".
               if (rse_str.indexOf("InvalidRecordIDException") >= 0)
                  { 
                  Diagnostics.System_out_println("repair RMS: " + store + "\r");
                  // Closed first because deleteRecordStore, called inside restore_rms, fails while
                  // the store is still open.
                  rs.closeRecordStore();
                  rs = null;
                  restore_rms(store); 
                  }
               
               exit_read_rms = true;
               } 

         }
         
         catch (Throwable tr) {
         
            exit_read_rms = true;
         }
         finally 
            {
            // The close and delay run on every outcome, so even a failed read costs one
            // GV.rms_set_delay.
            try{
               if (rs != null)
                  rs.closeRecordStore();
			  Thread.sleep(GV.rms_set_delay);
               } 
            catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
            }              
         }
      
      return result; 
      }

   /**
    * Appends text_to_store as a new record and returns the id it was given. It returns 0 on any
    * failure, which is never a valid id because ids start at 1.
    */
   public static synchronized int insert_record(String text_to_store, String store)
   {
   
   RecordStore rs = null;
   int record_inserted = 0; 
   
   boolean exit_read_rms = false;
   
      while (!exit_read_rms)
         {
      try {
           

		   // Open the RecordStore for write access.
           rs = 
               RecordStore.openRecordStore(store, true
               );
           
         
         // Encoded with the platform default charset, the same one read_record uses to decode.
         byte[] data = text_to_store.getBytes();
                 
            // In a newly created store the first call returns 1, the next 2, and so on, which is
            // what lines the defaults up with the eep_ ids.
            record_inserted = rs.addRecord(data, 0, data.length );              

                    
                   exit_read_rms = true;

		} catch (RecordStoreException rse) 
            {
            
            

            
            Diagnostics.System_out_println("exception found in insert rms : " + rse + "\r");    
                  
            exit_read_rms = true;

            }
        catch (Throwable tr) {
        
           exit_read_rms = true;
        }
            finally 
               {
               try{
                  if (rs != null)
                     rs.closeRecordStore();
                  Thread.sleep(GV.rms_set_delay);
                  } 
               catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
               }             
            }
        
	return record_inserted;
    
   }

   /**
    * Returns the record count, or -1 when the store cannot be opened. For example, when rs_fsr is
    * missing, check_eeprom sees -1, which is not 1, and rebuilds the store. Unlike read_record,
    * this method is not synchronized.
    */
   public static int nr_records(String store) 
      {

        RecordStore rs = null;
        int result = 0;

		boolean exit_read_rms = false;

      while (!exit_read_rms)
         {
      
      try {
           rs = 
               RecordStore.openRecordStore(store, false
               );
           
         
         
         
            result = rs.getNumRecords();
         
                    
                   exit_read_rms = true;

		} catch (RecordStoreException rse) 
            {
            
            

            
            Diagnostics.System_out_println("exception found in get nr_records rms : " + rse + "\r");    
                  
            // -1 never equals an expected count, so a missing or broken store always triggers a
            // restore in check_eeprom.
            result = -1;
            exit_read_rms = true;

            }
            catch (Throwable tr) {
            
               exit_read_rms = true;
            }
            finally 
               {
               try{
                  if (rs != null)
                     rs.closeRecordStore();
                  Thread.sleep(GV.rms_set_delay);
                  } 
               catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
               }             
            }

	   return result;

    
   	}

   /**
    * Returns the store's size in bytes as reported by RecordStore.getSize, or -1 on failure.
    * Because -1 never exceeds any limit in check_eeprom, a size failure alone never triggers a
    * restore.
    */
   public static int get_size(String store)
   {
    RecordStore rs = null;
    int result = 0;

    boolean exit_read_rms = false;
      
      while (!exit_read_rms)
         {
      try {
           rs = 
               RecordStore.openRecordStore(store, false
               );
           
         
         
         
             result = rs.getSize();
         
                    
                   exit_read_rms = true;

		} catch (RecordStoreException rse) 
            {
            
            

            
            Diagnostics.System_out_println("exception found in get nr_records rms : " + rse + "\r");    
                  
            result = -1;
            exit_read_rms = true;

            }
            catch (Throwable tr) {
            
               exit_read_rms = true;
            }
            finally 
               {
               try{
                  if (rs != null)
                     rs.closeRecordStore();
                  Thread.sleep(GV.rms_set_delay);
                  } 
               catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
               }             
            }

	   return result;
   
   }
   

   
   /**
    * Overwrites an existing record in place with setRecord; the record id must already exist,
    * since nothing is appended here. It returns false on any failure, and update_ready is set in
    * the finally block either way.
    */
   public static synchronized boolean do_update_record(int record_nr, String value, String store)
   {
      
      RecordStore rs = null;
      boolean exit_read_rms = false;       
      boolean result = true;

      while (!exit_read_rms)
         {

      try {

		   rs = 
               RecordStore.openRecordStore(store, false);

      byte[] data = value.getBytes();

rs.setRecord(record_nr, data, 0, data.length );

         
                  // This delay inside try, plus the one in finally, means a successful update
                  // waits GV.rms_set_delay twice.
                  Thread.sleep(GV.rms_set_delay);
                  
                  exit_read_rms = true;
                  
		} catch (RecordStoreException rse) 
            {
            
            
            
            Diagnostics.System_out_println("exception found in update record rms: " + rse + "\r");

               result = false;
             
            exit_read_rms = true;
            }

            catch (Throwable tr) {
            
               result = false;
               exit_read_rms = true;
            }
            finally 
               {
               try{
                  if (rs != null)
                     rs.closeRecordStore();
                  Thread.sleep(GV.rms_set_delay);
                  // Placed after the close and delay, so a caller polling update_ready sees it
                  // only once the store has been closed.
                  update_ready = true;
                  } 
               catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
               }             
            }
         
         return result;
      }


   /**
    * Wraps do_update_record with one more delay, so a successful update waits three times
    * GV.rms_set_delay. Both methods lock the class, and the lock is reentrant, so the nested call
    * proceeds. An interrupt during the trailing sleep keeps the result already obtained.
    */
   public static synchronized boolean update_record(int record_nr, String value, String store)
      {
      boolean result = false;
      
      try
         {
         result = do_update_record(record_nr, value, store);
         
         Thread.sleep(GV.rms_set_delay);
         } 
      catch (InterruptedException e) {
			e.printStackTrace();
		} 
     catch (Throwable tr) {}
      
      return result;
      }

   /**
    * Removes one record by id and returns false if the store or id is missing. The remaining
    * records keep their ids, and MIDP does not reuse a deleted id, so a later read of that id
    * reports InvalidRecordIDException.
    */
   public static synchronized boolean delete_record(int record_nr, String store, int record_position)
   {
     RecordStore rs = null;
     boolean result = true;

     boolean exit_read_rms = false;

      while (!exit_read_rms)
         {
      try {


		   // Open the RecordStore for write access.
           rs = 
               RecordStore.openRecordStore(store, false
               );
           
         
         
         // After this the store has one record fewer, so check_eeprom's count test will rebuild it
         // on the next check.
         rs.deleteRecord(record_nr);					
		
         exit_read_rms = true;
		} catch (RecordStoreException rse) 
      {
      result = false;
      
            Diagnostics.System_out_println("exception found in delete record rms : " + rse + "\r");        
            
            exit_read_rms = true;
      }
        catch (Throwable tr) {
            result = false;
            exit_read_rms = true;
        }
            finally 
               {
               try{
                  if (rs != null)
                     rs.closeRecordStore();
                  Thread.sleep(GV.rms_set_delay);
                  } 
               catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
               }              
            }
         
		return result;
      }


   /**
    * Deletes the whole store with all its record ids; false if it is missing, still open or cannot
    * be removed for another reason. No delay is added here.
    */
   public static boolean delete_rms(String store)
       {
        boolean result = true;
        
        try {

         RecordStore.deleteRecordStore(store);				

		} catch (RecordStoreException rse) 
      {
            result = false;
            
            Diagnostics.System_out_println("exception found in delete rms : " + rse + "\r");

      }
     catch (Throwable tr) {
          result = false;

     }
        
		return result;     
       }
	
	 /**
	  * Returns the first id given by an enumeration with no filter or comparator. It returns -1
	  * when the store cannot be opened or holds no records, because nextRecordId then throws and
	  * both handlers leave nextId unchanged. Failures are not printed.
	  */
	 public static int get_oldest_record_id(String store)
      {
      RecordStore rs = null;
      int nextId = -1;
      
      try
         {
         rs = RecordStore.openRecordStore(store, false);

        RecordEnumeration enu = rs.enumerateRecords(null, 
                                   null, 
                                   false);

                                   nextId = enu.nextRecordId();

		} 
      catch (RecordStoreException rse) 
         {

   		}
      catch (Throwable tr) {
         } 

      finally 
         {
         try{
            if (rs != null)
               rs.closeRecordStore();
            Thread.sleep(GV.rms_set_delay);
            } 
         catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
         }
         
      return nextId;
      }
	   
   /**
    * Opens the store and builds an enumeration over all its records, then closes it. The result
    * only reports whether both steps succeeded; no record is removed here.
    */
   public static boolean delete_entry(String store, int entry)
   {
      
      RecordStore rs = null;
      boolean exit_read_rms = false;       
      boolean result = true;

      while (!exit_read_rms)
         {

      try {

		   rs = 
               RecordStore.openRecordStore(store, false);
         
         rs.enumerateRecords(null, null, false);
                  
                  exit_read_rms = true;
                  
		} catch (RecordStoreException rse) 
            {          
            
            Diagnostics.System_out_println("exception found in renumber rms : " + rse + "\r");

               result = false;
             
            exit_read_rms = true;
            }

            catch (Throwable tr) {
            
               result = false;
               exit_read_rms = true;
            }
            finally 
               {
               try{
                  if (rs != null)
                     rs.closeRecordStore();
                  Thread.sleep(GV.rms_set_delay);
                  } 
               catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
               }             
            }
         

         return result;
      }


   /**
    * Lists every record store owned by this MIDlet suite and never returns null.
    */
   public static String[] listAllRecordStore() 
   {
      
      String result[] = new String[0];
      
      try {
         
         result = RecordStore.listRecordStores();
         // listRecordStores returns null when the suite has no stores; an empty array lets callers
         // loop without a check.
         if (result == null) result = new String[0];
         } 
         catch (Exception e) 
            {
            Diagnostics.System_out_println("Exception found in RMS listAllRecordStore " + e.toString() + "\r");
            }
         catch (Throwable tr) {
         
         }

      return result;

}

   /**
    * Rebuilds the whole record store area from scratch. Because every store is deleted first, each
    * insert below starts a new store whose ids begin at 1, so the insert order must follow the
    * eep_ ids exactly. It returns false only if an exception escapes; a failed insert just prints
    * 0.
    */
   public static boolean create_default_rms()	
      {
	  
      boolean res = true;
      try {
      
      
          
         String[] map = listAllRecordStore();

	    try{
	      
	    // Deletes every store the suite owns, including any not named by the constants here.
	    if(map.length > 0)
	          {
	          for (int i = 0; i < map.length; i++)
	             {
	             Diagnostics.System_out_println("delete " + map[i] + "\r");
	             delete_rms(map[i]);

	             }
	          }
	       }
	     catch (Exception e) 
	          { 
	          Diagnostics.System_out_println("Could not delete: " + e.toString() + "\r");           
	          };
             
          // insert_record creates the store on first use, so this call both creates rs_fsr and
          // fills id 1.
          Diagnostics.System_out_println("eep_fsr insert at record: " + insert_record("false", rs_fsr)  + "\r"); 
             
          Diagnostics.System_out_println("eep_powerDown insert at record: " + insert_record("false", rs_pwr) + "\r");
          Diagnostics.System_out_println("eep_saveUI insert at record: " + insert_record("9999999999", rs_ui_val) + "\r");
          Diagnostics.System_out_println("eep_saveDO insert at record: " + insert_record("0000", rs_do_val) + "\r");
		    // The four consecutive inserts into rs_log_noti receive ids 1 to 4 in the order of the
		    // eep_ constants.
		    Diagnostics.System_out_println("eep_ev_logConfirm90 insert at record: " + insert_record("false", rs_log_noti) + "\r");
          Diagnostics.System_out_println("eep_ev_logConfirm100 insert at record: " + insert_record("false", rs_log_noti) + "\r");
          Diagnostics.System_out_println("eep_ai_logConfirm90 insert at record: " + insert_record("false", rs_log_noti) + "\r");
          Diagnostics.System_out_println("eep_ai_logConfirm100 insert at record: " + insert_record("false", rs_log_noti) + "\r");
          // Seven inserts into rs_ota give ids 1 to 7, with "0:0" last at eep_TCP_debug_address.
          Diagnostics.System_out_println("eep_otac insert at record: " + insert_record("false", rs_ota) + "\r");
          Diagnostics.System_out_println("eep_otacConfirm insert at record: " + insert_record("null", rs_ota) + "\r");  
          Diagnostics.System_out_println("eep_otap insert at record: " + insert_record("false", rs_ota) + "\r");
          Diagnostics.System_out_println("eep_otap_fwversion insert at record: " + insert_record("null", rs_ota) + "\r");  
          Diagnostics.System_out_println("eep_otapConfirm insert at record: " + insert_record("null", rs_ota) + "\r");  
	       Diagnostics.System_out_println("eep_TCP_debug_restart insert at record: " + insert_record("false", rs_ota) + "\r");  
          Diagnostics.System_out_println("eep_TCP_debug_address insert at record: " + insert_record("0:0", rs_ota) + "\r"); 
	             
          // The number of user slots follows GV.nr_AdminUsers, and eep_sim_pin is inserted right
          // after them.
          for (int i=1; i <= GV.nr_AdminUsers; i++)
	             {
             Diagnostics.System_out_println("eep_main_user-" + i  + " insert at record: " + insert_record("false", rs_settings) + "\r");
	             }
          Diagnostics.System_out_println("eep_sim_pin insert at record: " + insert_record("null", rs_settings) + "\r"); 
             
          // One "0||0" entry per input and, below, per output; check_eeprom later expects exactly
          // GV.nr_ui and GV.nr_do records.
          for (int i=1; i <= GV.nr_ui; i++)
             {
             Diagnostics.System_out_println(i  + " time counter insert at record: " + insert_record("0||0", rs_di_count) + "\r");
             }

          for (int i=1; i <= GV.nr_do; i++)
             {
             Diagnostics.System_out_println(i  + " time counter insert at record: " + insert_record("0||0", rs_do_count) + "\r");
             }

          for (int i=1; i <= GV.nr_ui; i++)
             {
             // Stores zero-length records; reading one back through read_record gives "".
             Diagnostics.System_out_println(i  + " confirmation: " + insert_record("", rs_confirm) + "\r");
             }             
             
          // Ten inserts give ids 1 to 10 matching eep_counter_val through eep_counter_misc_4.
          Diagnostics.System_out_println("eep_counter_val insert at record: " + insert_record("0", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_timestamp insert at record: " + insert_record("null", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_pre_day insert at record: " + insert_record("0", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_day insert at record: " + insert_record("0", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_logConfirm90 insert at record: " + insert_record("false", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_logConfirm100 insert at record: " + insert_record("false", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_misc_1 insert at record: " + insert_record("null", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_misc_2 insert at record: " + insert_record("null", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_misc_3 insert at record: " + insert_record("null", rs_counter) + "\r");
          Diagnostics.System_out_println("eep_counter_misc_4 insert at record: " + insert_record("null", rs_counter) + "\r");
			 
          // The three Modbus stores each get GV.nr_modbus_registers records of "0". The printed
          // label uses the index i-1 for all three stores.
          for (int i=1; i <= GV.nr_modbus_registers; i++)
             {
             Diagnostics.System_out_println("eep_mb_msg_register[" + (i-1)  + "]: " + insert_record("0", rs_modbus_message_register) + "\r");
             }

          for (int i=1; i <= GV.nr_modbus_registers; i++)
             {
             Diagnostics.System_out_println("eep_mb_msg_register[" + (i-1)  + "]: " + insert_record("0", rs_modbus_di_register) + "\r");
             }
             
          for (int i=1; i <= GV.nr_modbus_registers; i++)
             {
             Diagnostics.System_out_println("eep_mb_msg_register[" + (i-1)  + "]: " + insert_record("0", rs_modbus_ai_register) + "\r");
             }             
             
         } 

         catch (Exception ee) 
            {
            // Set only when something throws outside the helpers, which catch their own errors.
            res = false;
            
            
            
            Diagnostics.System_out_println("Exception found in RMS create_default_rms " + ee.toString() + "\r");
            
            }
        catch (Throwable tr) {
               res = false;
           }

         return res;
	     }
         


     
   /**
    * Checks and repairs each known store, then runs a full read test. It returns false when the
    * configured store list length differs from nr_record_stores, or when the read test fails or
    * does not finish within 30 seconds. Repairs made along the way do not change the result.
    */
   public static boolean check_eeprom() 
      {
      
      boolean res = true;
      
      // Returns before any repair or read test is attempted.
      if(GV.RMS_store_list.length != nr_record_stores)    
         return false;

         // Count and size are checked separately, so a store can be restored twice in one pass.
         // For example, if rs_fsr is missing, nr_records gives -1 and the store is rebuilt;
         // get_size then reads the new store.
         if (nr_records(rs_fsr) != 1)
        {
        restore_rms(rs_fsr);

        }
        
         // The size limits allow about 100 bytes per expected record: 1 record gives 100, 4 give
         // 400, 7 give 700 and 11 give 1100.
         if (get_size(rs_fsr) > 100)
        {
        
           restore_rms(rs_fsr);
           }

           
       if (nr_records(rs_pwr) != 1)
          {
          restore_rms(rs_pwr);
  
          }

       if (get_size(rs_pwr) > 100)
          {
          restore_rms(rs_pwr);
          }
                    
        if (nr_records(rs_ui_val) != 1)
        
        {
            
         restore_rms(rs_ui_val);



        }  
        
        
        if (get_size(rs_ui_val) > 100)
        {
            
         restore_rms(rs_ui_val);

        }                    
            
             
        if (nr_records(rs_log_noti) != 4)
        { 

            restore_rms(rs_log_noti);
    
           }          

        
        if (get_size(rs_log_noti) > 400)
        {
           restore_rms(rs_log_noti);
        }                        
     
        if (nr_records(rs_ota) != 7)
        {   
           restore_rms(rs_ota);
   
          }
           
        if (get_size(rs_ota) > 700)
        {
           restore_rms(rs_ota);
        }

       if (nr_records(rs_settings) != 11)
        {        
           restore_rms(rs_settings);

        } 
       
       if (get_size(rs_settings) > 1100)
       {
           restore_rms(rs_settings);
       }    
           
       
       // The expected counts for the counter stores follow GV.nr_do and GV.nr_ui, matching the
       // loops that fill them.
       if (nr_records(rs_do_count) != GV.nr_do)
        {     
           restore_rms(rs_do_count);
     
        }                         

       if (get_size(rs_do_count) > 400)
       {
           restore_rms(rs_do_count);
       }            
       
       if (nr_records(rs_di_count) != GV.nr_ui)
        {   
           restore_rms(rs_di_count);


       }                                  
    
       if (get_size(rs_di_count) > 800)
       {  
           restore_rms(rs_di_count);

       }             
       
       if (nr_records(rs_confirm) != GV.nr_ui)
        {      
           
            restore_rms(rs_confirm);
       
       
       
        } 
           
       if (get_size(rs_confirm) > 800)
       {  
           restore_rms(rs_confirm);
       }            
       
       // rs_counter is checked only by record count; no size limit is applied.
       if (nr_records(rs_counter) != 10)
        {    
           
          restore_rms(rs_counter);

       } 
       
       // Each of the three Modbus stores is checked only by count against GV.nr_modbus_registers.
       if (nr_records(rs_modbus_message_register) != GV.nr_modbus_registers)
        {   
             
           
          restore_rms(rs_modbus_message_register);
  

       } 
       
       if (nr_records(rs_modbus_di_register) != GV.nr_modbus_registers)
        {   
             
           
          restore_rms(rs_modbus_di_register);
  

       } 
       
       if (nr_records(rs_modbus_ai_register) != GV.nr_modbus_registers)
        {   
             
           
          restore_rms(rs_modbus_ai_register);
  

       } 

      // read-test all stores in a worker thread and wait up to 30 s for it
      RMStest_result = false;
      // A new instance and thread are made on each call; the static field only keeps the latest
      // one.
      worker = new RMS();  
         
      Thread tr = new Thread(worker);
   
      // The test thread runs at normal priority while this thread polls below.
      tr.setPriority(Thread.NORM_PRIORITY);
      
      tr.start();
 

 
      long currentTimeMillis = System.currentTimeMillis();
      
      // Polls every 100 ms; the worst case is about 300 polls, or 30 seconds, when the test thread
      // never reports success.
      while ((System.currentTimeMillis() - currentTimeMillis) < 30000 && !RMStest_result)
         {
         try { Thread.sleep(100); } catch (InterruptedException e) {}        
         }
      

      // A timeout and a failed test look the same to the caller: both leave RMStest_result false.
      if (!RMStest_result)
         res = false;
    
        
      return res;
      }   

     
     /**
      * Walks every store the suite owns and counts its records, reading each one only when
      * show_debug is true. It sets RMStest_result to true if no exception escapes, and to false
      * otherwise.
      */
     public static void test_full_rms(boolean show_debug)
         {
         RMStest_result = false;
        
         
         try {
            // With an empty configured store list no store is touched, yet RMStest_result still
            // becomes true.
            if (GV.RMS_store_list.length > 0)
               {
                    
               String[] map = listAllRecordStore();
                  
               for (int i = 0; i < map.length; i++)
                  {
                  
                  // A store that cannot be opened gives -1 here, so the inner loop below does not
                  // run for it.
                  int nr_records = nr_records(map[i]);   
				  
                  if (show_debug)
                     Diagnostics.System_out_println("check " + map[i] +" - "+ nr_records + "\r");
               
                  // Reads ids 1 to n, which matches stores whose ids were handed out consecutively
                  // from 1. read_record is called only inside the debug print, so with show_debug
                  // false nothing is read.
                  for (int ii = 1; ii < nr_records+1; ii++)
                     {
                     if (show_debug)
                        Diagnostics.System_out_println("record " + ii + " - " + read_record(ii, map[i]) + "\r");
                     }
                  }  
               }

            // Reached only when no exception escaped the loop. Helpers that fail return sentinels
            // instead of throwing, so those failures still end here as true.
            RMStest_result = true;
            
            } 
            catch (Exception e) 
               {
               
               
               
               Diagnostics.System_out_println("Exception found in RMS check_full_rms " + e.toString() + "\r");
                    
               RMStest_result = false;
            
               }

           }        
      
         

   /**
    * Rebuilds one store by name: it deletes the store, then reinserts its defaults so the ids
    * restart at 1. A name matching no constant only produces the log line. Each branch mirrors
    * create_default_rms, except that rs_counter gets "0" for its first six ids where
    * create_default_rms writes "null" or "false" for some of them.
    */
   public static void restore_rms(String rs)
      {

      Diagnostics.System_out_println("restore_rms: " + rs);      

      if(rs.equals(rs_fsr)) 
        {
        String rms = rs_fsr;
        // The delete result is ignored; if the delete fails, the inserts below append to the old
        // store, and the new ids continue after the existing ones.
        delete_rms(rms);
        
       Diagnostics.System_out_println("eep_fsr insert at record: " + insert_record("false", rms) + "\r");
        }

      if(rs.equals(rs_pwr)) 
        {
        String rms = rs_pwr;
        delete_rms(rms);
        
       Diagnostics.System_out_println("eep_powerDown insert at record: " + insert_record("false", rms) + "\r");
        }

      if(rs.equals(rs_ui_val)) {
          
        String rms = rs_ui_val;
        delete_rms(rms);

        
        
        Diagnostics.System_out_println("eep_saveUI insert at record: " +  insert_record("9999999999", rms) + "\r");

       }

      if(rs.equals(rs_do_val)) 
      {
      String rms = rs_do_val;
      delete_rms(rms);
      
      
      
       Diagnostics.System_out_println("eep_saveDO insert at record: " +  insert_record("0000", rms) + "\r");
      }

      if(rs.equals(rs_log_noti)) {

      String rms = rs_log_noti;
      delete_rms(rms);
      
      
      
      // Four inserts give ids 1 to 4, the count that check_eeprom expects.
      Diagnostics.System_out_println("eep_ev_logConfirm90 insert at record: " +  insert_record("false", rms) + "\r");
      Diagnostics.System_out_println("eep_ev_logConfirm100 insert at record: " +  insert_record("false", rms) + "\r");
      Diagnostics.System_out_println("eep_ai_logConfirm90 insert at record: " +  insert_record("false", rms) + "\r");
      Diagnostics.System_out_println("eep_ai_logConfirm100 insert at record: " +  insert_record("false", rms) + "\r");
      
      }
       
      if(rs.equals(rs_ota)) {

      String rms = rs_ota;
      delete_rms(rms);
      
      Diagnostics.System_out_println("eep_otac insert at record: " +  insert_record("false", rms) + "\r");  
      Diagnostics.System_out_println("eep_otacConfirm insert at record: " +  insert_record("null", rms) + "\r");     
      Diagnostics.System_out_println("eep_otap insert at record: " +  insert_record("false", rms) + "\r");
      Diagnostics.System_out_println("eep_otap_fwversion insert at record: " +  insert_record("null", rms) + "\r");        
      Diagnostics.System_out_println("eep_otapConfirm insert at record: " +  insert_record("null", rms) + "\r");
      Diagnostics.System_out_println("eep_TCP_debug_restart insert at record: " +  insert_record("false", rms) + "\r");        
      Diagnostics.System_out_println("eep_TCP_debug_address insert at record: " +  insert_record("0:0", rms) + "\r");
      }

        
       if(rs.equals(rs_settings))  {
                            
      String rms = rs_settings;
      delete_rms(rms);


            // User slots follow GV.nr_AdminUsers, with the sim PIN inserted right after them.
            for (int i=1; i <= GV.nr_AdminUsers; i++)
             {
             Diagnostics.System_out_println("eep_main_user-" + i  + " insert at record: " +  insert_record("false", rms) + "\r");
             }   
            
      Diagnostics.System_out_println("eep_sim_pin insert at record: " + insert_record("null", rms) + "\r"); 
      
       }   

      if(rs.equals(rs_do_count)) {  
      String rms = rs_do_count;
      delete_rms(rms);
      
      for (int i=1; i <= GV.nr_do; i++)
             {  
             Diagnostics.System_out_println(i  + " time counter insert at record: " +  insert_record("0||0", rms) + "\r"); 
             }
       }                               

      if(rs.equals(rs_di_count))   {  
      String rms = rs_di_count;
      delete_rms(rms);

      for (int i=1; i <= GV.nr_ui; i++)
             {
             Diagnostics.System_out_println(i  + " time counter insert at record: " +  insert_record("0||0", rms) + "\r");
             }         
       }

        if(rs.equals(rs_confirm))   {   
        String rms = rs_confirm;
        delete_rms(rms);
      
             for (int i=1; i <= GV.nr_ui; i++)
                {
                // Zero-length records again; read_record returns "" for each.
                Diagnostics.System_out_println(i  + " confirmation: " +  insert_record("", rms) + "\r");
                }         
          }           
        
        if(rs.equals(rs_counter)) { 

        
        String rms = rs_counter;
        
        delete_rms(rms);

       // Ten inserts give ids 1 to 10, the count that check_eeprom requires for rs_counter.
       Diagnostics.System_out_println("eep_counter_val insert at record: " + insert_record("0", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_timestamp insert at record: " + insert_record("0", rms) + "\r"); 
       Diagnostics.System_out_println("eep_counter_pre_day insert at record: " + insert_record("0", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_day insert at record: " + insert_record("0", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_logConfirm90 insert at record: " + insert_record("0", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_logConfirm100 insert at record: " + insert_record("0", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_misc_1 insert at record: " + insert_record("null", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_misc_2 insert at record: " + insert_record("null", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_misc_3 insert at record: " + insert_record("null", rms) + "\r");
       Diagnostics.System_out_println("eep_counter_misc_4 insert at record: " + insert_record("null", rms) + "\r");
        
        } 

        
        
               
        if(rs.equals(rs_modbus_message_register)) { 
              
        String rms = rs_modbus_message_register;
        delete_rms(rms);

        // GV.nr_modbus_registers records of "0", the count that check_eeprom expects; the same
        // pattern follows for the DI and AI register stores.
        for (int i=1; i <= GV.nr_modbus_registers; i++)
           {
           Diagnostics.System_out_println("eep_mb_msg_register[" + (i-1)  + "]: " + insert_record("0", rms) + "\r");
           }
        }
        
        if(rs.equals(rs_modbus_di_register)) { 
              
        String rms = rs_modbus_di_register;
        delete_rms(rms);

        for (int i=1; i <= GV.nr_modbus_registers; i++)
           {
           Diagnostics.System_out_println("eep_mb_msg_register[" + (i-1)  + "]: " + insert_record("0", rms) + "\r");
           }
        }

        if(rs.equals(rs_modbus_ai_register)) { 
              
        String rms = rs_modbus_ai_register;
        delete_rms(rms);

        for (int i=1; i <= GV.nr_modbus_registers; i++)
           {
           Diagnostics.System_out_println("eep_mb_msg_register[" + (i-1)  + "]: " + insert_record("0", rms) + "\r");
           }
        }
      }        
}
