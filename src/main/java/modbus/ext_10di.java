/*
 * Handles input changes reported by GSM-PRO-10DI digital-input extension modules. run drains
 * queued change records into process_10di_value, which either announces a change at once or starts
 * the rising or falling delay for that input; ext_di10_delay later completes delays whose time has
 * passed. Accepted changes go through create_10di_message_io, which logs the event, builds the
 * configured text with write_external_10di_answer, and queues SMS, mail, app and portal messages.
 * Delay state is kept in GV arrays indexed [input 0..9][module position] and shared by the delay
 * start, the delay check and the answer text. Inputs are numbered from 1 in strings and messages
 * but from 0 in array indices.
 */
package modbus;

import app.Api;

import java.util.Vector;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class ext_10di implements Runnable {

    public ext_10di(String in_name) {
    }

    @Override
    public void run() {
        // Flags the drain as in progress; the finally block resets this flag and
        // GV.ext_10di_buffer_clear whether or not a record fails.
        GV.clearing_buffer = true;
        Diagnostics.System_out_println("clearing external 10di buffer\r");
        String ext_string = "";
        String[] ext_data_rx;
        // Snapshot the queued records before emptying the shared vector, so the loop works on a
        // fixed array while the vector is left empty for new records.
        String ext_data_tx[] = new String[GV.ext_10di_buffer.size()];
        GV.ext_10di_buffer.copyInto(ext_data_tx);
        try {

            GV.ext_10di_buffer.removeAllElements();
            for (int i = 0; i < ext_data_tx.length; i++) {
                ext_string = ext_data_tx[i];
                // Each record holds six fields separated by "||": extension number, Modbus
                // address, old value, new value, input number from 1, and flank text. A record
                // with fewer fields throws, which ends the loop, and the records after it in the
                // snapshot are not processed because the vector was already emptied.
                ext_data_rx = split(ext_string, "||");
                process_10di_value(ext_data_rx[0], ext_data_rx[1], ext_data_rx[2], ext_data_rx[3], ext_data_rx[4], ext_data_rx[5]);
            }
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in ext_10di run: " + ex.toString() + "\r");
        } finally {
            GV.clearing_buffer = false;
            GV.ext_10di_buffer_clear = false;
        }
    }// end of run

    /**
     * Decides whether one reported change is passed on now, held for a delay, or dropped. A change
     * for an address with no GSM-PRO-10DI module, and any change during start-up or while the
     * module is not running, is dropped without touching the delay state.
     */
    public static void process_10di_value(String extension_number, String address, String old_value, String new_value, String digital_in, String flank) {
        int modulePosition = 0;
        int digital_input = Integer.parseInt(digital_in) - 1;

        if ((modulePosition = Extensions.get_modulepos_by_modbus_address(Integer.parseInt(address), "GSM-PRO-10DI")) < 0) {
            return;
        }

        if (!GV.starting_up && GV.moduleIsRunning) {
            // Both delays at zero or below mean this input has no delay, so the change is
            // announced at once.
            if (GV.ext_10di_falling_delay[digital_input][modulePosition] <= 0 && GV.ext_10di_rising_delay[digital_input][modulePosition] <= 0) {
                Diagnostics.System_out_println("external DI10-" + (digital_input + 1) + " change accepted\r");
                create_10di_message_io(extension_number, address, old_value, new_value, digital_in, flank);
            } else {
                // No delay is pending, so one starts here, storing the flank and the start time
                // for ext_di10_delay. With a rising delay of 0 and a falling delay of 5, a rising
                // change still takes this path and fires on the next ext_di10_delay pass, since 0
                // elapsed seconds already meets a delay of 0.
                if (!GV.ext_10di_delay_busy[digital_input][modulePosition]) {
                    GV.ext_10di_delay_busy[digital_input][modulePosition] = true;
                    GV.img_ext_10di_io_flank[digital_input][modulePosition] = flank;
                    GV.ext_10di_delay_timestamp[digital_input][modulePosition] = System.currentTimeMillis();
                    if (flank.indexOf("rising") >= 0) {
                        GV.ext_10di_delay_value[digital_input][modulePosition] = GV.ext_10di_rising_delay[digital_input][modulePosition];
                    }
                    if (flank.indexOf("falling") >= 0) {
                        GV.ext_10di_delay_value[digital_input][modulePosition] = GV.ext_10di_falling_delay[digital_input][modulePosition];
                    }
                    Diagnostics.System_out_println("DI10-" + (digital_input + 1) + " delay at " + GV.ext_10di_delay_value[digital_input][modulePosition] + " seconds\r");
                } else {
                    // A delay is pending: a change in the opposite direction cancels it and sends
                    // no message, while a repeat of the same flank leaves the pending delay and
                    // its start time as they are.
                    if (GV.img_ext_10di_io_flank[digital_input][modulePosition].indexOf(flank) < 0) {
                        Diagnostics.System_out_println("DI10- change not accepted within delay\r");
                        GV.ext_10di_delay_busy[digital_input][modulePosition] = false;
                        return;
                    }
                }
            }

        } // if not starting up
    }// end of process_10di_value

    /**
     * Completes pending delays; it only compares the clock with the stored start times, so it must
     * be called repeatedly for any delay to finish. Elapsed time is counted in whole seconds by
     * integer division, so with a 5 s rising delay a change 4999 ms old gives 4 and keeps waiting,
     * while one 5000 ms old gives 5 and fires. Nothing is checked while GV.power_down is set.
     */
    public static void ext_di10_delay() {
        if (!GV.power_down) {
            for (int j = 0; j < GV.nr_extensions_10di; j++) {
                for (int i = 0; i < 10; i++) {
                    if (GV.ext_10di_delay_busy[i][j]) {
                        int extension_pos = 0;
                        // Maps the module's Modbus address to its extension slot; if no slot is
                        // found the pending delay is still cleared, but no message is sent.
                        extension_pos = Extensions.get_extension_pos_by_modbus_address(GV.ext_10di_address[j]);
                        long delta_sec = ((System.currentTimeMillis() - GV.ext_10di_delay_timestamp[i][j]) / 1000);
                        if (GV.img_ext_10di_io_flank[i][j].indexOf("rising") >= 0) {
                            Diagnostics.System_out_println("DI10-" + (i + 1) + " change accepted in: " + (GV.ext_10di_rising_delay[i][j] - delta_sec) + " sec\r\n");
                            if (delta_sec >= GV.ext_10di_rising_delay[i][j]) {
                                GV.ext_10di_delay_busy[i][j] = false;
                                Diagnostics.System_out_println("DI10-" + (i + 1) + " change accepted\r\n");
                                if (extension_pos >= 0) {
                                    // Old and new values are fixed by the flank rather than taken
                                    // from the original report, because only the flank was stored
                                    // when the delay began.
                                    create_10di_message_io(Integer.toString(extension_pos), Integer.toString(GV.ext_10di_address[j]), "0", "1", Integer.toString(i + 1), "rising");
                                }
                            }
                        }
                        if (GV.img_ext_10di_io_flank[i][j].indexOf("falling") >= 0) {
                            Diagnostics.System_out_println("DI10-" + (i + 1) + " change accepted in: " + (GV.ext_10di_falling_delay[i][j] - delta_sec) + " sec\r\n");
                            if (delta_sec >= GV.ext_10di_falling_delay[i][j]) {
                                Diagnostics.System_out_println("DI10-" + (i + 1) + " change accepted\r\n");
                                GV.ext_10di_delay_busy[i][j] = false;
                                if (extension_pos >= 0) {
                                    create_10di_message_io(Integer.toString(extension_pos), Integer.toString(GV.ext_10di_address[j]), "1", "0", Integer.toString(i + 1), "falling");
                                }
                            }
                        }
                    }//end of ext_10di_delay_busy
                }//end of for i...
            }//end of for j...
        }//end of not power down
    }// end of ext_di10_delay

    /**
     * Announces one accepted change. A flank equal to "rising" is described as 0 to 1, and any
     * other flank text as 1 to 0.
     */
    public static void create_10di_message_io(String extension_number, String address, String old_value, String new_value, String digital_in, String flank) {
        int modulePosition = 0;
        int extension_nr = Integer.parseInt(extension_number);
        String alarm_message = "";

        if (flank.equals("rising")) {
            alarm_message = "GSM-PRO-10DI on address " + address + " DI" + digital_in + " changed from: 0 to 1";
        } else {
            alarm_message = "GSM-PRO-10DI on address " + address + " DI" + digital_in + " changed from: 1 to 0";
        }
        Diagnostics.System_out_println(alarm_message);

        // Queues the event for the event log and sets the log buffer timer to its preset value.
        GV.log_buffer_time = GV.log_buffer_time_val;
        GV.log_buffer.addElement("event_log||" + " - " + alarm_message + "||");
        if (GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True")) {
            Api.add_message_to_buffer("event", alarm_message);
        }

        // When the module is known, the generic text is replaced by the configured answer, which
        // may be empty; an empty answer suppresses SMS and mail, while an unknown module leaves
        // the generic text to be sent to users.
        if ((modulePosition = Extensions.get_modulepos_by_modbus_address(Integer.parseInt(address), "GSM-PRO-10DI")) >= 0) {
            alarm_message = write_external_10di_answer(Integer.parseInt(digital_in), modulePosition, extension_nr, flank);
        }
        if (alarm_message.length() > 0) {
            // GV.usersPerIo selects recipients configured per input instead of per extension.
            if (!GV.usersPerIo) {
                process_10di_message(extension_number, alarm_message);
            } else {
                process_10di_message_io(extension_number, alarm_message, digital_in);
            }
        }

        if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
            // The portal call takes the input as a 0-based index, unlike the other calls in this
            // method.
            portal_di10_message(Integer.parseInt(digital_in) - 1, modulePosition, flank, extension_nr);
        }

    }//end of create_10di_message_io


    /**
     * Sends alarm_message to the recipients listed for this extension and input, with digital_in
     * counted from 1. Entries containing "@" are gathered into one mail, and entries starting with
     * "0", "+" or "C" each get their own SMS record "recipient||message||false||". An entry that
     * matches both rules gets both.
     */
    public static void process_10di_message_io(String extension_number, String alarm_message, String digital_in) {
        String sms_send_to = "";
        Diagnostics.System_out_println("creating DI10 message: " + alarm_message + "\r");
        int extension_nr = Integer.parseInt(extension_number);
        int mailTo = 0;
        String mail_to = "";
        int digital_select = Integer.parseInt(digital_in) - 1;

        for (int j = 0; j < GV.nrExtensionUsers_io[extension_nr][digital_select]; j++) {
            if (GV.extensionUser_io[extension_nr][digital_select][j].indexOf("@") >= 0) {
                mailTo = 1;
                mail_to += GV.extensionUser_io[extension_nr][digital_select][j] + ",";
            }

            if (GV.extensionUser_io[extension_nr][digital_select][j].indexOf("0") == 0 || GV.extensionUser_io[extension_nr][digital_select][j].indexOf("+") == 0 || GV.extensionUser_io[extension_nr][digital_select][j].indexOf("C") == 0) {
                sms_send_to = GV.extensionUser_io[extension_nr][digital_select][j] + "||" + alarm_message + "||" + "false||";
                GV.sms_buffer.addElement(sms_send_to);
                GV.sms_buffer_time = GV.sms_buffer_time_val;
            }
        }// end of j

        // mailTo guards the trim below: with no address, mail_to is empty and substring(0, -1)
        // would throw. For "a@x" and "b@y" the list "a@x,b@y," becomes "a@x,b@y".
        if (mailTo != 0) {
            Diagnostics.System_out_println("create and queue mail\r");
            mail_to = mail_to.substring(0, mail_to.length() - 1);
            // Mail record fields are sender, recipient list, subject and body, followed by the
            // fixed values null, null, false, null.
            GV.mail_buffer.addElement(GV.smtpFrom + "||" + mail_to + "||" + GV.smtpDefaultSubject + "||" + alarm_message + "||null||null||false||null||");
            GV.mail_buffer_time = GV.mail_buffer_time_val;
        }
    }// end of process_10di_message_io

    /**
     * Uses the same recipient rules as process_10di_message_io, but with the list configured for
     * the whole extension rather than for one input.
     */
    public static void process_10di_message(String extension_number, String alarm_message) {
        int extension_nr = Integer.parseInt(extension_number);
        String sms_send_to = "";
        int mailTo = 0;
        String mail_to = "";

        for (int j = 0; j < GV.nrExtensionUsers[extension_nr]; j++) {
            if (GV.extensionUser[extension_nr][j].indexOf("@") >= 0) {
                mailTo = 1;
                mail_to += GV.extensionUser[extension_nr][j] + ",";
            }

            if (GV.extensionUser[extension_nr][j].indexOf("0") == 0 || GV.extensionUser[extension_nr][j].indexOf("+") == 0 || GV.extensionUser[extension_nr][j].indexOf("C") == 0) {
                sms_send_to = GV.extensionUser[extension_nr][j] + "||" + alarm_message + "||" + "false||";
                GV.sms_buffer.addElement(sms_send_to);
                GV.sms_buffer_time = GV.sms_buffer_time_val;
            }
        }// end of j

        if (mailTo != 0) {
            Diagnostics.System_out_println("create and queue mail\r");
            mail_to = mail_to.substring(0, mail_to.length() - 1);
            GV.mail_buffer.addElement(GV.smtpFrom + "||" + mail_to + "||" + GV.smtpDefaultSubject + "||" + alarm_message + "||null||null||false||null||");
            GV.mail_buffer_time = GV.mail_buffer_time_val;
        }
    }// end of process_10di_message

    /**
     * Builds the user-facing text for a change on input digital_in, counted from 1. It returns an
     * empty string, so the caller sends no SMS or mail, when the configured message for the flank
     * is empty or the flank is neither "rising" nor "falling". With the only-message flag "True"
     * in any case, the configured message is sent alone; otherwise it is framed by the main module
     * name, the extension name, the input name and GV.fullTimeStamp.
     */
    public static String write_external_10di_answer(int digital_in, int modulePosition, int extension_nr, String flank) {
        // this routine creates the answer message based on the flank
        String message_company = "";
        if (flank.equals("rising")) {
            if (GV.ext_10di_rising_flank_message[digital_in - 1][modulePosition].length() > 0) {
                if (GV.ext_10di_rising_only_message[digital_in - 1][modulePosition].equalsIgnoreCase("True")) {// only send the "rising" message
                    if (GV.ext_10di_rising_flank_message[digital_in - 1][modulePosition] != null) {
                        message_company = GV.ext_10di_rising_flank_message[digital_in - 1][modulePosition];
                    }
                } else {
                    message_company = GV.moduleName + "\r\n";
                    if (GV.extensionModuleName[extension_nr] != null) {
                        message_company += GV.extensionModuleName[extension_nr] + "\r";
                    }
                    if (GV.ext_10di_io_name[digital_in - 1][modulePosition] != null) {
                        message_company += GV.ext_10di_io_name[digital_in - 1][modulePosition] + " ";
                    }
                    if (GV.ext_10di_rising_flank_message[digital_in - 1][modulePosition] != null) {
                        message_company += GV.ext_10di_rising_flank_message[digital_in - 1][modulePosition];
                    }

                    message_company = message_company + "\r\n" + GV.fullTimeStamp + "\r";

                    message_company += "\r";
                }//end of else
            }// end of rising_..
        }

        if (flank.equals("falling")) {
            if (GV.ext_10di_falling_flank_message[digital_in - 1][modulePosition].length() > 0) {
                if (GV.ext_10di_falling_only_message[digital_in - 1][modulePosition].equalsIgnoreCase("True")) {// only send the "falling" message
                    if (GV.ext_10di_falling_flank_message[digital_in - 1][modulePosition] != null) {
                        message_company = GV.ext_10di_falling_flank_message[digital_in - 1][modulePosition];
                    }
                } else {
                    // Unlike the rising branch, the main module name is followed here by a space
                    // before the line break.
                    message_company = GV.moduleName + " \r\n";
                    if (GV.extensionModuleName[extension_nr] != null) {
                        message_company += GV.extensionModuleName[extension_nr] + "\r";
                    }
                    if (GV.ext_10di_io_name[digital_in - 1][modulePosition] != null) {
                        message_company += GV.ext_10di_io_name[digital_in - 1][modulePosition] + " ";
                    }
                    if (GV.ext_10di_falling_flank_message[digital_in - 1][modulePosition] != null) {
                        message_company += GV.ext_10di_falling_flank_message[digital_in - 1][modulePosition];
                    }


                    message_company = message_company + "\r\n" + GV.fullTimeStamp + "\r";
                    message_company += "\r";
                }//end of else
            }// end of falling_..
        }//end of if flank == falling
        return message_company;
    }//end of write_external_10di_answer

    /**
     * Splits on the literal separator rather than a regular expression and keeps empty fields:
     * "a||b||" gives ["a", "b", ""] and "" gives [""]. If anything throws, such as on a null
     * input, it logs the error and returns null, which makes the caller's field access throw
     * inside its own try.
     */
    private static String[] split(String original, String separator) {
        Vector nodes = new Vector();
        String[] ret_string = null;
        try {
            // Parse nodes into vector
            int index = original.indexOf(separator);
            while (index >= 0) {
                nodes.addElement(original.substring(0, index));
                original = original.substring(index + separator.length());
                index = original.indexOf(separator);
            }
            // Get the last node
            nodes.addElement(original);

            // Create split string array
            ret_string = new String[nodes.size()];
            if (nodes.size() > 0) {
                for (int i = 0; i < nodes.size(); i++) {
                    ret_string[i] = (String) nodes.elementAt(i);
                }
            }
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in FileHandler split: " + ex.toString() + "\r");
        } finally {
            return ret_string;
        }
    }//end of split

    /**
     * Queues three portal records in this order: an alert event, an input-change record, and the
     * full status of the extension, with digital_in counted from 0. For input index 2 with no
     * name, a rising flank with no message, no extension name and address 5, the text is "DI3 = 1
     * on address 5". An exception, such as one from a null name, is logged, and any records
     * already queued stay queued.
     */
    public static void portal_di10_message(int digital_in, int modulePosition, String flank, int extension_nr) {
        String AM = "";
        String event = "";
        String message = "";
        String status_string = "";
        int status = 0;
        try {
            if (GV.ext_10di_io_name[digital_in][modulePosition].length() > 0) {
                message = GV.ext_10di_io_name[digital_in][modulePosition];
            } else {
                message = "DI" + (digital_in + 1);
            }

            if (flank.equals("rising")) {
                // Any flank other than "rising" is reported as status 0.
                status = 1;
                if (GV.ext_10di_rising_flank_message[digital_in][modulePosition].length() > 0) {
                    message = message + " " + GV.ext_10di_rising_flank_message[digital_in][modulePosition];
                } else {
                    message = message + " = 1";
                }
            } else {
                status = 0;
                if (GV.ext_10di_falling_flank_message[digital_in][modulePosition].length() > 0) {
                    message = message + " " + GV.ext_10di_falling_flank_message[digital_in][modulePosition];
                } else {
                    message = message + " = 0";
                }
            }

            if (GV.extensionModuleName[extension_nr].length() > 0) {
                message = message + " on " + GV.extensionModuleName[extension_nr];
            } else {
                message = message + " on address " + GV.ext_10di_address[modulePosition];
            }
            event = TCP_portal.event_to_json(message);
            AM = "~~INSERTEVENT~~" + GV.imei + "~~" + event + "~~alert~~";
            GV.tcp_buffer.addElement(AM);

            // The input number goes back to counting from 1 in the change record.
            AM = "~~EXTIOCHANGE~~" + GV.imei + "~~||extdi||" + (digital_in + 1) + "||" + extension_nr + "||" + GV.ext_10di_address[modulePosition] + "||" + status + "||~~";
            GV.tcp_buffer.addElement(AM);

            status_string = di10_status_string(extension_nr);
            AM = "~~EXTIOSTAT~~" + GV.imei + "~~" + status_string + "~~" + GV.ext_10di_address[modulePosition] + "~~";
            GV.tcp_buffer.addElement(AM);
            GV.tcp_buffer_time = GV.tcp_buffer_time_val;
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in portal_di10_message: " + ex.toString() + "\r");
        }
    }// portal_di10_message

    /**
     * Returns the portal's binary status text for the extension, or an empty string if building it
     * throws.
     */
    public static String di10_status_string(int extension_nr) {
        String status_string = "";
        try {
            status_string = TCP_portal.full_binary_string(extension_nr);
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in di10_status_string: " + ex.toString() + "\r");
        } finally {
            return status_string;
        }
    }
}
