/*
 * Opens an SSL SMTP session over a GPRS bearer and sends one test message whose body is hand-built
 * multipart MIME text. The client is opened before the message is built. sendMessage then hands an
 * Envelope that wraps the message to the open client. Both IOException and MailException are only
 * printed as stack traces, so the method never throws.
 */
package Elririo;

import com.galsatia.nordics.framework.communication.mail.Envelope;
import com.galsatia.nordics.framework.communication.mail.MailException;
import com.galsatia.nordics.framework.communication.mail.Message;
import com.galsatia.nordics.framework.communication.mail.SmtpClient;

import java.io.IOException;
import java.util.Date;


public class Smtp_Test {

public static void test_secure_smtp(){

	//
	// Yahoo SMTP, secure port 465 over SSL
	//
	String apn="internet";
	String host="smtp.mail.yahoo.com";
	String user="sender@mail.example";
	String pass="YOUR_PASSWORD";
	String recp="recipient@mail.example";

	SmtpClient c = new SmtpClient(null, null);
	c.setDebug(true);

	try{
	// The order here is host, port 465 with the secure flag true, bearer "GPRS" with its APN, the
	// numeric argument 30, and then the account name and password.
	c.open(host, 465, true, "GPRS", apn, null,
			null, null,
			null, 30,
			user, pass);
	
	// The subject carries the current Date, so each run sends a differently titled message. The
	// account name is used as the sender.
	Message m = new Message(user, recp,
			"Test " + new Date());
	
	String file = "test";
	
	// The body is written in order: a blank separator, headers for an attachment part named after
	// file, headers for a plain-text part, the text itself, and a final boundary line ending in
	// "--".
	m.addBodyLine("");
	m.addBodyLine("----=_NextPart_000_0051_01CB3EDE.4AB0E580");
	m.addBodyLine("Content-Type: text/plain;");
	m.addBodyLine("\tformat=flowed;");
	m.addBodyLine("\tname=\"" + file + "\";");
	m.addBodyLine("\treply-type=original");
	m.addBodyLine("Content-Disposition: attachment;");
	m.addBodyLine("\tfilename=\"" + file + "\"");
	m.addBodyLine("");
	
	m.addBodyLine("------=_NextPart_000_0051_01CB3EDE.4AB0E580");
	m.addBodyLine("Content-Type: text/plain;");
	m.addBodyLine("\tformat=flowed;");
	m.addBodyLine("\tcharset=\"iso-8859-1\";");
	m.addBodyLine("\treply-type=original");
	m.addBodyLine("Content-Transfer-Encoding: 7bit");
	m.addBodyLine("");
	
	// This single body line holds embedded CRLF pairs, so it arrives as four text lines.
	m.addBodyLine("Hello!\r\nThis is a test\r\nRegards\r\nYour GSM-PRO2");
	m.addBodyLine("------=_NextPart_000_0051_01CB3EDE.4AB0E580--");

	c.sendMessage(new Envelope(m, true));
	} catch (IOException ioex){
		ioex.printStackTrace();
	} catch (MailException mex){
		mex.printStackTrace();
	}
}
}
