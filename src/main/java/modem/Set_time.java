package modem;

import com.galsatia.io.ATCommand;

import java.util.Calendar;

import main.Diagnostics;
import main.GV;

/**
 * Background task that forces a new network registration so the network can send its time;
 * AT+CTZR=1 turns on time zone reporting first.
 */
public class Set_time implements Runnable {

    public static Set_time timeSet = null;

    public void run() {

        // Set for the whole run and cleared in finally, so check_time starts no second thread
        // meanwhile.
        GV.settingTime = true;
        ATCommand at = null;

        try {
            at = new ATCommand(false);
            //set time by cell
            //perform a new registraion to the network and give back UTC information
            Diagnostics.System_out_println("reconnect to set time" + "\r");

            at.send("AT+CTZR=1" + (char) 0x0D);
            Thread.sleep(2000);
            at.send("AT+COPS=2" + (char) 0x0D);
            Thread.sleep(2000);
            at.send("AT+COPS=0" + (char) 0x0D);
            Thread.sleep(5000);

        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in set_time_by_cell: " + e.toString() + "\r");
        } finally {
            if (at != null) {
                at.release();
            }
            GV.settingTime = false;
        }
    }

    //check time periodically if it is not set by cell
    public static void check_time() {
        // A year before GV.buidYear means the clock is not set.
        Calendar cal;

        cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);      //get current year
        if (year < GV.buidYear) //check if year older than build year
        {
            GV.ar_errors[1] = "1";
        }
        // timeOK is only ever set to true here, never back to false.
        if (year >= GV.buidYear) {
            GV.timeOK = true;
            GV.ar_errors[1] = "0";
        }

        if (!GV.moduleIsTesting) {

            //check if time needs to be set by cell, this will change set_time_counter
            if ((GV.set_time_counter > 0) && !GV.settingTime && (!GV.moduleIsTesting)) {
                
                if(GV.ar_errors[1].equals("1")){
                Diagnostics.System_out_println("Set time by cell" + "\r");
                // An attempt is used up even when no thread starts because GSM is not connected.
                GV.set_time_counter--;

                //check if GPRS is available (GV.gsm_connected), if there then do it by cell
                if (GV.gsm_connected) {
                    timeSet = new Set_time();

                    Thread t = new Thread(timeSet);
                    t.setPriority(5);
                    t.start();
                }
                }
            }

            //if no succes by cell, try sms
            if (GV.set_time_counter == 0) {
                
                // Checked after the decrement, so the call that uses the last cell attempt also
                // queues the SMS request. While the counter stays 0, the request is queued on
                // every call.
                GV.setTimeByCell = true;
                Diagnostics.System_out_println("Could not set time by cell, send sms... " + "\r");
                GV.setTimeBySMS = true;

                if (GV.gsm_connected) {
                    GV.sms_buffer.addElement(GV.moduleOwnNr + "||TIME||false||");
                    GV.sms_buffer_time = GV.sms_buffer_time_val;
                }
            }
        }
    }

}
