/*
 * Queries the cellular modem with AT commands on the shared GV.GlobalAtc channel and turns the
 * replies into global state in GV: registration status, error codes in GV.ar_errors, a signal
 * percentage, the carrier name and the access technology. check_gsm_connection_status is the
 * periodic check. It reads SIM and registration state and opens a test socket when registration
 * returns. It drives the status LED and the connection-loss digital outputs, queues status and
 * event messages, and counts unregistered checks, resetting the device after five. It then
 * refreshes the carrier name. The other methods are single-purpose helpers for SMS cleanup,
 * setting the clock, operator re-registration and the socket probe.
 */
package modem;

import app.Api;

import com.galsatia.io.ATCommand;

import hardware.GPIO;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import main.Diagnostics;
import main.GV;
import main.Shutdown;

public class GSM {


    /**
     * Quick registration check that takes the single character after the first comma of the
     * AT+CREG? reply, so "+CREG: 0,5" gives "5", and treats 1 or 5 as registered. Error slot 4 is
     * set to "2" first and cleared only on success. On an ELS modem with mobile data enabled, a
     * socket is also opened. An exception leaves the result false, and the finally block always
     * copies the result into GV.gsm_connected.
     */
    public static boolean check_gsm_connection() {
        boolean connected = false;

        try {
            Thread.sleep(50);
            String atr = GV.GlobalAtc.send("AT+CREG?" + (char) 0x0D);

            Thread.sleep(50);
            GV.ar_errors[4] = "2";

            atr = atr.substring(atr.indexOf(',') + 1, (atr.indexOf(',') + 2));

            if (atr.equals("1") || atr.equals("5")) {
                GV.ar_errors[4] = "0";

                connected = true;


                //Check if module is ELS and open socket if not opened
                if (GV.modemType.indexOf("ELS") >= 0 && GV.mobileData.equalsIgnoreCase("True")) {
                    open_first_socket();
                }
            }

        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in GSM check_gsm_connection: " + e.toString() + "\r");
        } finally {
            GV.gsm_connected = connected;
        }
        return connected;
    }


