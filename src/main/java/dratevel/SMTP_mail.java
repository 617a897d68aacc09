/*
 * Sends queued e-mail messages over SMTP through a socket opened on a GPRS bearer. run takes a
 * snapshot of the shared GV.mail_buffer and splits each entry on "||" into sender, recipients,
 * subject, body, attachment name, attachment directory, delete flag and notify target, then makes
 * up to three send_email attempts per entry. send_email opens the session through openSession and
 * openSocket, drives the SMTP commands with smtpExecute, and writes a multipart MIME message line
 * by line with sendLine. An attachment, if given, is streamed from the file system (base64 for zip
 * files) or from the diagnostics record store. The socket and its streams are static fields shared
 * by every method here, and outcomes are reported through GV.sms_buffer and GV.log_buffer.
 */
package dratevel;

import files.FileHandler;
import files.RMS;
import files.WriteFile;

import hardware.GPIO;
import hardware.WatchDog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import main.Diagnostics;
import main.Functions;
import main.GV;

import modbus.Modbus_protocol;

public class SMTP_mail implements Runnable{
  
  /**
   * Also switched off by send_email while the session is opened, so the AUTH PLAIN line carrying
   * the encoded credentials is not echoed to diagnostics.
   */
  private static boolean logging = true;      // log traffic to user?  
  /**
   * Holds the connection URL built by openSocket; it is rebuilt on every open.
   */
  private static StringBuffer socketBuffer = null;
  /**
   * Set by openSocket; closeSocket closes it and sets it back to null, which openSession checks
   * before opening a new one.
   */
  private static SocketConnection socket;
  private static InputStream socketIn;
  private static OutputStream socketOut;
  /**
   * Terminator that sendLine and sendBase64 write after every line, whatever line ending the
   * source text had.
   */
  private static final byte[] CRLF = { '\r', '\n' };
  /**
   * Write position inside readBuffer for the line smtpReceive is collecting; reset for each chunk.
   */
  private static int readIndex;
  /**
   * A reply line longer than 128 bytes is collected by smtpReceive in several 128-byte chunks.
   */
  private static byte[] readBuffer = new byte[128];
  /**
   * Host chosen by send_email for the current message, either a fixed preset host or
   * GV.smtpServer.
   */
  private static String server=""; 
  //-------------------------------------------------------------------------------------
  private static String boundary = "----=_NextPart_000_0051_01CB3EDE.4AB0E580";
  /**
   * The part separator is the declared boundary with two extra leading dashes, and the closing
   * line also adds two trailing dashes, as MIME multipart syntax requires.
   */
  private static String boundaryLine = "------=_NextPart_000_0051_01CB3EDE.4AB0E580";
  private static String boundaryEnd = "------=_NextPart_000_0051_01CB3EDE.4AB0E580--";

