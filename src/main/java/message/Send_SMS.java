/*
 * Drains GV.sms_buffer, whose entries have the form "destination||text||timestamp flag||", and
 * delivers each through the modem with AT commands. A destination starting with "C" places a voice
 * call with ATD, holds it 36 seconds and hangs up with AT+CHUP. Any other destination is sent as a
 * text-mode SMS through send_sms. That method converts the text to the GSM alphabet, cuts it into
 * 150-character parts when it reaches 159 characters, and tries each part up to five times.
 * Sending only happens while GV.allowMessaging and GV.connectionAllowed hold.
 */
package message;

import com.galsatia.io.ATCommandFailedException;
import com.galsatia.io.ATStringConverter;

import hardware.GPIO;

import java.util.Vector;

import main.Diagnostics;
import main.GV;
import main.Shutdown;

import modem.GSM;

public class Send_SMS implements Runnable {

  public void run() {

        boolean timestamp = false;
        String[] list = null;
        Diagnostics.System_out_println("clearing SMS buffer: " + GV.sms_buffer.size() + "\r");
        // The snapshot lets new entries be queued while this batch is sent; they stay in the
        // buffer for the next run.
        list = new String[GV.sms_buffer.size()];
        GV.sms_buffer.copyInto(list);
        try {
            GV.sms_buffer.removeAllElements();
            for (int i = 0; i < list.length; i++) {
                String temp = list[i];
                String[] temps = null;
                // Example: "0612345678||Alarm||true||" splits into "0612345678", "Alarm", "true"
                // and an empty last piece.
                temps = split(temp, "||");
                timestamp = false;
                // An entry with fewer than three fields throws here, and run's catch then drops
                // the rest of the batch.
                if (temps[2].equalsIgnoreCase("true")) {
                    timestamp = true;
                }


                // Entries with a destination of 3 characters or fewer, or text of 1 character or
                // fewer, are skipped without a log line.
                if (temps[0].length() > 3 && temps[1].length() > 1) {
                    // a destination prefixed with "C" requests a phone call instead of an SMS
                    if (temps[0].indexOf("C") == 0) {
                        String sender = temps[0];
                        try {
                            // The number after "C" is rejected if it holds control characters,
                            // DEL, a double quote or a semicolon, because a semicolon would end
                            // the dial string early.
                            if (has_command_delimiter(sender.substring(1), true)) {
                                throw new IllegalArgumentException("invalid call number");
                            }
                            // The trailing semicolon makes ATD place a voice call rather than a
                            // data call.
                            String atSend = "ATD" + sender.substring(1) + ";\r";
                            String str = GV.GlobalAtc.send(atSend);
                            if (str.indexOf("OK") >= 0) {
                                Diagnostics.System_out_println("Make phone call to " + sender.substring(1) + "");
                                // The thread is blocked for 36 seconds while the call rings,
                                // delaying every later entry in the batch.
                                Thread.sleep(36000);
                                atSend = "AT+CHUP\r";
                                str = GV.GlobalAtc.send(atSend);
                                Diagnostics.System_out_println("Phone call ended");
                            } else {
                                Diagnostics.System_out_println("CALL failed");
                            }
                        } catch (ATCommandFailedException e) {
                            Diagnostics.System_out_println(e.toString());
                        } catch (IllegalStateException e) {
                            Diagnostics.System_out_println(e.toString());
                        } catch (IllegalArgumentException e) {
                            Diagnostics.System_out_println(e.toString());
                        } catch (InterruptedException e) {
                            Diagnostics.System_out_println(e.toString());
                        }
                    } else {
                        send_sms(temps[0], temps[1], timestamp);
                    }
                }
            }
        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in send_sms run: " + e.toString() + "\r");
        } finally {
            // These flags are raised by send_sms and lowered only here, once the whole batch is
            // done.
            GV.clearing_buffer = false;
            GV.sms_buffer_clear = false;
            if (GV.power_down) {
                GV.power_down_sms = false;
            }
        }
    }

