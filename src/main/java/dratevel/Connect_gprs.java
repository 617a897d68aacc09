/*
 * Checks for and sets up a mobile data connection, then tests it with an HTTP round trip.
 * open_internet_connection does nothing unless the mobile data setting in GV is "True"; it first
 * pings GV.ping_url, and only if that fails does it send an AT command with APN name, user and
 * password through the shared modem channel, wait, and accept a reply containing "OK". ping POSTs
 * a short body, reads the whole answer, and counts consecutive failures in failed_ping_count,
 * resetting the device once the limit is reached.
 */
package dratevel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import main.Diagnostics;
import main.GV;
import main.Shutdown;

public class Connect_gprs {
    
    /**
     * Outcome of the most recent ping: true after a full response was read, false after any
     * exception.
     */
    private static boolean ping_ok = false;
    /**
     * Consecutive failed pings; any successful ping sets it back to 0.
     */
    public static int failed_ping_count = 0;    
    public static final int max_failed_ping_count = 10;
    
    /**
     * Synchronized, so only one thread at a time runs this connection sequence.
     */
    public static synchronized boolean open_internet_connection() {

        if(GV.mobileData.equalsIgnoreCase("True")){
            
            // Stays true while connecting; the finally block clears it even when an exception is
            // thrown.
            GV.connecting_gprs = true;
            Diagnostics.System_out_println("checking gprs\r");
            boolean connected = false;
            try {
                Diagnostics.System_out_println("connecting to internet\r");
                String result;
                // When connections are not allowed, neither ping nor AT command runs and the
                // result is false.
                if (GV.connectionAllowed){
                    if(ping(GV.ping_url)){
                        Diagnostics.System_out_println("allready connected\r");
                        connected = true;
                    }
                    else{
                        if(GV.apnTesting){
                            // Cleared before sending, so the test credentials are used for one
                            // attempt only and later calls fall back to the regular APN values.
                            GV.apnTesting = false;
                            result = GV.GlobalAtc.send("AT^SJNET=gprs,\""
                                + GV.apnTestName + "\",\"" + GV.apnTestUser
                                + "\",\""+ GV.apnTestPass+"\"" + (char)13 );
                        
                            Thread.sleep(GV.sjnet_delay);    
                        }
                        else{
                            result = GV.GlobalAtc.send("AT^SJNET=gprs,\""
                                + GV.apnName + "\",\"" + GV.apnUser
                                + "\",\""+ GV.apnPass+"\"" + (char)13 );
                        
                            Thread.sleep(GV.sjnet_delay);
                        }
                        // The reply counts as success if "OK" appears anywhere in it; otherwise
                        // connected stays false.
                        if (result.indexOf("OK") >= 0){
                            Diagnostics.System_out_println("connected to internet\r");
                            connected = true;   
                        }
                    }
                }

            } catch (Exception e) {
                Diagnostics.System_out_println("Exception Found in Dratevel Connect_gprs" + e.toString() + "\r");
            }finally{
                GV.connecting_gprs = false;
                // Returning from finally means an exception yields whatever connected held at that
                // point, normally false.
                return connected;    
            }    
        }
        else{
            Diagnostics.System_out_println(GV.data_disabled_message);
            return false;
        }
    }
    public static boolean ping(String url){
        HttpConnection hc = null;
        OutputStream os = null;
        InputStream is = null;

        StringBuffer response = new StringBuffer();

        int rc;

        try {
            Diagnostics.System_out_println("ping\r");

            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);

            hc.setRequestProperty("If-Modified-Since", "7 Sep 2005 19:43:31 GMT");
            hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            hc.setRequestProperty("Content-Language", "en-US");

            String str = "Ping";

            os = hc.openOutputStream();
            // write Ping Message
            os.write(str.getBytes());
            os.flush();
            
            is = hc.openInputStream();
            // Reads one byte at a time until end of stream, turning each byte into a char with no
            // charset decoding.
            while((rc = is.read()) != -1){
                response.append((char) rc);
            }

            Diagnostics.System_out_println("HTTP answer: " + response.toString());
            failed_ping_count = 0;
            ping_ok = true;
        } catch (Exception e) {
            failed_ping_count++;
            ping_ok = false;
            Diagnostics.System_out_println("Ping failed: " + failed_ping_count + " time(s) in a row\r");
        } finally {
            // Each resource is closed in its own try, so a null stream left by an early failure,
            // or a failing close, does not skip the other closes or the return.
            try { os.flush();  os.close();  } catch(Exception e) { }
            try { is.close();  } catch(Exception e) { }
            try { hc.close();  } catch(Exception e) { }
            Diagnostics.System_out_println("Pinging return: " + ping_ok + "\r");
            // Checked after every ping; ten failures in a row (10 >= 10) trigger the device reset
            // before the result is returned.
            if(failed_ping_count >= max_failed_ping_count)  Shutdown.reset_device(true, " - 10 times in a row failed to establish a data connection, restart device");
            return ping_ok;
        }
    }
}
