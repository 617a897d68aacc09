/*
 * Handles over-the-air maintenance of the module over mobile data: request_otac uploads the local
 * configuration file to an FTP server, check_otac downloads a replacement, swaps it in and resets
 * the device, otap writes pending-update state to RMS and then starts a firmware update through
 * AT^SJOTAP, and check_online_version compares a version fetched over HTTP with the local one.
 * Results go back to the requester as "number||text||false||" entries in GV.sms_buffer, and
 * optionally to the remote portal as INSERTEVENT messages. The FTP methods stop Modbus polling
 * before they transfer and restart it in their finally blocks. The static attempts counter is
 * shared across calls of request_otac.
 */
package main;

import com.galsatia.io.ATCommand;

import files.LogFile;
import files.RMS;
import files.ReadFile;

import hardware.WatchDog;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import modbus.Modbus_protocol;

import dratevel.Connect_gprs;
import dratevel.FtpClient;
import dratevel.FtpException;
import dratevel.HTTP_request;
import dratevel.TCP_portal;

public class Update {

    /**
     * Counts failed uploads in request_otac. The first failure leaves it at 1, which triggers one
     * recursive retry. A second failure reaches 2, which sends the failure SMS on the non-226
     * path, and the counter is then cleared at the end of the method.
     */
    private static int attempts = 0;

