/*
 * Brings the SIM into a usable state by querying AT+CPIN? on a dedicated ATCommand channel held in
 * SimAtc and, when a PIN is requested, entering the PIN. The PIN from the configuration must be
 * exactly four digits; otherwise a four-digit PIN saved in RMS is used instead, and a successful
 * entry writes the PIN back to RMS. The outcome goes into GV.SIM_CARD_FOUND and error slot 0: "0"
 * ready, "1" missing or rejected PIN, "2" PUK required, "3" no SIM card. The busy LED is on during
 * the work unless the device is starting up.
 */
package modem;

import com.galsatia.io.ATCommand;

import files.RMS;

import hardware.GPIO;

import main.Diagnostics;
import main.Functions;
import main.GV;

public class SimPin {

    public static ATCommand SimAtc;

    public static void insert_pin() {

        if (!GV.starting_up) {
            GPIO.set_status_leds("busy", 1);
        }
        try {
            SimAtc = new ATCommand(false);
            String atr;
            boolean insertRMS = false;

            atr = SimAtc.send("AT+CPIN?" + (char) 0x0D);
            if (atr.indexOf("+CPIN: READY") < 0) {

                //check if SIM CARD is inserted
                if (atr.indexOf("SIM PIN") >= 0) {
                    Diagnostics.System_out_println("SIM CARD found" + "\r");
                    GV.SIM_CARD_FOUND = true;
                }

                if (GV.simPin.length() != 4 || !Functions.isInteger(GV.simPin)) {
                    Diagnostics.System_out_println("No valid PIN code in config file, checking RMS" + "\r");
                    GV.ar_errors[0] = "1";

                    //check if PIN code available in RMS & check if it is 4 numbers
                    String pin = RMS.read_record(RMS.eep_sim_pin, "RMS_SETTINGS");

                    // The string "null" is treated as no stored PIN. Both early returns still run
                    // the finally block, so the channel is released and the busy LED is switched
                    // off.
                    if (pin.equalsIgnoreCase("null")) {
                        Diagnostics.System_out_println("No PIN code in RMS" + "\r");
                        return;
                    }

                    if (pin.length() != 4 || !Functions.isInteger(pin)) {
                        Diagnostics.System_out_println("No valid PIN code in RMS" + "\r");
                        return;
                    }
                    Diagnostics.System_out_println("PIN code found in RMS" + "\r");
                    // The RMS PIN replaces GV.simPin for the entry below. insertRMS keeps slot 0
                    // at "1" even after a successful entry, so the invalid configuration stays
                    // reported.
                    GV.simPin = pin;
                    insertRMS = true;
                } else {
                    Diagnostics.System_out_println("SIM PIN verified" + "\r");
                }

                //check if SIM card is inserted
                Diagnostics.System_out_println("check if SIM card is inserted\r");
                SimAtc.send("AT^CPIN?" + (char) 0x0D);
                Thread.sleep(50);
                if (atr.indexOf("ERROR") >= 0) {
                    Diagnostics.System_out_println("NO SIM card" + "\r");
                    GV.ar_errors[0] = "3";
                    GV.SIM_CARD_FOUND = false;
                } else if (atr.indexOf("SIM PIN") >= 0) {
                    Diagnostics.System_out_println("SIM pin requested" + "\r");
                    GV.SIM_CARD_FOUND = true;

                    //if pin not up to date
                    if (atr.indexOf("+CPIN: READY") < 0) {
                        if (atr.indexOf("+CPIN: SIM PIN") >= 0) {      //if SIM card pin needs to be inserted                        

                            // The PIN is sent in double quotes. On OK it is saved to RMS under
                            // eep_sim_pin, whether it came from the configuration or from RMS.
                            atr = SimAtc.send("AT+CPIN=" + (char) 0x22 + GV.simPin + (char) 0x22 + (char) 0x0D);
                            if (atr.indexOf("OK") >= 0) {
                                Diagnostics.System_out_println("SIM PIN inserted" + "\r");

                                if (!insertRMS) {
                                    GV.ar_errors[0] = "0";
                                }
                                
                                //write SIM PIN code to RMS
                                boolean success = RMS.update_record(RMS.eep_sim_pin, GV.simPin, "RMS_SETTINGS");
                                Diagnostics.System_out_println("save SIM PIN to RMS: " + success + "\r");
                            } else {
                                Diagnostics.System_out_println("PIN insert failed, check PIN." + "\r");
                                GV.ar_errors[0] = "1";
                            }
                        } else if (atr.indexOf("PUK") >= 0) {
                            Diagnostics.System_out_println("PUK Code required!" + "\r");
                            GV.ar_errors[0] = "2";
                        }
                    } else {
                        Diagnostics.System_out_println("SIM PIN already inserted" + "\r");
                        GV.ar_errors[0] = "0";
                    }
                } else if (atr.indexOf("PUK") >= 0) {
                    Diagnostics.System_out_println("PUK Code required!" + "\r");
                    GV.ar_errors[0] = "2";
                }
            } else {
                Diagnostics.System_out_println("SIM PIN already inserted or disabled" + "\r");
                GV.SIM_CARD_FOUND = true;
                GV.ar_errors[0] = "0";
            }

        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in insert_pin: " + e.toString() + "\r");
        } finally {
            try {
                // Release runs on every path, early returns included. Its own exception is caught,
                // so the busy LED is still reset.
                SimAtc.release();
            } catch (Exception e) {
                Diagnostics.System_out_println("Exception found in insert_pin: " + e.toString() + "\r");
            }
            if (!GV.starting_up) {
                GPIO.set_status_leds("busy", 0);
            }
        }
    }
}
