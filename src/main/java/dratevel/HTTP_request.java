package dratevel;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import main.Diagnostics;
import main.GV;

public class HTTP_request {

	public static HttpConnection http_conn = null;
	public static InputStream http_is = null;

	/**
	 * sends a HTTP request if the data connection can be opened
	 * 
	 * @param server url and any optional data 
	 */
	public static String HTTP_reg(String url) {
		String result = "";
		try {
			if (!GV.connecting_gprs){
				if (Connect_gprs.open_internet_connection()){
					Diagnostics.System_out_println("HTTP request\r");
					//send package
					result = fetch(url);
				}
			} else {
				Diagnostics.System_out_println("connection check busy, try again...\r");
			}

		} catch (Throwable e) {
			
		}
		
		return result;
	}
	
	
	
	/**
	 * send a HTTP request to the server and return its answer
	 *
	 * @param url of http server
	 * 
	 */	
	private static String fetch(String http_server) 
	{
		String answer = "";
		try {
			Thread.sleep(50);
			Diagnostics.System_out_println("http server: "+http_server+"\r\n");
			http_conn = (HttpConnection)Connector.open(http_server);
			Thread.sleep(50);
			// Getting the response code will open the connection,
			// send the request, and read the HTTP response headers.
			// The headers are stored until requested.
			int rc = http_conn.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				answer  = "HTTP response code: " + rc+"\r";
			} else {
				//get the server answer
				http_is = http_conn.openInputStream();
				int character = http_is.read();
				while (character != -1){
					answer = answer+(char)character;
					character = http_is.read();
				}
				Diagnostics.System_out_println("answer: "+answer+"\r");
				// Both checks are case-sensitive, and both words must appear for APP_params_send
				// to be set.
				if (answer.indexOf("ok") >= 0){
					if (answer.indexOf("params") >= 0){
						GV.APP_params_send = true;
					}
				}
			}
		} catch (Throwable e) {
			// errors only end the request, the connection is closed below
		}
		finally
		{
			try
			{
				Diagnostics.System_out_println("close all http2\r");
				http_conn.close();
				http_is.close();
			}
			catch(Throwable ioe)
			{
				
			}
		}	
		return answer;
	}		
}