    /**
     * Error slot 4 carries the registration state from one call to the next: "0" registered, "2"
     * lost, searching or unknown, "3" denied, "1" roaming while roaming is not allowed. Comparing
     * the old value with the new reply is how loss and recovery are detected and reported once per
     * change. Only the last event text assigned to log_text is logged, in the finally block, which
     * also clears GV.checking_connection and publishes the result.
     */
    public static boolean check_gsm_connection_status() {
        String atr;
        boolean gsm_connected = false;
        String log_text = "";

        try {
            // SIM state is skipped during start-up. Slot 0 becomes "0" on READY and "3" on ERROR.
            // A PIN request while no SIM was known means a new card was inserted, so the device is
            // reset to go through PIN entry again.
            if (!GV.starting_up) {
                //check SIM PIN
                atr = GV.GlobalAtc.send("AT+CPIN?" + (char) 0x0D);
                Thread.sleep(20);
                if (atr.indexOf("READY") >= 0) {

                    GV.ar_errors[0] = "0";
                } else if (atr.indexOf("ERROR") >= 0) {

                    if (GV.SIM_CARD_FOUND) {
                        Diagnostics.System_out_println("SIM CARD removed" + "\r");
                        log_text = "event_log|| - SIM CARD removed||";
                        GV.SIM_CARD_FOUND = false;
                    }
                    GV.ar_errors[0] = "3";
                } else if (atr.indexOf("SIM PIN") >= 0) {
                    if (!GV.SIM_CARD_FOUND) {
                        Diagnostics.System_out_println("SIM CARD replaced, restarting for PIN code" + "\r");
                        Shutdown.reset_device(true, " - SIM CARD replaced: restart device");

                    }
                }
            }

            //check connection
            atr = GV.GlobalAtc.send("AT+CREG?" + (char) 0x0D);
            Thread.sleep(20);

            // Each registration code is tested separately with indexOf on the whole reply; for
            // example "+CREG: 0,2" matches only the ",2" branch below.
            if (atr.indexOf(",0") >= 0) {

                //network lost
                if (GV.ar_errors[4].equals("0")) {
                    Diagnostics.System_out_println("GSM connection lost-0" + "\r");
                    log_text = "event_log|| - GSM connection lost||";
                }
                GV.ar_errors[4] = "2";
                gsm_connected = false;
            }
            if (atr.indexOf(",1") >= 0) {
                //open socket if connection was not OK
                if (GV.ar_errors[4].indexOf("0") < 0) {
                    open_first_socket();
                }

                if (GV.ar_errors[4].equals("2")) {
                    Diagnostics.System_out_println("GSM connection recovered-1" + "\r");
                    if (GV.messageDataLoss) {
                        GV.settings_message_buffer.addElement(GV.moduleName + " GSM connection recovered");
                        GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
                    }
                    log_text = "event_log|| - GSM connection recovered||";
                }
                // Registration clears the counter of unregistered checks that drives the restart
                // below.
                GV.gsm_not_connected = 0;
                GV.connectionAllowed = true;
                GV.ar_errors[4] = "0";
                gsm_connected = true;

            }
            //Searching a provider
            if (atr.indexOf(",2") >= 0) {
                //network lost
                if (GV.ar_errors[4].equals("0")) {
                    Diagnostics.System_out_println("GSM connection lost-2" + "\r");
                    log_text = "event_log|| - GSM connection lost||";
                }
                GV.ar_errors[4] = "2";
                gsm_connected = false;
            }
            if (atr.indexOf(",3") >= 0) //Registration denied
            {
                //network lost

                if (GV.ar_errors[4].equals("0")) {
                    Diagnostics.System_out_println("GSM connection lost-3" + "\r");
                    log_text = "event_log|| - GSM connection lost||";
                }
                GV.ar_errors[4] = "3";
                gsm_connected = false;
            }
            if (atr.indexOf(",4") >= 0) //Status unknown
            {
                GV.ar_errors[4] = "2";
                gsm_connected = false;
            }

            // Stat 5 counts as connected even when roaming is not allowed. In that case only
            // GV.connectionAllowed is cleared and slot 4 is set to "1". This keeps the green LED
            // from being switched on and skips the recovery branch of the output handling.
            if (atr.indexOf(",5") >= 0) //roaming
            {
                gsm_connected = true;
                GV.roaming = true;
                if (GV.roamingAllowed.trim().equalsIgnoreCase("True")) {
                    if (GV.ar_errors[4].indexOf("0") < 0) {
                        //open socket if connection was not OK
                        open_first_socket();
                    }
                    if (GV.ar_errors[4].equals("2")) {
                        Diagnostics.System_out_println("GSM connection recovered-2" + "\r");

                        if (GV.messageDataLoss && GV.moduleIsRunning) {
                            GV.settings_message_buffer.addElement(GV.moduleName + " GSM connection recovered");
                            GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
                        }
                    }
                    GV.gsm_not_connected = 0;
                    GV.connectionAllowed = true;
                    GV.ar_errors[4] = "0";
                } else {
                    GV.connectionAllowed = false;
                    GV.ar_errors[4] = "1";
                }
            } else {
                GV.roaming = false;
            }

            if (GV.ar_errors[4].equals("0")) {  //if connection allowed
                GPIO.set_status_leds("comGreen", 1);
            }

            //no connection, check if device need to reboot after 5 minutes
            //if connection lost from allowed to not allowed, check if DO has to be high

            if ((atr.indexOf(",1") < 0 && atr.indexOf(",5") < 0) && GV.ar_errors[0].equals("0")) {

                // This branch runs only when the reply has neither 1 nor 5 and the SIM is ready.
                // The remaining count is printed before the increment. The first unregistered
                // check prints 5; the fifth prints 1, reaches 5 and resets the device if the SIM
                // is still found.
                Diagnostics.System_out_println("GSM connection lost, restart in " + (5 - GV.gsm_not_connected) + " minutes" + "\r");
                GV.gsm_not_connected++;
                //wait minimum 5 minutes
                if (GV.gsm_not_connected >= 5) {
                    //restart device after no network connection for 5 minutes
                    if (GV.SIM_CARD_FOUND && GV.ar_errors[0].equals("0")) {  //But only if sim card ok
                        Diagnostics.System_out_println("No network connection for: " + GV.gsm_not_connected + " minutes, restarting");

                        Shutdown.reset_device(true, " - No network connection for: " + GV.gsm_not_connected + " minutes: restart device");

                    }
                }
                GPIO.set_status_leds("comGreen", 0);
                // Each digital output whose connection-loss toggle is set is driven to 1, but only
                // while it is 0, so it switches once per loss. The change goes to the hardware
                // and, when the app is in use, is queued as a status message and an event with the
                // output's message text.
                for (int i = 0; i < GV.nr_do; i++) {
                    //check if connection lost toggle is on
                    if (GV.ar_conn_loss_toggle[i].equalsIgnoreCase("True")) {
                        if (GV.ar_doStatus[i] == 0) {
                            Diagnostics.System_out_println("connection loss, set DO" + (i + 1) + " to 1" + "\r");
                            //set conn loss DO on, and send event
                            log_text = "event_log|| - connection loss, set DO" + (i + 1) + " to 1||";


                            GV.ar_doStatus[i] = 1;
                            GPIO.set_digital_outputs();

                            //http
                            if (GV.useAPP.equalsIgnoreCase("true") && !GV.starting_up && GV.messageDataLoss) {
                                Api.add_message_to_buffer("status", null);
                                //event                      
                                GV.Thread_put_http_text = GV.ar_doName[i] + " " + GV.ar_doMessageText[i] + ": connection lost" + "\r";
                                Api.add_message_to_buffer("event", GV.Thread_put_http_text);
                            }
                        }
                    }
                }
            } else {
                //connection restored, switch all DO back to 0 is toogle on
                if (GV.ar_errors[4].equals("0")) {
                    // Outputs are restored only when slot 4 is "0", meaning registration is
                    // present and allowed. Each toggled output at 1 goes back to 0, with the
                    // matching fall message text.
                    for (int i = 0; i < GV.nr_do; i++) {
                        //check if connection lost toggle is on
                        if (GV.ar_conn_loss_toggle[i].equalsIgnoreCase("True")) {
                            if (GV.ar_doStatus[i] == 1) {
                                Diagnostics.System_out_println("connection recovered, set DO" + (i + 1) + " to 0" + "\r");
                                //set conn loss DO off, and send event
                                log_text = "event_log|| - connection recovered, set DO to 0||";

                                GV.ar_doStatus[i] = 0;
                                GPIO.set_digital_outputs();
                                //http
                                if (GV.useAPP.equalsIgnoreCase("true") && !GV.starting_up && GV.messageDataLoss) {
                                    Api.add_message_to_buffer("status", null);

                                    //event                      
                                    GV.Thread_put_http_text = GV.ar_doName[i] + " " + GV.ar_doFallMessageText[i] + ": connection recovered" + "\r";
                                    Api.add_message_to_buffer("event", GV.Thread_put_http_text);
                                }
                            }
                        }
                    }
                }
            }
            // The carrier name is refreshed on every call, unregistered ones included.
            GV.carrierName = get_carrier_name();

        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in GSM check_gsm_connection_status: " + e.toString() + "\r");

        } finally {
            // The length test skips the empty initial text, so nothing is logged when no state
            // changed.
            if (GV.logEvents.equalsIgnoreCase("true") && (log_text.length() > 3)) {
                GV.log_buffer.addElement(log_text);
                GV.log_buffer_time = GV.log_buffer_time_val;
            }
            GV.checking_connection = false;
            GV.gsm_connection_ok = gsm_connected;
        }

        return gsm_connected;
    }