    public static void request_otac(String request_number) {
        // All three conditions must hold: messaging allowed, a connection allowed, and mobile data
        // set to "True", compared case-insensitively. Otherwise only the reason is printed and
        // nothing is queued or retried.
        if (GV.allowMessaging && GV.connectionAllowed && GV.mobileData.equalsIgnoreCase("True")) {
            FileConnection fc = null;
            try {
                if (GV.logEvents.equalsIgnoreCase("true")) {
                    String log_message = " - " + GV.moduleName + " OTA configuration update put file";
                    GV.log_buffer.addElement("event_log" + "||" + log_message + "||");
                    // Each entry added to a GV buffer is paired with setting that buffer's timer
                    // field to its configured value. The SMS and TCP buffers below follow the same
                    // pattern.
                    GV.log_buffer_time = GV.log_buffer_time_val;
                }
                WatchDog.kickWatchdog();
                String message;
                String ftpmessage;
                String allowed = "";
                // When the data connection cannot be opened, only a "No data connection" SMS is
                // queued and attempts is left unchanged.
                if (!Connect_gprs.open_internet_connection()) {
                    GV.sms_buffer.addElement(request_number + "||" + "No data connection" + "||" + "false" + "||");
                    GV.sms_buffer_time = GV.sms_buffer_time_val;
                } else {
                    // Modbus is stopped with a one-second pause before FTP opens. The finally
                    // block restarts it on every path, including exceptions.
                    Modbus_protocol.stop_modbus_connection();
                    Thread.sleep(1000);
                    Diagnostics.System_out_println("connecting GPRS: " + allowed + " \r");
                    FtpClient.open(GV.ftpServer, GV.ftpUser_ota_config, GV.ftpPass_ota_config);
                    Diagnostics.System_out_println("ftp path: " + GV.ftpPath_ota_config + GV.imei + ".ccf" + " \r");
                    ftpmessage = FtpClient.putFile("doc/config.ccf", GV.ftpPath_ota_config + GV.imei + ".ccf", FtpClient.MODE_ASCII);
                    Diagnostics.System_out_println("ftp response: " + ftpmessage + " \r");
                    
                    // This local handle is only closed later in this method and is not otherwise
                    // used for the upload.
                    fc = (FileConnection)Connector.open("file:///A:/doc/config.ccf", Connector.READ_WRITE);

                    if (ftpmessage.indexOf("226") < 0) {
                        Diagnostics.System_out_println("Upload failed! \r");
                        attempts++;
                        if (attempts >= 2) {
                        message = request_number + "||" + "module imei nr: " + GV.imei + "\r\n" + GV.moduleName + " configuration file upload failed, please try again." + "||" + "false" + "||";
                        GV.sms_buffer.addElement(message);
                        GV.sms_buffer_time = GV.sms_buffer_time_val;
                        }
                    } else {
                        attempts = 0;
                        Diagnostics.System_out_println("Upload succesful! \r");
                        message = request_number + "||" + "module imei nr: " + GV.imei + "\r\n" + GV.moduleName + " configuration file uploaded." + "||" + "false" + "||";
                        GV.sms_buffer.addElement(message);
                        GV.sms_buffer_time = GV.sms_buffer_time_val;
                        // The portal is notified only when it is enabled, currently open and
                        // mobile data is on. The event is queued in tcp_buffer rather than sent
                        // directly.
                        if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
                            String event = "Configuration file uploaded";
                            String responsestring = TCP_portal.event_to_json(event);

                            String msg;
                            msg = "~~INSERTEVENT~~" + GV.imei + "~~" + responsestring + "~~" + "alert" + "~~";

                            GV.tcp_buffer.addElement(msg);
                            GV.tcp_buffer_time = GV.tcp_buffer_time_val;
                        }
                    }
                    FtpClient.close();
                    fc.close();
                }
            } catch (Exception ex) {
                // Any exception, including one from FTP open or the file open, counts as a failed
                // attempt. On this path no SMS is sent even after the second failure; FTP and the
                // file handle are just closed.
                Diagnostics.System_out_println("Upload failed tying again...");
                attempts++;
                try {
                    FtpClient.close();
                    if (fc != null) fc.close();
                } catch (IOException ix) {
                    ix.printStackTrace();
                }
            } finally {
                Modbus_protocol.start_modbus_connection();
            }
            // Worked example: first call fails, so attempts = 1 and the method recurses. If the
            // retry fails, attempts = 2, so no further recursion happens and the counter is reset
            // to 0. If the retry succeeds, attempts is already 0.
            if (attempts == 1) request_otac(request_number);
            else attempts = 0;
        } else {
            if (GV.roaming) Diagnostics.System_out_println("roaming not allowed\r\n");
            else Diagnostics.System_out_println("no network connection\r\n");
            if (GV.mobileData.equalsIgnoreCase("False")) {
                Diagnostics.System_out_println(GV.data_disabled_message);
            }
        }
    }

    /**
     * Accepts the download only if three checks pass: the remote size equals the local file size,
     * validate_ccf accepts the content, and the reply contains 226. On success the method records
     * the request in RMS, replaces doc/config.ccf and resets the device. On failure it reports by
     * SMS and portal.
     */
    public static void check_otac(String request_number) {
        if (GV.allowMessaging && GV.connectionAllowed && GV.mobileData.equalsIgnoreCase("True")) {
            try {
                if (GV.logEvents.equalsIgnoreCase("true")) {
                    String log_message = " - " + GV.moduleName + " OTA configuration update get file";
                    GV.log_buffer.addElement("event_log" + "||" + log_message + "||");
                    GV.log_buffer_time = GV.log_buffer_time_val;
                }
                WatchDog.kickWatchdog();
                String message;
                String ftpmessage;
                // RMS_Block is raised only around this single saveUI write and its 200 ms pause.
                GV.RMS_Block = true;
                RMS.update_record(RMS.eep_saveUI, "99999999", "RMS_UI");
                Thread.sleep(200);
                GV.RMS_Block = false;
                if (!Connect_gprs.open_internet_connection()) {
                    GV.sms_buffer.addElement(request_number + "||" + "No data connection" + "||" + "false" + "||");
                    GV.sms_buffer_time = GV.sms_buffer_time_val;
                } else {
                    Modbus_protocol.stop_modbus_connection();
                    Thread.sleep(1000);

                    FtpClient.open(GV.ftpServer, GV.ftpUser_ota_config, GV.ftpPass_ota_config);
                    // The remote name carries an "n" prefix before the IMEI, unlike the
                    // "<imei>.ccf" name request_otac uploads. The download is stored under a
                    // temporary name, so the current config.ccf stays untouched until every check
                    // passes.
                    GV.fileSize = FtpClient.getFileSize(GV.ftpPath_ota_config + "n" + GV.imei + ".ccf");
                    ftpmessage = FtpClient.getFile("doc/img_config.ccf", GV.ftpPath_ota_config + "n" + GV.imei + ".ccf", FtpClient.MODE_BIN);
                    FileConnection fc = (FileConnection)Connector.open("file:///A:/doc/img_config.ccf", Connector.READ_WRITE);
                    Diagnostics.System_out_println("remote file: " + GV.fileSize + " local file: " + fc.fileSize());
                    // Example: remote size 2048, local size 2048, the file contains "<" and "</",
                    // and the reply contains "226", so the file is accepted. A size of 2040
                    // against 2048 sends it to the failure branch.
                    if (GV.fileSize == fc.fileSize() && validate_ccf("img_config.ccf") && (ftpmessage.indexOf("226") >= 0)) {
                        Diagnostics.System_out_println("Download succesful! \r");
                        Diagnostics.System_out_println("++++++++++ confirm: " + request_number + "\r\n");
                        // The confirming request number is written before the otac flag. The
                        // second pause is doubled by the left shift, so a delay of 100 gives 200
                        // ms.
                        RMS.update_record(RMS.eep_otacConfirm, request_number, "RMS_OTA");
                        Thread.sleep(GV.rms_set_delay);
                        RMS.update_record(RMS.eep_otac, "true", "RMS_OTA");
                        Thread.sleep(GV.rms_set_delay<<1);
                        Diagnostics.System_out_println("delete old ccf file \r");
                        FileConnection fc2;
                        // The old config.ccf is deleted first because FileConnection.rename throws
                        // IOException when a file with the target name already exists.
                        fc2 = (FileConnection)Connector.open("file:///A:/doc/config.ccf", Connector.READ_WRITE);
                        fc2.delete();
                        fc2.close();
                        Diagnostics.System_out_println("rename new ccf file \r");
                        fc.rename("config.ccf");
                        Diagnostics.System_out_println("restart module \r");
                        if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
                            String event = "Configuration file downloaded, restarting device";
                            String responsestring = TCP_portal.event_to_json(event);

                            String msg;
                            msg = "~~INSERTEVENT~~" + GV.imei + "~~" + responsestring + "~~" + "alert" + "~~";
                            // Sent at once instead of queued in tcp_buffer, because the device is
                            // reset a few lines later.
                            TCP_portal.TCP_send_portal(msg);
                        }
                        Thread.sleep(2000);
                        // replacing_ccf is set before prepare_stop and reset_device are called.
                        GV.replacing_ccf = true;
                        Shutdown.prepare_stop();
                        Shutdown.reset_device(true, "null");
                    } else {
                        Diagnostics.System_out_println("Download failed! \r");
                        message = request_number + "||" + GV.moduleName + " configuration file download failed, please try again." + "||" + "false" + "||";
                        GV.sms_buffer.addElement(message);
                        GV.sms_buffer_time = GV.sms_buffer_time_val;
                        if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
                            String event = "Configuration file download failed";
                            String responsestring = TCP_portal.event_to_json(event);

                            String msg;
                            msg = "~~INSERTEVENT~~" + GV.imei + "~~" + responsestring + "~~" + "alert" + "~~";

                            GV.tcp_buffer.addElement(msg);
                            // Unlike the other queued entries, the TCP timer here is set to 0
                            // rather than to tcp_buffer_time_val.
                            GV.tcp_buffer_time = 0;
                        }
                        Thread.sleep(2000);
                    }
                    fc.close();
                    FtpClient.close();
                }
            } catch (FtpException ex) {
                try {
                    String message;
                    ex.printStackTrace();
                    FtpClient.close();
                    // Only FTP reply code 550 (file unavailable) in the exception text produces an
                    // SMS and portal event. Other FTP errors are just printed after the client is
                    // closed.
                    if (ex.toString().indexOf("550") >= 0) {
                        message = request_number + "||" + GV.moduleName + " configuration file not found on server or not able to acces, please try again." + "||" + "false" + "||";
                        GV.sms_buffer.addElement(message);
                        GV.sms_buffer_time = GV.sms_buffer_time_val;
                        if (GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True")) {
                            String event = "Configuration file not found";
                            String responsestring = TCP_portal.event_to_json(event);

                            String msg;
                            msg = "~~INSERTEVENT~~" + GV.imei + "~~" + responsestring + "~~" + "alert" + "~~";
                            GV.tcp_buffer.addElement(msg);
                            GV.tcp_buffer_time = 0;
                        }
                        Thread.sleep(2000);
                    }
                } catch (IOException ix) {
                    ix.printStackTrace();
                } catch (InterruptedException ix) {
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            } finally {
                Modbus_protocol.start_modbus_connection();
            }
        } else {
            if (GV.roaming) Diagnostics.System_out_println("roaming not allowed\r\n");
            else Diagnostics.System_out_println("no network connection\r\n");
            if (GV.mobileData.equalsIgnoreCase("False")) {
                Diagnostics.System_out_println(GV.data_disabled_message);
            }
        }
    }

    /**
     * test selects the download source by substring, checked in order: TOTAP uses the test URL,
     * BOTAP the v1 URL and FOTAP otap2_URL. A string containing several keys takes the first
     * match. If none matches, response stays empty and the OTAP start is skipped even though the
     * RMS entries were already written.
     */
    public static void otap(String request_number, String test) {
        if (GV.allowMessaging && GV.connectionAllowed && GV.mobileData.equalsIgnoreCase("True")) {
            try {
                if (!Connect_gprs.open_internet_connection()) {
                    GV.sms_buffer.addElement(request_number + "||" + "No data connection" + "||" + "false" + "||");
                    GV.sms_buffer_time = GV.sms_buffer_time_val;
                } else {
                    Thread.sleep(50);
                    GV.RMS_Block = true;
                    RMS.update_record(RMS.eep_saveUI, "99999999", "RMS_UI");
                    Thread.sleep(200);
                    Thread.sleep(GV.rms_set_delay);
                    RMS.update_record(RMS.eep_otap_fwversion, GV.firmwareVersion, "RMS_OTA");
                    Thread.sleep(GV.rms_set_delay);
                    RMS.update_record(RMS.eep_otapConfirm, request_number, "RMS_OTA");
                    Thread.sleep(GV.rms_set_delay);
                    // update_ready is cleared just before the eep_otap write so that the wait loop
                    // below can detect that this write completed.
                    RMS.update_ready = false;
                    RMS.update_record(RMS.eep_otap, "true", "RMS_OTA");
                    Thread.sleep(GV.rms_set_delay);
                    // wait up to 10 s for the RMS update to be confirmed
                    long otap_wait = System.currentTimeMillis();
                    // Polls every 100 ms for up to 10000 ms for update_ready to become true. The
                    // method continues after the timeout either way.
                    while(!RMS.update_ready && (System.currentTimeMillis() - otap_wait) < 10000){
                        try{  Thread.sleep(100);
                        } catch(InterruptedException e){}
                    }
                    if (GV.logEvents.equalsIgnoreCase("true")) {
                        // The test key is appended directly after the module name in the log text.
                        String log_message = " - " + GV.moduleName + test + " firmware update";
                        LogFile.write_log_txt(log_message, "eep_eventLog.txt");
                    }
                    GV.RMS_Block = false;
                    String response = "";
                    WatchDog.kickWatchdog();
                    if (test.indexOf("TOTAP") >= 0) {
                        // The set command passes the JAD URL ending in pro2.jad, the a: drive, the
                        // gprs bearer and the APN name, user and password in fixed comma
                        // positions. The unused positions are left empty.
                        response = GV.GlobalAtc.send("AT^SJOTAP=," + GV.otap_URL_test + "pro2.jad" + ",a:,,,gprs," + GV.apnName + "," + GV.apnUser + "," + GV.apnPass + ",,," + "\r");
                    } else if (test.indexOf("BOTAP") >= 0) {
                        response = GV.GlobalAtc.send("AT^SJOTAP=," + GV.otap_URL_v1 + "pro2.jad" + ",a:,,,gprs," + GV.apnName + "," + GV.apnUser + "," + GV.apnPass + ",,," + "\r");
                    } else if (test.indexOf("FOTAP") >= 0) {
                        response = GV.GlobalAtc.send("AT^SJOTAP=," + GV.otap2_URL + "pro2.jad" + ",a:,,,gprs," + GV.apnName + "," + GV.apnUser + "," + GV.apnPass + ",,," + "\r");
                    }
                    Diagnostics.System_out_println(response);
                    // Only a response containing OK leads to prepare_stop and the parameterless
                    // AT^SJOTAP. That command goes through a fresh ATCommand instance, which is
                    // released afterwards.
                    if (response.indexOf("OK") >= 0) {
                        Diagnostics.System_out_println("starting otap...\r");
                        Shutdown.prepare_stop();
                        ATCommand at = new ATCommand(false);
                        at.send("AT^SJOTAP " + "\r");
                        at.release();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Clears RMS_Block on every path, including an exception raised while the block
                // was held.
                GV.RMS_Block = false;
            }
        } else {
            if (GV.roaming) Diagnostics.System_out_println("roaming not allowed\r\n");
            else Diagnostics.System_out_println("no network connection\r\n");
            if (GV.mobileData.equalsIgnoreCase("False")) {
                Diagnostics.System_out_println(GV.data_disabled_message);
            }
        }
    }

    /**
     * With check true it returns "update" or "not". With check false it returns the raw version
     * text. Example: online "105" against firmwareV 103 gives "update" and a CheckOtapResponse
     * advising FOTAP. On an exception it returns whatever version holds: "" if the request failed,
     * or the unparsed text if parseInt failed. CheckOtapResponse is left unchanged in those cases.
     */
    public static String check_online_version(boolean check) {
        String version = "";
        try {
            Diagnostics.System_out_println("check version\r\n");
            version = HTTP_request.HTTP_reg(GV.http_URL + "?text=fw2");
            Diagnostics.System_out_println("online: " + version + " local: " + GV.firmwareV + "\r\n");
            if (Integer.parseInt(version) > GV.firmwareV) {
                GV.CheckOtapResponse = "Newer version found, update by sending FOTAP.\r\nonline: " + version + " local: " + GV.firmwareV;
                if (check) version = "update";
                Diagnostics.System_out_println("newer version found, update\r\n");
            } else {
                Diagnostics.System_out_println("no update found\r\n");
                GV.CheckOtapResponse = "No update found\r\nonline: " + version + " local: " + GV.firmwareV;
                if (check) version = "not";
            }
            return version;
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in message check_online_version : " + ex.toString() + "\r");
            return version;
        }
    }

    /**
     * Only a loose markup check: the text must contain both "<" and "</". "<a></a>" passes, while
     * "abc" or "<a>" fails. A read exception yields false.
     */
    public static boolean validate_ccf(String filename) {
        boolean valid = false;
        try {
            Diagnostics.System_out_println("validating file \r");
            String ccffile;
            ccffile = ReadFile.readFile("doc", filename);
            if(ccffile.indexOf("<")>=0 && ccffile.indexOf("</")>=0){
                Diagnostics.System_out_println("valid \r");
               valid = true;
            }
            else Diagnostics.System_out_println("not valid \r");
            return valid;
        } catch (Exception ex) {
            Diagnostics.System_out_println("Exception found in message check_online_version : " + ex.toString() + "\r");
            return valid;
        }
    }
}
