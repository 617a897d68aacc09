/*
 * Handles queued incoming RING (call) events, keyed by caller id, and turns each into output
 * switching plus notifications. run() takes a snapshot of GV.ring_buffer, empties it and passes
 * each caller id to process_ring. process_ring makes two passes over the digital outputs. The
 * first builds the reply text, app messages and portal events from each output's current status.
 * The second then arms one-shot timers or toggles GV.ar_doStatus. Afterwards it queues app
 * messages and an SMS reply for Send_SMS, and applies the new states through
 * GPIO.set_digital_outputs.
 */
package message;

import app.Api;

import hardware.GPIO;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class Process_RING implements Runnable {

    /**
     * Reply text collected across all outputs for one ring; reset at the start of every
     * process_ring call, so it never carries over between callers.
     */
    private String ring_text = "";
    /**
     * Decided once per ring and reused for every output in both passes.
     */
    private boolean is_admin_sender = false;
    private boolean is_do_sender = false;
    private boolean number_id_disabled = false;
    /**
     * Set only by entries that start with the output name, and decides whether the module name is
     * put in front of the whole reply.
     */
    private boolean has_text = false;

    /**
     * The busy flags raised here are always lowered in finally, even when processing a line
     * throws.
     */
    public void run() {
        GV.clearing_buffer = true;
        GV.ring_buffer_clear = true;
        Diagnostics.System_out_println("clearing RING buffer\r");
        String[] list = null;
        // Copying into an array before emptying the buffer lets new rings be added meanwhile; they
        // wait for the next run instead of being lost mid-loop.
        list = new String[GV.ring_buffer.size()];
        GV.ring_buffer.copyInto(list);
        try {
            GV.ring_buffer.removeAllElements();
            // Any exception, such as a non-numeric ring-shot setting, ends this loop, and the
            // remaining caller ids in the snapshot are not processed.
            for (int i = 0; i < list.length; i++) {
                String line = list[i];
                process_ring(line);
            }
        } catch (Exception e) {
            Diagnostics.System_out_println("Exception found in process_ring run: " + e.toString() + "\r");
        } finally {
            GV.clearing_buffer = false;
            GV.ring_buffer_clear = false;

        }

    }

    /**
     * The sender is the caller id of one ring; all reply and event text is built before any output
     * state is changed, so the messages describe the state each output is about to take.
     */
    public void process_ring(String sender) {
        String[] http_text = {null, null, null, null};
        String[] app_text = {null, null, null, null};


        if ((GV.logEvents.equalsIgnoreCase("true"))) {
            GV.log_buffer.addElement("event_log|| - Incoming RING: " + sender + "||");
            GV.log_buffer_time = GV.log_buffer_time_val;
        }
        ring_text = "";
        has_text = false;
        // only a caller id longer than 5 characters is checked against the admin numbers
        is_admin_sender = false;
        // Caller ids of 5 characters or fewer can never match admin or per-output numbers, so only
        // outputs with number ID disabled react to them.
        if (sender.length() > 5) {
            is_admin_sender = Validate.validate_sender_admin(sender);
        }
        // i runs from 1 to GV.nr_do as the visible output number ("DO1"), while i - 1 indexes the
        // configuration arrays.
        for (int i = 1; i < GV.nr_do + 1; i++) {
            if (sender.length() > 5) {
                if (!is_admin_sender) {
                    // For an admin caller the per-output check is skipped, because admin status
                    // already qualifies every output.
                    is_do_sender = Validate.validate_do_sender(sender, (i - 1));
                }
            } else {
                is_do_sender = false;
            }
            // An output whose NumberID setting is "False" reacts to any caller.
            if (GV.ar_doNumberID[i - 1].equalsIgnoreCase("False")) {
                number_id_disabled = true;
            } else {
                number_id_disabled = false;
            }
            if (is_admin_sender || is_do_sender || number_id_disabled) {
                // message activators
                if (GV.ar_doRingToggle[i - 1].equalsIgnoreCase("True") || (GV.ar_doRingToggle[i - 1].equalsIgnoreCase("True") && GV.ar_doNumberID[i - 1].equalsIgnoreCase("False"))) { // message activator
                    // A positive RingShot selects pulse mode, where the output is switched on for
                    // that many seconds; zero or less selects toggle mode.
                    if (Integer.parseInt(GV.ar_doRingShot[i - 1]) > 0) {
                        // In pulse mode, text and events are produced only when
                        // oneshot__rise_answer is set for this output.
                        if (GV.oneshot__rise_answer[i - 1] == true) {
                            if (GV.ar_doOnlyMessage[i - 1].equalsIgnoreCase("False")) {
                                // Example: name "Pump", message "open", shot "5" gives "Pump open
                                // for 5 seconds" followed by CRLF.
                                ring_text += GV.ar_doName[i - 1] + " " + GV.ar_doMessageText[i - 1] + " for " + GV.ar_doRingShot[i - 1] + " seconds" + "\r\n";
                                has_text = true;
                            } else {
                                ring_text += GV.ar_doMessageText[i - 1] + " \r\n";
                            }
                            if (GV.useAPP.equalsIgnoreCase("true")) {
                                app_text[i - 1] = "DO" + i + " = 1 for " + GV.ar_doRingShot[i - 1] + " seconds\r" + GV.fullTimeStamp + "\r";
                            }
                            // Portal events are queued only when the remote portal is enabled,
                            // currently open, and mobile data is "True".
                            if ((GV.remotePortal) && (GV.PortalOpen) && (GV.mobileData.equalsIgnoreCase("True"))) {
                                String event = "RING - " + GV.ar_doName[i - 1] + " = 1 for " + GV.ar_doRingShot[i - 1] + " seconds";
                                event = TCP_portal.event_to_json(event);
                                event = "~~INSERTEVENT~~" + GV.imei + "~~" + event + "~~alert~~";
                                GV.tcp_buffer.addElement(event);
                                // A second record reports the new output value, always 1 in pulse
                                // mode.
                                event = "~~IOCHANGE~~" + GV.imei + "~~||do||" + i + "||1||~~";
                                GV.tcp_buffer.addElement(event);
                                GV.tcp_buffer_time = GV.tcp_buffer_time_val;
                            }
                        }
                    } else {
                        // DoStatus is the value the output will have after the toggle in the
                        // second pass: a current status of 0 gives "1", any other status gives
                        // "0".
                        String DoStatus = "1";
                        if ((GV.ar_doStatus[i - 1]) == 0) {
                            DoStatus = "1";   //Switch on
                        } else {
                            DoStatus = "0";  //Switch off
                        }
                        if (DoStatus.equalsIgnoreCase("1")) { //Switch on
                            // Switch-on text reaches the SMS only when the output's Message
                            // setting is "True"; the app text below is built regardless.
                            if (GV.ar_doMessage[i - 1].equalsIgnoreCase("True")) {
                                if (GV.ar_doOnlyMessage[i - 1].equalsIgnoreCase("False")) {
                                    has_text = true;
                                    ring_text += GV.ar_doName[i - 1] + " " + GV.ar_doMessageText[i - 1] + "\r\n";
                                } else {
                                    ring_text += GV.ar_doMessageText[i - 1] + " \r\n";
                                }
                            }
                            if (GV.useAPP.equalsIgnoreCase("true")) {
                                app_text[i - 1] = GV.ar_doName[i - 1] + " " + GV.ar_doMessageText[i - 1] + "\r";
                            }
                            if ((GV.remotePortal) && (GV.PortalOpen) && (GV.mobileData.equalsIgnoreCase("True"))) {
                                String event = "";
                                // With no message text, the event falls back to "RING - name = 1".
                                if (GV.ar_doMessageText[i - 1].length() == 0) {
                                    event = "RING - " + GV.ar_doName[i - 1] + " = 1";
                                } else {
                                    event = "RING - " + GV.ar_doName[i - 1] + " " + GV.ar_doMessageText[i - 1];
                                }
                                event = TCP_portal.event_to_json(event);
                                event = "~~INSERTEVENT~~" + GV.imei + "~~" + event + "~~alert~~";
                                GV.tcp_buffer.addElement(event);
                                event = "~~IOCHANGE~~" + GV.imei + "~~||do||" + i + "||" + DoStatus + "||~~";
                                GV.tcp_buffer.addElement(event);
                                GV.tcp_buffer_time = GV.tcp_buffer_time_val;
                            }
                        } else { //Switch off
                            // Switch-off text reaches the SMS only when a fall message is
                            // configured.
                            if (GV.ar_doFallMessageText[i - 1].length() > 0) {
                                if (GV.ar_doOnlyMessage[i - 1].equalsIgnoreCase("False")) {
                                    has_text = true;
                                    ring_text += GV.ar_doName[i - 1] + " " + GV.ar_doFallMessageText[i - 1] + "\r\n";
                                } else {
                                    ring_text += GV.ar_doFallMessageText[i - 1] + "\r\n";
                                }
                            }
                            if (GV.useAPP.equalsIgnoreCase("true")) {
                                app_text[i - 1] = GV.ar_doName[i - 1] + " " + GV.ar_doFallMessageText[i - 1] + "\r";
                            }
                            if ((GV.remotePortal) && (GV.PortalOpen) && (GV.mobileData.equalsIgnoreCase("True"))) {
                                String event = "";
                                if (GV.ar_doFallMessageText[i - 1].length() == 0) {
                                    event = "RING - " + GV.ar_doName[i - 1] + " = 0";
                                } else {
                                    event = "RING - " + GV.ar_doName[i - 1] + " " + GV.ar_doFallMessageText[i - 1];
                                }
                                event = TCP_portal.event_to_json(event);
                                event = "~~INSERTEVENT~~" + GV.imei + "~~" + event + "~~alert~~";
                                GV.tcp_buffer.addElement(event);
                                event = "~~IOCHANGE~~" + GV.imei + "~~||do||" + i + "||" + DoStatus + "||~~";
                                GV.tcp_buffer.addElement(event);
                                GV.tcp_buffer_time = GV.tcp_buffer_time_val;
                            }
                        }
                    }
                }
            }
        }
        // The module name is added once in front of the whole reply, not per output.
        if (has_text) {
            ring_text = GV.moduleName + " " + ring_text;
        }
        // The second pass changes states only after all texts are built, so the first pass always
        // saw the status from before the ring.
        for (int i = 1; i < GV.nr_do + 1; i++) {
            if (sender.length() > 5) {
                is_do_sender = Validate.validate_do_sender(sender, (i - 1));
            } else {
                is_do_sender = false;
            }
            if (GV.ar_doNumberID[i - 1].equalsIgnoreCase("False")) {
                number_id_disabled = true;
            } else {
                number_id_disabled = false;
            }
            if (is_admin_sender || is_do_sender || number_id_disabled) {
                if ((GV.ar_doRingToggle[i - 1].equalsIgnoreCase("True")) || (GV.ar_doRingToggle[i - 1].equalsIgnoreCase("True") && GV.ar_doNumberID[i - 1].equalsIgnoreCase("False"))) {
                    if (Integer.parseInt(GV.ar_doRingShot[i - 1]) > 0) {
                        Diagnostics.System_out_println("setting RING shot" + i + "\r");
                        // Pulse mode records the start time, duration in seconds and caller, and
                        // switches the output on at once.
                        GV.ar_doDelayTimestamp[i - 1] = System.currentTimeMillis();
                        GV.ar_doOneShotTime[i - 1] = Integer.parseInt(GV.ar_doRingShot[i - 1]);
                        GV.ar_doOneShot[i - 1] = true;
                        GV.ar_doStatus[i - 1] = 1;
                        GV.ar_doOneShotSender[i - 1] = sender;
                    } else {
                        Diagnostics.System_out_println("processing RING on DO" + i + "\r");
                        // Toggle mode flips the status: 0 becomes 1, and any other value becomes
                        // 0.
                        if ((GV.ar_doStatus[i - 1]) == 0) {
                            GV.ar_doStatus[i - 1] = 1;   //Switch on
                        } else {
                            GV.ar_doStatus[i - 1] = 0;  //Switch off
                        }
                    }
                }
            }
        }
        for (int i = 0; i < GV.nr_do; i++) {
            if (http_text[i] != null) {
                GV.tcp_buffer.addElement(http_text[i]);
                GV.tcp_buffer_time = GV.tcp_buffer_time_val;
            }
            // App messages collected in the first pass are handed to Api as "event" messages, in
            // output order.
            if (app_text[i] != null) {
                GV.Thread_put_http_text = app_text[i];
                Api.add_message_to_buffer("event", GV.Thread_put_http_text);

            }
        }
        // The reply goes back to the caller with timestamp flag "false", in the
        // "number||text||flag||" form that Send_SMS splits on "||".
        if (sender.length() > 1 && ring_text.length() > 1) {
            GV.sms_buffer.addElement(sender + "||" + ring_text + "||false||");  // add default ring text to buffer
            GV.sms_buffer_time = GV.sms_buffer_time_val;
        }
        // The outputs are applied to the hardware after every ring, even when no status changed.
        GPIO.set_digital_outputs();
    }
}