    private static void send_sms(String sender, String message, boolean timestamp) {
        int max = 0;
        int j = 0;
        String splitted_string;
        try {
            // For SMS, semicolons are allowed, but quotes and control characters are not, since
            // the number is placed inside quotes in AT+CMGS.
            if (has_command_delimiter(sender, false)) {
                throw new IllegalArgumentException("invalid sms number");
            }
            String pdu = "";
            String atSend = "";
            String str = "";
            // The timestamp is added before GSM conversion and before the length check, so it
            // counts toward splitting.
            if (timestamp) {
                message += "\r\n" + GV.fullTimeStamp + "\r";
            }
            Diagnostics.System_out_println("send sms: " + message + " : " + pdu + "\r");
            message = to_gsm(message);

            if (GV.allowMessaging && GV.connectionAllowed) {
                    // A pending turn-off lets this message through, then blocks all later
                    // messages.
                    if (GV.turnOffMessaging) {
                        GV.allowMessaging = false;
                        GV.turnOffMessaging = false;
                    }
                    if ((GV.logEvents.equalsIgnoreCase("true"))) {
                        GV.log_buffer.addElement("event_log|| - Send SMS: " + message + " to: " + sender + "||");
                        GV.log_buffer_time = GV.log_buffer_time_val;
                    }
                    Diagnostics.System_out_println("send sms: " + sender + " : " + message + "\r");
                    GV.clearing_buffer = true;
                    GV.sms_buffer_clear = true;
                    GPIO.set_status_leds("busy", 1);
                    atSend = "AT+CMGF=1\r";
                    str = GV.GlobalAtc.send(atSend);

                    // Example: 320 characters gives max = ceil(320 / 150) = 3 parts: 0 to 150, 150
                    // to 300, and 300 to the end.
                    if(message.length() >= 159) {
                        Diagnostics.System_out_println("sending splitted sms\r");
                        Diagnostics.System_out_println("sms nr. " + message.length() + "\r");
                        max = (int) Math.ceil((double) message.length() / 150);
                        Diagnostics.System_out_println("max: " + max + "\r");
                        for(int i = 1; i < max + 1; i++) {
                            Diagnostics.System_out_println("seq: " + i + "\r");
                            if(i < max) {
                                splitted_string = message.substring(((i-1) * 150), i * 150);
                            }
                            else {
                                splitted_string = message.substring((i-1) * 150);
                            }
                            Diagnostics.System_out_println("sub: " + splitted_string + "\r");
                            // Each part gets up to five attempts; an attempt without the '>'
                            // prompt sends no text but still counts.
                            for(j = 0; j < 5; j++) {
                                atSend = "AT+CMGS=\"" + sender + "\"\r";
                                str = GV.GlobalAtc.send(atSend);
                                if (str != null && str.indexOf('>') >= 0) {
                                    // Character 26 (Ctrl-Z) ends the message body in text mode and
                                    // tells the modem to send it.
                                    atSend = splitted_string + (char) 26;
                                    str = GV.GlobalAtc.send(atSend);

                                    // The one-second pause runs after every send, successful or
                                    // not.
                                    Thread.sleep(1000);
                                    if (str.indexOf("OK") >= 0) {
                                        break;
                                    }
                                    else {
                                        Diagnostics.System_out_println("sending splitted sms failed, try again - " + j + "\r");
                                    }
                                }
                            }
                        }
                    }
                    else {
                        for (j = 0; j < 5; j++) {
                            Diagnostics.System_out_println("sending sms\r");
                            atSend = "AT+CMGS=\"" + sender + "\"\r";
                            str = GV.GlobalAtc.send(atSend);
                            if (str != null && str.indexOf('>') >= 0) {
                                atSend = message + (char) 26;
                                str = GV.GlobalAtc.send(atSend);
                                Thread.sleep(1000);
                                if (str.indexOf("OK") >= 0) {
                                    Diagnostics.System_out_println("sms sent\r");
                                    break;
                                } else {
                                    Diagnostics.System_out_println("sending sms failed, try again - " + j + "\r");
                                }
                            }
                        }
                    }
                    // Restart and clock setting wait until the message has been handed to the
                    // modem.
                    if (GV.restart_after_message) {
                        Shutdown.reset_device(true, " - Restart by SMS: restart device");
                    }
                    if (GV.set_time_after_message) {
                        GSM.set_time(GV.sms_time);
                    }
                    GPIO.set_status_leds("busy", 0);
            } else if (GV.roaming) {
                Diagnostics.System_out_println("roaming not allowed" + "\r\n");
            } else if (!GV.allowMessaging) {
                Diagnostics.System_out_println("messaging turned off" + "\r\n");
            } else if (!GV.connectionAllowed) {
                Diagnostics.System_out_println("no connection (allowed)" + "\r\n");
            }
        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in send_sms sendSms: " + e.toString() + "\r");
        }
    }

    /**
     * Returns true on the first character below space, DEL (127) or a double quote, and with dial
     * set also on a semicolon; an empty value returns false.
     */
    private static boolean has_command_delimiter(String value, boolean dial) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < ' ' || c == 127 || c == '"' || (dial && c == ';')) {
                return true;
            }
        }
        return false;
    }

    /**
     * A trailing separator yields an empty last piece, and text without a separator yields one
     * piece; a null input is caught and null is returned.
     */
    private static String[] split(String original, String separator) {
        Vector nodes = new Vector();
        String[] result = null;
        try {
            int index = original.indexOf(separator);
            while (index >= 0) {
                nodes.addElement(original.substring(0, index));
                original = original.substring(index + separator.length());
                index = original.indexOf(separator);
            }
            nodes.addElement(original);
            result = new String[nodes.size()];
            if (nodes.size() > 0) {
                for (int loop = 0; loop < nodes.size(); loop++) {
                    result[loop] = (String) nodes.elementAt(loop);
                }
            }
        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in FileHandler split: " + e.toString() + "\r");
        }
        return result;
    }

    /**
     * Converts one character at a time, so a character the converter cannot map becomes "?"
     * instead of failing the whole message.
     */
    private static String to_gsm(String in_message) {
        String out_message = "";
        for (int i = 0; i < in_message.length(); i++) {
            try {
                out_message += ATStringConverter.Java2GSM(in_message.substring(i, i + 1));
            } catch (IllegalArgumentException iae) {
                String unknown_character = in_message.substring(i, i + 1);
                Diagnostics.System_out_println("Cannot convert character: " + unknown_character);
                out_message += "?";
            }

        }
        return out_message;
    }
}