    /**
     * Takes the number between ": " and the first comma of the AT+CSQ reply and multiplies it by 3
     * as a rough percentage, so rssi 31 gives 93. Results outside 0 to 100, such as the unknown
     * code 99 giving 297, return 0, and so does any parse failure.
     */
    public static int get_signal_strength() {
        String atr;
        int signal;

        signal = 0;
        try {
            //get signal strength
            atr = GV.GlobalAtc.send("AT+CSQ" + (char) 0x0D);

            signal = Integer.parseInt(atr.substring(atr.indexOf(":") + 2, atr.indexOf(",")));
            signal = signal * 3;                 //parse to perc
            if (signal > 100 || signal < 0) {
                signal = 0;
            }
        } catch (Exception e) {
            signal = 0;
            Diagnostics.System_out_println("Exception found in GSM get_signal_strength: " + e.toString() + "\r");
        }
        return signal;
    }


    /**
     * The operator name is the text between the first pair of double quotes. The access technology
     * is the digit after the third comma: in +COPS: 0,0,"Op",7 that comma comes just before 7,
     * which is stored in GV.radioAccesTechnology. Without a non-empty quoted name, "NO CARRIER
     * NAME" is returned and the technology is set to -1. On an exception the empty string is
     * returned and the technology field is left as it was.
     */
    public static String get_carrier_name() {
        String atr;
        String temp_carrier_name = "";
        int nth_comma;

        try {
            //get carrier name
            atr = GV.GlobalAtc.send("AT+COPS?" + (char) 0x0D);

            nth_comma = atr.indexOf("\"");
            int nth_comma2 = atr.indexOf("\"", nth_comma + 1);
            if (nth_comma2 > nth_comma + 1) {
                //get carrier name
                temp_carrier_name = atr.substring(nth_comma + 1, nth_comma2);
                //get access technology, the digit after the 3rd comma
                nth_comma = nth(atr, ",", 3);
                String access_technology = atr.substring(nth_comma + 1, nth_comma + 2);
                GV.radioAccesTechnology = Integer.parseInt(access_technology);
            } else {
                temp_carrier_name = "NO CARRIER NAME";
                GV.radioAccesTechnology = -1;
            }
        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in GSM get_carrier_name: " + e.toString() + "\r");
        }
        return temp_carrier_name;
    }