  /**
   * Runs on its own thread and sends every message queued at start; entries added while it runs
   * stay in GV.mail_buffer for a later run.
   */
  public void run(){
    boolean sent=false;
    // Both flags stay raised until the finally block below clears them, including when an
    // exception ends the loop early.
    GV.clearing_buffer = true;
    GV.mail_buffer_clear = true;
    Diagnostics.System_out_println("clearing mail buffer\r");
    String[] buffer;
    // Copy and clear under the same lock, so producers are blocked only for the copy and not for
    // the slow network sends.
    synchronized(GV.mail_buffer){
      buffer = new String[GV.mail_buffer.size()];
      GV.mail_buffer.copyInto(buffer);
      GV.mail_buffer.removeAllElements(); 
    }
    try{
      // When mobile data is off the snapshot is dropped, because the shared buffer was already
      // emptied above.
      if(GV.mobileData.equalsIgnoreCase("True")){ 
        for(int i = 0; i < buffer.length; i++){
          String str = buffer[i]; 
          String[] mbox = splitString(str, "||");
          //--------------------------------------------------------------------------------------------------------
          if(mbox.length<8){
            String[] full = {"", "", "", "", "", "", "false", "null"};
            System.arraycopy(mbox, 0, full, 0, mbox.length);
            mbox = full;
          }
          //--------------------------------------------------------------------------------------------------------
          //Check that the email address format is valid
          if( mbox[1].indexOf("@") >= 0 && mbox[1].indexOf(".") >= 0 && mbox[2].length() > 2){
            // Up to three attempts (j = 1, 2, 3); setting j to 4 after a success ends the loop.
            for(int j = 1; j < 4; j++){
              if (send_email(mbox[0],mbox[1],mbox[2],mbox[3],mbox[4],mbox[5],mbox[6],mbox[7])){
                sent=true;
                  j=4;
              }else
                Diagnostics.System_out_println("Mail failed, try again: "+j+"\r");
            } 
            if(!sent){
              Diagnostics.System_out_println("mail failed...\r");
              // Any notify value containing "null" suppresses the failure SMS.
              if(mbox[7].indexOf("null")<0){
                Diagnostics.System_out_println("notify mail failed on request to: "+mbox[7]+"\r");
                GV.sms_buffer.addElement(mbox[7]+"||"+GV.moduleName+": Failed to send mail"+"||false||");
                GV.sms_buffer_time = GV.sms_buffer_time_val; 
              }
              if(GV.logEvents.equalsIgnoreCase("true") && !GV.EventLogFullDetected){
                GV.log_buffer.addElement("event_log|| - mail failed||");
                GV.log_buffer_time = GV.log_buffer_time_val; 
              }
            }
            // Reset so the next entry starts as not sent.
            sent=false;
          }
        } 
      }else
        Diagnostics.System_out_println(GV.data_disabled_message);       
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in smtp_mail run: "+e.toString()+"\r");
    }
    finally{
      // Runs after every outcome; power_down_mail is cleared only while a power down is in
      // progress.
      GV.sendingMail = false;
      GV.clearing_buffer = false;
      GV.mail_buffer_clear = false;
      if(GV.power_down)
        GV.power_down_mail = false;
    }  
  }//--------------------------------------------------------------------------------------
  /**
   * Returns true only when the whole SMTP exchange completes without an exception; any failure is
   * logged and returns false. The string "null" marks an absent attachment or notify target, and
   * attachmentDir "RMS" selects the record store instead of the file system.
   */
  public static boolean send_email(String email_from, String email_to, String subject, String message, String attachment, String attachmentDir, String deleteAfter, String notifyRequest){

    boolean useSSL=false;    
    
    try{
      
      if(GV.smtpSSL.equalsIgnoreCase("true"))
        useSSL = true;      
      
      // Checked after the SSL flag but before any network work.
      if(!GV.allowMessaging || !GV.connectionAllowed){
        return false;
      }
      
      // A named preset replaces the user, password, port, sender and host with fixed values and
      // also writes them back into GV.
      if(GV.smtpServer.equalsIgnoreCase("contaclip")||GV.smtpServer.equalsIgnoreCase("Conta-Clip")){
        GV.smtpUser="SMTP_USER";
        GV.smtpPass="SMTP_PASSWORD";
        GV.smtpPort="587";
        email_from="device@mail.vendor.example";
        GV.smtpFrom = "device@mail.vendor.example";
        server="smtp.vendor.example"; 
      }else
        server=GV.smtpServer;
     
      Diagnostics.System_out_println("sending mail\r");
      
      if(GV.logEvents.equalsIgnoreCase("true") && !GV.EventLogFullDetected){
        GV.log_buffer.addElement("event_log|| - Send mail: "+message+" to: "+email_to+"||");
        GV.log_buffer_time = GV.log_buffer_time_val; 
      }
      
      // GV.smtpTesting switches both the validation here and the session opened below to the test
      // server settings; a host needs at least 3 characters and the port must parse as an integer.
      if(!GV.smtpTesting){
        if(server.length()<3||!Functions.isInteger(GV.smtpPort)){
          Diagnostics.System_out_println("No valid server\r");
          return false;
        }
      }else{
        if(GV.smtpTestServer.length()<3||!Functions.isInteger(GV.smtpTestPort)){
          Diagnostics.System_out_println("No valid server\r");
          return false;
        }
      }
      
      // Rejects file paths with a ".." segment in either the directory or the name; record store
      // attachments are not file paths and are exempt.
      if(!attachment.equals("null") && !attachmentDir.equals("RMS")
          && (containsParentSegment(attachmentDir) || containsParentSegment(attachment))){
        Diagnostics.System_out_println("Invalid attachment path\r");
        return false;
      }
      
      int count = 0, previous = 0;
      // Fixed table for the comma-separated recipient list built just below.
      String[] recipients = new String[100];      
      FileConnection c = null;
      InputStream in = null;
      DataInputStream din = null; 
      int data = 0;
      String buff = null;
      int watch_dog_kick_counter = 0;
      
      // Set up the status indicator LEDs
      GPIO.set_status_leds("busy", 1);
      
      for(int i = 0; i < (email_to.length()-3); i++){
        if(email_to.substring(i,i+1).equals(",")){
          recipients[count] = email_to.substring(previous,i);
          count++;
          previous = i + 1;
        }        
      }
      recipients[count] = email_to.substring(previous);
      count++;
      int port=0;
      // Turns echo off while openSession sends the credentials; it is turned back on before the
      // envelope commands.
      logging = false;
      
      if(!GV.smtpTesting){
        port=Integer.parseInt(GV.smtpPort);
        if(!openSession(server, port, useSSL, GV.apnName, GV.apnUser, GV.apnPass, GV.smtpUser,GV.smtpPass)){
          return false;
        }
      }else{
        port=Integer.parseInt(GV.smtpTestPort);
        if(!openSession(GV.smtpTestServer, port, useSSL, GV.apnName, GV.apnUser, GV.apnPass, GV.smtpTestUser,GV.smtpTestPass)){
          return false;
        }
      }

      // Modbus is stopped before any attachment is read and given one second to settle; the
      // finally block restarts it when GV.modbusRestart is set.
      if (! attachment.equals("null")) {
        Modbus_protocol.stop_modbus_connection();
        Thread.sleep(1000);
      }
      logging = true;  
      // Each envelope command waits for its reply, and a 4xx or 5xx reply throws and ends the send
      // with false.
      smtpExecute("MAIL FROM: <" + email_from + ">");
      for (int i = 0; i < count; i++)
        smtpExecute("RCPT TO: <" + recipients[i] + ">");
      // After DATA, headers and body are written with sendLine and no replies are read until the
      // "." terminator.
      smtpExecute("DATA");
      sendLine("From: " + email_from);
      
      String machineAddress = getMachineAddress(email_from);
            sendLine("Message-ID: <" + getRandomString() + "." + 
                     machineAddress + ">");      
            
      sendLine("To: " + email_to);
      sendLine("Subject: " + subject);      
            
      sendLine("MIME-Version: 1.0");
      sendLine("Content-Type: multipart/mixed;");
      sendLine("\tboundary=\""+boundary+"\"");      
      // The blank line ends the headers; the preamble text below is shown only by clients without
      // MIME support.
      sendLine("");
      sendLine("This is a multi-part message in MIME format.");
      sendLine("");

      if (! attachment.equals("null")) {        
        Diagnostics.System_out_println("attachment: "+attachment+"\r");
        
        sendLine(boundaryLine);
        
        // The type is chosen by ".zip" appearing anywhere in the name; every other attachment is
        // declared as plain text.
        if(attachment.indexOf(".zip")>=0)
          sendLine("Content-Type: application/zip;");
        else
          sendLine("Content-Type: text/plain;");
        
        sendLine("\tformat=flowed;");
        
        // A name without a dot gets ".txt", e.g. "log" is announced as "log.txt".
        if(attachment.indexOf(".")>=0)
          sendLine("\tname=\""+attachment+"\";");
        else
          sendLine("\tname=\""+attachment+".txt\";");
        
        sendLine("\treply-type=original");        
        // Only zip attachments are base64 encoded; text attachments are sent unchanged after the
        // blank line below.
        if(attachment.indexOf(".zip")>=0)
          sendLine("Content-Transfer-Encoding: base64");
        sendLine("Content-Disposition: attachment;");
        
        if(attachment.indexOf(".")>=0)
          sendLine("\tfilename=\""+attachment+"\"");
        else
          sendLine("\tfilename=\""+attachment+".txt\"");

        sendLine("");
          
        if (! attachmentDir.equals("RMS")) {
          try {
            GV.mailing_log = true;
            // Files are read from the A: root as A:/<attachmentDir>/<attachment>; a missing file
            // sends the headers with no content and the mail still goes out.
            c = (FileConnection) Connector.open("file:///A:/" + attachmentDir + "/"
                  + attachment, Connector.READ_WRITE);
            if (c.exists()) {
              in = c.openInputStream();
              din = new DataInputStream(in);                
              buff = new String();
              int count_records=0; 
              if(attachment.indexOf(".zip")>=0){
                // The whole zip is read into one array sized by FileHandler.fileSize before
                // encoding.
                int size = (int)FileHandler.fileSize(attachmentDir, attachment);
                byte [] buf=new byte[size];                
                din.readFully(buf);
                sendBase64(buf);
              }else{
                // Bytes are cast straight to chars, so each byte becomes one character, and each
                // complete row is sent when its newline arrives. sendLine strips the row's own
                // CR/LF and writes one CRLF, so endings are not doubled.
                while((data = din.read()) != -1){
                  buff += (char)data;
                  if(data == '\n'){
                    count_records++;
                    Diagnostics.System_out_println("row: "+count_records+"\r");
                    sendLine(buff);
                    //Clear the buffer                         
                    buff = ""; 
                    // Kick the watchdog
                    watch_dog_kick_counter++;
                    // Sending a long file can take a while, so the watchdog is kicked every 100
                    // rows.
                    if(watch_dog_kick_counter == 100){
                      watch_dog_kick_counter = 0;                    
                      WatchDog.kickWatchdog();
                    }
                  }  
                }
                // Sends a final row that had no newline at the end of the file.
                if(buff.length() > 0 && buff.indexOf("\n")<0){
                  count_records++;
                  Diagnostics.System_out_println("row: "+count_records+"\r");
                  sendLine(buff);
                }
                 
              }
              din.close();
              in.close();                  
            } 
          } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the outer catch ends the send with false; the finally block still closes
            // the file connection.
            throw e;
          }finally {
            GV.mailing_log = false;
            try {
              c.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          // Cleanup matches by substring: a zip name deletes that name from the "doc" directory, a
          // name containing "event" or "ai" empties that log and resets its 90% and 100%
          // notification flags. A name containing both words clears both logs.
          if (deleteAfter.indexOf("true")>=0) {
            if(attachment.indexOf(".zip")>=0)
              FileHandler.delete_file("doc", attachment);
            if(attachment.indexOf("event")>=0){
              RMS.update_record(RMS.eep_ev_logConfirm90, "false", "RMS_LOG_NOTI");
              RMS.update_record(RMS.eep_ev_logConfirm100, "false", "RMS_LOG_NOTI");
              WriteFile.WriteFile("eeprom", "eep_eventLog.txt", "", false);
              GV.EventLogFullDetected = false; 
            }            
            if(attachment.indexOf("ai")>=0){
              RMS.update_record(RMS.eep_ai_logConfirm90, "false", "RMS_LOG_NOTI");
              RMS.update_record(RMS.eep_ai_logConfirm100, "false", "RMS_LOG_NOTI");
              WriteFile.WriteFile("eeprom", "eep_aiLog.txt", "", false);
              GV.AiLogFullDetected = false; 
            }
          }
        }      
        
        // The record store content is sent as the attachment body; the attachment name is used
        // only in the headers above.
        if (attachmentDir.equals("RMS")) {
          try {
            GV.mailing_log = true;
            RecordStore attachment_rms = RecordStore.openRecordStore("RMS_DIAGNOSTICS", true);
            int numRecs = attachment_rms.getNumRecords();        
            RecordEnumeration re = attachment_rms.enumerateRecords(null, null, false);
            // Record IDs are taken to run without gaps from the first enumerated ID, e.g. startID
            // 5 and 3 records read IDs 5, 6 and 7. An empty store throws here, the catch below
            // logs it, and the mail is still sent without content.
            int startID = re.nextRecordId();
            re.destroy();        
            for(int k = startID; k < (startID+numRecs); k++){
              String content = new String(attachment_rms.getRecord(k));
              sendLine(content);
            } 
            try {
              attachment_rms.closeRecordStore();
              // Waits the configured delay after closing the store before going on.
              Thread.sleep(GV.rms_set_delay);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }catch (RecordStoreNotOpenException e) {
              e.printStackTrace();
            }  
            catch (RecordStoreException e) {
              e.printStackTrace();
            }
          }catch(Exception e){
            System.out.println("Exception found in Diagnostics run: "+e.toString()+"\r");
          }finally {
            GV.mailing_log = false;
          }
        } 
//--------------------------------------------------------------------------------------------------------------------
      } 
          
      // The text part is always written last, after any attachment part, and the closing boundary
      // ends the multipart body.
      sendLine(boundaryLine);
      sendLine("Content-Type: text/plain;");
      sendLine("\tformat=flowed;");
      sendLine("\tcharset=\"iso-8859-1\";");
      sendLine("\treply-type=original");
      sendLine("Content-Transfer-Encoding: 7bit");
      sendLine("");
      // The appended CRLF does not add a blank line, because sendLine treats a final CRLF as the
      // end of the last line; line breaks inside the message become separate CRLF-ended lines.
      sendLine(message + "\r\n");//Note line ends in here
      sendLine(boundaryEnd);                  
      // The lone "." ends the DATA section; its reply is checked like any other command.
      smtpExecute(".");
      smtpExecute("QUIT");
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in SMTP_mail send_email: "+e.toString()+"\r");
      return false;
    }finally{ 
      // Runs for every exit from the try, including the early returns, so the busy LED is switched
      // off even when it was never switched on.
      if(!attachment.equals("null") && GV.modbusRestart)
        Modbus_protocol.start_modbus_connection();
      GV.mailing_log = false;
      GPIO.set_status_leds("busy", 0);
    }
    // The success notification is queued only after the exchange completed, and the SMS timer is
    // reset so it is sent soon.
    if(!notifyRequest.equalsIgnoreCase("null")){
      GV.sms_buffer.addElement(notifyRequest+"||"+GV.moduleName+" email sent to: "+email_to+"||false||");
      GV.sms_buffer_time = GV.sms_buffer_time_val;
    } 
    return true;
  }
  //-------------------------------------------------------------------------------------  
  private static boolean openSession(String serverName, int port, boolean useSSL, String apn, String apnuser, String apnpass, String username, String password) throws IOException{    
    boolean success = false;
    try{
      // Close any socket left open
      
      if(socket != null)
        closeSocket();
  
      // Port 0 falls back to the standard SMTP port 25.
      if(port == 0)
        port = 25;
      
      // Open a socket connection, send a hello command and read
      // the reply
      if(openSocket(serverName, port, useSSL, apn, apnuser, apnpass)){
        // Waits the configured delay, then reads the server greeting with smtpExecute(null), which
        // sends nothing and only reads.
        Thread.sleep(GV.sjnet_delay);
        smtpExecute(null);
        // send_email always passes its credential fields, so HELO is used only when one of them is
        // null.
        if(username != null && password != null){
          Diagnostics.System_out_println("EHLO\r");
          smtpExecute("EHLO " + serverName);
          // AUTH PLAIN sends one base64 string holding NUL, user name, NUL, password, built by
          // base64Encode.
          smtpExecute("AUTH PLAIN " + base64Encode(username,password));
        }else
          smtpExecute("HELO " + serverName);
        success = true;
      }
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in send_sms open_smtp: "+e.toString()+"\r");
      // Exit properly on error
      Diagnostics.System_out_println("Error found, aborting SMTP mail\r");
      // Tries to end the session after an error; if these commands fail as well, their IOException
      // leaves this method and reaches the caller's catch.
      smtpExecute(".");
      smtpExecute("QUIT");
    }
    return success;
  }//--------------------------------------------------------------------------------------------   
  /**
   * Returns false instead of throwing, so openSession treats a failed open as an unsuccessful
   * session.
   */
  private static boolean openSocket(String serverName, int port, boolean useSSL, String apn, String apnuser, String apnpass){

    try{
      
      socketBuffer = new StringBuffer(400);
      socketBuffer.append((useSSL)?"ssl":"socket");
      socketBuffer.append("://");
      socketBuffer.append(serverName);
      socketBuffer.append(':');
      socketBuffer.append(port);
      socketBuffer.append(";bearer_type=gprs;access_point=");
      socketBuffer.append(apn);
      socketBuffer.append(";username=");
      socketBuffer.append(apnuser);
      socketBuffer.append(";password=");
      socketBuffer.append(apnpass);
      socketBuffer.append(";timeout=5;");

      if (useSSL)
        Diagnostics.System_out_println("Opening ssl: " + port + "\r");       
      else
        Diagnostics.System_out_println("Opening socket: " + port + "\r");
      
      // The third argument asks the connection to throw timeout exceptions instead of blocking
      // without end.
      socket = (SocketConnection) Connector.open(socketBuffer.toString(),Connector.READ_WRITE, true);
      socketIn = socket.openInputStream();
      socketOut = socket.openOutputStream();
      Diagnostics.System_out_println("ok...\r"); 
      return true;
    }catch(Exception e){ 
        Diagnostics.System_out_println("Exception found in smtp_mail open_socket: "+e.toString()+"\r");
        return false; 
      }
  }
  //-------------------------------------------------------------------------------------
  private static String smtpExecute(String request) throws IOException {
    String result="";
    String subResult;
    try{
    if (request != null) {
      sendLine(request); 
    }
    result = smtpReceive(); 
    subResult = result;
    // Continuation lines have "-" after the 3-digit code; their text is joined without the code.
    // For example "250-host", "250-AUTH PLAIN", "250 OK" give "250-host-AUTH PLAIN OK".
    while ((subResult.length() >= 4) && (subResult.charAt(3) == '-')) {
      subResult = smtpReceive();      
      result += subResult.substring(3);
    }
    // throws on an empty reply (connection lost) and on an error reply (4xx, 5xx)
    if(result.charAt(0) == '4' || result.charAt(0) == '5')
      throw new IOException(result);
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in smtp_mail execute: "+e.toString()+"\r");
      // Every failure, including an error reply, reaches callers as an IOException.
      throw new IOException(e.toString());
    }
    return result;
  }//-------------------------------------------------------------------------------------
  /**
   * Splits the text at every CR, LF or CRLF and writes each piece with its own CRLF; "a\nb" goes
   * out as two lines and an empty string as one blank line.
   */
  private static void sendLine(final String line) throws IOException {
    final byte[] lineBytes = line.getBytes(); 
    final int lineLength = lineBytes.length;
    int current = 0;
    if(line.length()==0){
      writeBytes(CRLF, 0, CRLF.length);
    }else{
      while(current < lineLength){
        int end = current;
        while(end < lineLength  &&  lineBytes[end] != '\n'  &&  lineBytes[end] != '\r') 
          end++;
        if(logging)
          Diagnostics.System_out_println("[SEND] " + line.substring(current, end));
        writeBytes(lineBytes, current, end - current);
        writeBytes(CRLF, 0, CRLF.length);
        current = end;    
        // A CRLF pair counts as one line break, while a lone CR or LF is one break too, so
        // "a\n\nb" keeps its blank line.
        if(current < (lineLength - 1)  &&  lineBytes[current] == '\r' && lineBytes[current + 1] == '\n')
          current++;      
        current++;
      }
   } 
  }//-------------------------------------------------------------------------------------  
  /**
   * Reads one reply line, one byte per call, and returns it without CR or LF. Errors are logged
   * and whatever was collected, possibly an empty string, is returned.
   */
  private static String smtpReceive() {
    int bytesRead; 
    boolean done = false; 
    String line = "";
    try {   
      while (!done) { 
        readIndex = 0;         
        while ((bytesRead = socketIn.read(readBuffer, readIndex, 1)) != -1) {
          // A zero-byte read yields the thread and tries again instead of ending the line.
          if (bytesRead == 0) {
            Thread.yield();
            continue;
          }
          // A carriage return is overwritten by the next byte read
          if (readBuffer[readIndex] == '\r') {
            continue;
          }
          if (readBuffer[readIndex] == '\n') {
            done = true; 
          }
          else {
            // When the 128-byte buffer fills, the chunk is appended and the outer loop starts a
            // new chunk, because done is still false.
            if (++readIndex != readBuffer.length)
              continue;
          }
          line += new String(readBuffer, 0, readIndex);
          break;
        }
        // End of stream closes the socket; the exception is caught below, so the caller gets the
        // partial line.
        if (bytesRead == -1) {
          closeSocket();
          throw new IOException("Connection closed");             
        }
      }
      if(logging)
        Diagnostics.System_out_println("[RECV ]" + line + "\r");
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in smtp_mail send: "+e.toString()+"\r");
    }
    return line;
  }//-------------------------------------------------------------------------------------  
  /**
   * Only the connection is closed and cleared; socketIn and socketOut keep their references until
   * the next openSocket replaces them.
   */
  private static void closeSocket() {
    try{
      if (socket != null) {
        socket.close();
        socket = null;
      }
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in smtp_mail send: "+e.toString()+"\r");
    }
  }//----------------------------------------------------------------------------------
  /**
   * Every byte sent to the server passes through here.
   */
  private static void writeBytes(final byte[] buffer, final int offset, final int length) throws IOException{
    socketOut.write(buffer, offset, length);
  }//----------------------------------------------------------------------------------
  /**
   * Encodes and writes in one pass: each 3 input bytes become 4 characters, and a final group with
   * 1 or 2 bytes gets "==" or "=" through the k <= data.length - i test. Lines are flushed at 76
   * characters, which is 19 groups, or at the last group; an empty array writes nothing.
   */
  private static void sendBase64(byte[] data) throws IOException{
    final char [] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" .toCharArray();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < data.length; i += 3) {
      final int atom = ((data[i] & 0xff) << 16)
                     | ((i + 1 < data.length ? data[i + 1] & 0xff : 0) << 8)
                     | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
      for (int k = 0; k < 4; k++)
        line.append(k <= data.length - i ? ALPHABET[(atom >> (18 - 6 * k)) & 0x3f] : '=');
      if (line.length() == 76 || i + 3 >= data.length) {
        writeBytes(line.toString().getBytes(), 0, line.length());
        writeBytes(CRLF, 0, CRLF.length);
        line.setLength(0);
      }
    }
  }//----------------------------------------------------------------------------------
  /**
   * Splits on "/" and "\" and reports a segment equal to ".." after trimming, so "logs/../x" and
   * "logs\ ..\x" match but "a..b" does not.
   */
  private static boolean containsParentSegment(String path){
    int start = 0;
    for(int i = 0; i <= path.length(); i++){
      if(i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\'){
        if(path.substring(start, i).trim().equals(".."))
          return true;
        start = i + 1;
      }
    }
    return false;
  }//----------------------------------------------------------------------------------
  /**
   * Builds the AUTH PLAIN payload NUL, user, NUL, password and base64 encodes it. For user "u" and
   * password "p" the 4 bytes give one full group "AHUA", and the one byte left, "p", takes the
   * "==" branch as "cA==", giving "AHUAcA==".
   */
  private static String base64Encode(String username, String password) {
    final char [] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" .toCharArray();
    final byte [] data = new StringBuffer()
                             .append((char) 0)
                             .append(username)
                             .append((char) 0)
                             .append(password)
                             .toString()
                             .getBytes();
    StringBuffer result = new StringBuffer();
    int length = data.length;
    int offset = 0;
    // end is the length rounded down to a whole number of 3-byte groups; the branches below encode
    // the 1 or 2 bytes left over.
    int end = offset + (length - (length % 3));
    int i;
    for (i = offset;  i <= end - 3;  i += 3) {
      final int atom = ((data[i] & 0xff) << 16)
                     | ((data[i +1] & 0xff) << 8 )
                     | ( data[i +2] & 0xff);
      result.append(ALPHABET[(atom >> 18) & 0x3f]);
      result.append(ALPHABET[(atom >> 12) & 0x3f]);
      result.append(ALPHABET[(atom >>  6) & 0x3f]);
      result.append(ALPHABET[ atom        & 0x3f]);
    }
    if (i == offset + length - 2) {
      final int atom = ((data[i] & 0xff) << 16)
                     | ((data[i +1] & 0xff) << 8 );
      result.append(ALPHABET[(atom >> 18) & 0x3f]);
      result.append(ALPHABET[(atom >> 12) & 0x3f]);
      result.append(ALPHABET[(atom >>  6) & 0x3f]);
      result.append('=');
    }
    else
    if (i == offset + length - 1) {
      final int atom = ((data[i] & 0xff) << 16);
      result.append(ALPHABET[(atom >> 18) & 0x3f]);
      result.append(ALPHABET[(atom >> 12) & 0x3f]);
      result.append("==");
    }    
    return result.toString();
  }//----------------------------------------------------------------------------------
  /**
   * Take an email string in the form of "Name <username@server>" and
   * return the "username@server" part.
   * @param fullEmailAddress the full address
   * @return the short address
   */
  public static String getMachineAddress(String fullEmailAddress) { 
    // Check for "<" and ">"
    int start = fullEmailAddress.indexOf('<');
    // When there is no "<", start is -1 and the search for ">" begins at 0, but the start test
    // below still fails.
    int end = fullEmailAddress.indexOf('>', start+1);
    
    if ((start != -1) && (end != -1))
      return fullEmailAddress.substring(start+1, end);
    
    // Check for "(" and ")"
    start = fullEmailAddress.indexOf('(');
    end = fullEmailAddress.indexOf(')', start+1);
    
    if ((start != -1) && (end != -1))
      return fullEmailAddress.substring(0, start).trim();
    
    // Check for "\"" and "\""
    start = fullEmailAddress.indexOf('"');
    end = fullEmailAddress.indexOf('"', start+1);
    
    if ((start != -1) && (end != -1))
      return fullEmailAddress.substring(0, start).trim();
    
    // Give up and return the full address anyway
    return fullEmailAddress;
  }/**
   * Generate a random string
   * @return a random string
   */
  public static String getRandomString() {
    // Milliseconds since the epoch in base 36, a dot, then a random non-negative int in base 36;
    // used as the local part of the Message-ID.
    return Long.toString(System.currentTimeMillis(), 36)+"."+
           Integer.toString(Math.abs(new Random().nextInt()), 36);
  }//-------------------------------------------------------------------------------------------  
  /**
   * Every separator yields a field, so "a||||b" gives "a", "", "b", and a trailing separator
   * yields an empty last field; run pads the result only when fewer than eight fields come back.
   */
  private static String[] splitString(String s, String sep){

    Vector v = new Vector();
    String[] result=null;
    int ind;
    try{
      while((ind = s.indexOf(sep)) >= 0){
        v.addElement(s.substring(0, ind));
        s = s.substring(ind + sep.length());
      }
      v.addElement(s);

      result = new String[v.size()];
      if(v.size() > 0)
        for(int i = 0; i < v.size(); i++) 
          result[i] = (String)v.elementAt(i);
    }catch(Exception e){
      Diagnostics.System_out_println("Exception found in FileHandler split: "+e.toString()+"\r");
    }
    return result;
  }
}
