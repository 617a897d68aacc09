package dratevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import main.Diagnostics;
import main.GV;

/**
 * HTTP sender that posts the buffered data to a server
 *
 */ 

public class HTTP_app implements Runnable {

	public static HttpConnection http_conn = null;
	public static InputStream http_is = null;
	public static OutputStreamWriter http_os = null;
	public static int http_retry = 0;

	/**
	 * post the buffered events data to the server
	 */
	public void run() {
		// The pending entries are copied first; the loop below removes that many from the front,
		// so entries added while sending stay queued.
		Vector temp_buffer = new Vector();
		//transfer http vector to temp buffer
		for (int i = 0;i<GV.http_buffer.size();i++){
			temp_buffer.addElement(GV.http_buffer.elementAt(i));
		}
		GV.clearing_buffer = true;
		GV.http_buffer_clear = true;
		try {
			
			//connect to internet
			if (!GV.connecting_gprs){
				if (Connect_gprs.open_internet_connection()){
					//send package					
					for (int i = 0;i<temp_buffer.size();i++){
						GV.http_buffer.removeElementAt(0);
					}
					Diagnostics.System_out_println("clearing HTTP buffer\r");
					for (int i = 0;i<temp_buffer.size();i++){
						String data = (String)temp_buffer.elementAt(i);
						//the entry is split at the '?' into the URL and the data
						String url = (String)temp_buffer.elementAt(i);
						data = data.substring(data.indexOf("?")+1);
						url = url.substring(0, url.indexOf("?")+1);
						if ( send_data(data, url) ){
							http_retry =0;
						} else {
							// http_retry is static, so it counts failures across runs. On failure,
							// entry i and all later ones are queued again and the loop stops. The
							// fifth failure in a row clears the whole buffer, including entries
							// added meanwhile.
							http_retry++;
							if (http_retry <5){
								Diagnostics.System_out_println("HTTP failed, try again in "+(GV.http_buffer_time_val * 2)+" seconds\r");
								GV.http_buffer_time = GV.http_buffer_time_val * 2;
								//copy the not send events back into the http buffer vector so they can be re-send when new events come in
								for (int j = i;j<temp_buffer.size();j++){
									GV.http_buffer.addElement(temp_buffer.elementAt(j));
								}
							} else {
								Diagnostics.System_out_println("HTTP failed 5 times in a row, discarding buffer\r");
								http_retry=0;
								GV.http_buffer.removeAllElements();
							}
							break;
						}
					}
				}			
			} else {
				//retry
				http_retry++;
				if (http_retry <5){
					Diagnostics.System_out_println("connection check busy, try again in "+GV.http_buffer_time+" seconds\r");
					//start the timer again
					GV.http_buffer_time = GV.http_buffer_time_val * 2;
					//copy the not send events back into the http buffer vector so they can be re-send when new events come in
					for (int j = 0;j<temp_buffer.size();j++){
						GV.http_buffer.addElement(temp_buffer.elementAt(j));
					}
				} else {
					Diagnostics.System_out_println("HTTP failed 5 times in a row, discarding buffer\r");
					http_retry=0;
					GV.http_buffer.removeAllElements();
				}

			}
			GV.sendingAPP = false;
			GV.clearing_buffer = false;
			GV.http_buffer_clear = false;
			if (GV.power_down){
				GV.power_down_http = false;
			}
		} catch (Exception e) {
			Diagnostics.System_out_println("Exception found in HTTP_app run: "+e.toString()+"\r");
		} finally {
			// The flags are reset here as well, so they are cleared even when an exception ends
			// the run.
			GV.sendingAPP = false;
			GV.clearing_buffer = false;
			GV.http_buffer_clear = false;
			if (GV.power_down){
				GV.power_down_http = false;
			}
		}
	}
		
	
	/**
	 * send a HTTP request and get a return value back from server
	 *
	 * @param - url-encoded data to send to the server (&, = must be converted to %26, %3d)
	 * @param - url of http server
	 * 
	 * @return - true if the server sent a non-empty answer
	 */	
	public static boolean send_data(String data, String http_server) 
	{
		boolean result = false;
		byte[] buf = new byte[512];
		Diagnostics.System_out_println("Send HTTP request...\r\n");
		Diagnostics.System_out_println("data: "+data+"\r\nurl: "+http_server);
		
		String to_smsback = "url: "+http_server+"\r";
		
		String answer;
		try {
			String strL = String.valueOf(data.toString().getBytes("UTF-8").length);
			Diagnostics.System_out_println("strL: "+strL+"\r\n");
			//open the connection
			Diagnostics.System_out_println("Open connection...\r\n");
			http_conn = (HttpConnection)Connector.open(http_server, Connector.READ_WRITE);

			// Set the request method and headers
			http_conn.setRequestMethod(HttpConnection.POST);
			http_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			//the length of the posted message is the byte length of the UTF-8 encoded data
			http_conn.setRequestProperty("Content-Length", String.valueOf(data.toString().getBytes("UTF-8").length));
			http_conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
			http_conn.setRequestProperty("Accept-Charset", "UTF-8;q=0.7,*;q=0.7");
			http_conn.setRequestProperty("Accept-Encoding","gzip, deflate");
			
			http_conn.setRequestProperty("Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");

			// Getting the output stream may flush the headers
			http_os = new OutputStreamWriter(http_conn.openOutputStream(),"UTF-8");

			http_os.write(data);
			http_os.flush();
			http_os.close();
			// Getting the response code will open the connection,
			// send the request, and read the HTTP response headers.
			// The headers are stored until requested.
			int rc = http_conn.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) 
			{
				throw new IOException("HTTP response code: " + rc);
			}
			http_is = http_conn.openInputStream();
			int byte_count = http_is.read(buf);			
			if (byte_count <= 0) {
				throw new IOException("No response from server");
			}
			answer = new String(buf, 0, byte_count,"UTF-8");
			Diagnostics.System_out_println("answer: "+answer+"\r");
			
			//if the SMS with answer should be send back
			if (GV.sendAnswerBySMS){
				to_smsback+="answer: "+answer+"\r";
				// Queued as "recipient||text||false||".
				GV.sms_buffer.addElement(GV.sendAnswerBySMS_to+"||"+to_smsback+"||"+false+"||");
				GV.sms_buffer_time = GV.sms_buffer_time_val; // set the SMS buffer timer
				GV.sendAnswerBySMS = false;
				GV.sendAnswerBySMS_to = "";
			}				
			
			//any non-empty answer from the server counts as success
			if (answer.indexOf("pro2 answer:") >= 0 || answer.indexOf("PRO2 ANSWER:") >= 0 || answer.length() > 0){					
			
				//see if APP request can be cleared
				if (answer.indexOf("PARAMS") >= 0){
					GV.APP_params_send = true;
				}				
				result = true;
			}

		} 
		catch (IOException ioe)
		{
			Diagnostics.System_out_println("Exception found in HTTP_app send_data: "+ioe.toString()+"\r");
		}
		catch (Throwable t)
		{
			// any other failure also counts as not sent
		}
		finally
		{
			//clear HTTP params delay
			GV.app_params_delay = 0;
			//close all connections
			try{
				if (http_os != null){
					http_os.flush();
					//clean up the connection resources
					http_os.close();
				}
			}
			catch(IOException ioe){
			}
			try{
				if (http_is != null){
					http_is.close();
				}
			}
			catch(IOException ioe){
				
			}
			
			try{
				if (http_conn != null){
					http_conn.close();
				}
			}
			catch(IOException ioe){
				
			}
			
		}
		return result;
	}
		
}