    /**
     * Lists all stored messages, then deletes indices 1 to 25 one at a time with a 20 ms pause
     * between commands. The first exception stops the loop and returns false.
     */
    public static boolean clear_sms_storage() {
        //delete stored SMS in slots 1 to 25
        try {
            GV.GlobalAtc.send("AT+CMGL=ALL" + (char) 0x0D);
            for (int j = 1; j < 26; j++) {
                GV.GlobalAtc.send("AT+CMGD=" + j + (char) 0x0D);
                Thread.sleep(20);
            }

            return (true);
        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in GSM clear_sms_storage: " + e.toString() + "\r");
            return (false);
        }
    }


    /**
     * Writes set_t, wrapped in double quotes, to the modem clock. Only an OK reply leads to a
     * controlled stop followed by a device reset; any other reply is just printed.
     */
    public static void set_time(String set_t) {
        //set time
        String sms = "";

        try {
            Diagnostics.System_out_println("set time: " + set_t + "\r");
            sms = GV.GlobalAtc.send("AT+CCLK=" + (char) 0x22 + set_t + (char) 0x22 + (char) 0x0D);            //set time

            Thread.sleep(50);
            Diagnostics.System_out_println(sms);

            if (sms.indexOf("OK") >= 0) {
                Diagnostics.System_out_println("reset device" + "\r");
                Shutdown.prepare_stop();
                Shutdown.reset_device(true, "null");
            }

        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in gsm check_http_time: " + e.toString() + "\r");
        }

    }


    /**
     * Returns the index in s of the n-th occurrence of delim, or -1 when there are fewer. Each
     * pass cuts s just after the match and adds the cut length to position, which then points one
     * past the match; hence the final minus one. For "a,b,c" with "," and n 2, position goes to 2
     * and then 4, so 3 is returned, the index of the second comma. An n of 0 returns -1.
     */
    public static int nth(String s, String delim, int n) {
        int position = 0;
        int index;
        for (int i = 0; i < n; i++) {
            index = s.indexOf(delim);
            if (index < 0) {
                return -1;
            }
            s = s.substring(index + 1);
            position = position + index + 1;
        }
        return position - 1;
    }


    /**
     * Probes mobile data by opening an SSL socket over the GPRS bearer with the APN name and
     * credentials from GV and a timeout of 5. Both streams and the connection are closed at once.
     * True means the connection could be established. False is returned when mobile data is not
     * enabled or when any step throws.
     */
    public static boolean open_first_socket() {
        if (GV.mobileData.equalsIgnoreCase("True")) {

            try {
                //Connecting with the server
                StringBuffer urlBuffer = new StringBuffer(400);
                urlBuffer.append("ssl");
                urlBuffer.append("://");
                urlBuffer.append("cloud.example");
                urlBuffer.append(':');
                urlBuffer.append("4433");
                urlBuffer.append(";bearer_type=gprs;access_point=" + GV.apnName + ";username=" + GV.apnUser + ";password=" + GV.apnPass + ";timeout=5;");

                Diagnostics.System_out_println("Opening socket..." + "\r");

                SocketConnection sc = (SocketConnection) Connector.open(urlBuffer.toString(), Connector.READ_WRITE, true);

                //create in en output stream with the connection
                sc.openInputStream().close();
                sc.openOutputStream().close();
                sc.close();

                Diagnostics.System_out_println("ok..." + "\r");

                return (true);


            } catch (Exception e) {
                Diagnostics.System_out_println("Exception found in open_first_socket: " + e.toString() + "\r");
                return (false);
            }
        } else {
            return (false);
        }
    }


    /**
     * Forces re-registration on its own ATCommand channel rather than GV.GlobalAtc. It deregisters
     * with COPS=2, waits 2 s, returns to automatic operator selection with COPS=0 and waits 5 s
     * before releasing the channel.
     */
    public static void reconnect_operator() {

        try {
            ATCommand atc = new ATCommand(false);

            atc.send("AT+COPS=2" + (char) 0x0D);
            Thread.sleep(2000);
            atc.send("AT+COPS=0" + (char) 0x0D);
            Thread.sleep(5000);
            atc.release();

        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in reconnect_operator: " + e.toString() + "\r");
        }
    }
}
