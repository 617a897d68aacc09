package dratevel;

import hardware.GPIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.Diagnostics;
import main.GV;

/**
 * Static FTP client with one shared control socket, so only one session can be open at a time.
 */
public class FtpClient {

	public static final String FSROOT = "file:///A:/";
	public static final byte MODE_BIN = 0, MODE_ASCII = 1;
	private static short port = 21;
	private static FtpSocket socket;
	private static boolean debug = false;

	/**
	 * Only logs a message unless GV.mobileData is "True" in any case. An open session is closed
	 * with QUIT first, and any login failure closes the socket before the error is rethrown.
	 */
	public static void open(String serverAddress, String username, String password) throws IOException 
	{
		if (GV.mobileData.equalsIgnoreCase("True"))
		{
			//turn on busy led
			GPIO.set_status_leds("busy", 1);
			Diagnostics.System_out_println("check socket\r");
			if (isConnected()) 
			{
				close();
			}
		
			Diagnostics.System_out_println("open socket\r");
			socket = new FtpSocket("socket://" + serverAddress + ":" + port);
			Diagnostics.System_out_println("socket opened: " + isConnected() + "\r");
		
			try 
			{
				// A null command sends nothing and only reads the server's greeting reply.
				sendCommand(null); 		// Login banner
				// Logging is off from here, so the USER and PASS lines are never printed, whatever
				// setDebug set.
				debug = false;
				sendCommand("USER " + username);  	// Send username here
				sendCommand("PASS " + password); 	// Send password here
			} 
			catch (FtpException e) 
			{
				close();
				throw e;
			} 
			catch (IOException e) 
			{
				close();
				throw e;
			}
		}
		else
		{
			Diagnostics.System_out_println(GV.data_disabled_message);
		}
	}
	
	/**
	 * Does nothing when not connected. The socket is closed and dropped and the busy LED turned
	 * off even if QUIT fails.
	 */
	public static void close() throws IOException 
	{
		if (isConnected())
		{
			try 
			{
				sendCommand("QUIT");
			}
			finally 
			{
				socket.close();
				socket = null;
				Diagnostics.System_out_println("socket closed\r");
				//turn off busy led
				GPIO.set_status_leds("busy", 0);
			}
		}
	}

	/**
	 * Only checks the socket reference; a peer that has gone away is noticed only when a read hits
	 * end of stream.
	 */
	public static boolean isConnected() 
	{
		if (socket != null) 
		{
			return true;
		}
		return false;
	}

	//sends a file in the A: path/directory to the FTP server
		public static String putFile(String fromPath, String toFile, int mode) 
			{
			try {
				String out = "";
				FileConnection file = (FileConnection) Connector.open(localUrl(fromPath),
						Connector.READ_WRITE);
				InputStream is = null;
				FtpSocket s = null;
				if (!isConnected()) {
					throw new IOException("Not connected");
				}
				if (!file.exists()) {
					throw new FtpException(fromPath + " does not exist");
				} else if (file.exists() && file.isDirectory()) {
					throw new FtpException(fromPath + " is a directory");
				}
				try {
					int len = (int) file.fileSize();
					is = file.openInputStream();
					// TYPE and PASV must come before STOR, because the data connection has to
					// exist when the server starts the transfer.
					setTransferType(mode);
					s = openPassiveSocket();
					OutputStream os = s.getOutputStream();
					try {
						// An error reply to DELE is raised as FtpException and ignored here.
						sendCommand("DELE " + toFile);
					} catch (FtpException e) {
						// no earlier file to delete
					}
					sendCommand("STOR " + toFile);
					// copy the file to the data socket in 512-byte chunks
					byte buffer[] = new byte[512];
					int avail;
					// len is the local size, and the loop ends once that many bytes are sent. For
					// 1300 bytes the chunks are 512, 512 and 276. A short read lowers len by the
					// bytes actually read.
					while (len > 0) {
						avail = len > 512 ? 512 : len;
						avail = is.read(buffer, 0, avail);
						os.write(buffer, 0, avail);
						len -= avail;
					}
					// Closing the data socket marks end of file; the 226 reply can only be read
					// after that.
					s.close();
					out = sendCommand(null);
					if (out.indexOf("226") < 0) {
						throw new FtpException("putFile failed: " + out);
					}
				}
				catch (Throwable e) {
					// transfer errors are not passed on, the last reply is returned
				}
				finally {
					// A second close does nothing, because FtpSocket.close nulls its fields and
					// skips null ones.
					if (s != null) {
						s.close();
					}
					if (is != null) {
						is.close();
					}
					if (file != null && file.isOpen()){
						file.close();
					}
				}
				return out;
			} catch (Throwable t) {
				// Lets the checked IOException escape without a throws clause.
				throw rethrow(t);
			}
			}
	
	//gets the file from the FTP server and puts it in the A: directory/path
	public static String getFile(String toPath, String from, int mode) 
	{
		try {
		String out = "";
		FileConnection file = (FileConnection) Connector.open(localUrl(toPath), Connector.READ_WRITE);
		OutputStream os = null;
		FtpSocket s = null;
		if (!isConnected()) 
		{
			throw new IOException("Not connected");
		}
		if (!file.exists()) 
		{
			file.create();
		} 
		else if (file.isDirectory()) 
		{
			throw new FtpException(toPath + " is a directory!");
		} 
		else 
		{
			file.delete();
			file.create();
		}
		try 
		{
			// getFileSize switches to binary, so the requested type is set after it.
			int size = getFileSize(from);
			setTransferType(mode);
			s = openPassiveSocket();
			InputStream is = s.getInputStream();
			
			sendCommand("RETR " + from);
			StringBuffer buffer = new StringBuffer();
			Diagnostics.System_out_println("retreiving \r");
			int data;
			// Each byte becomes one char from 0 to 255, and the ISO-8859-1 encoding below turns
			// them back into the same bytes.
			while ((data = is.read()) != -1) 
			{
				buffer.append((char) data);
			}
			String content = buffer.toString();
			Diagnostics.System_out_println("remote file: "+size+" download size: "+content.length());
			// in binary mode a download of twice the remote size is cut in half
			if (mode == MODE_BIN && (size << 1) == content.length()){
				content = content.substring(0, content.length() / 2);
			}
			Diagnostics.System_out_println("ready "+content.length()+" \r");
			s.close();
			out = sendCommand(null);
			if (out.indexOf("226") < 0) 
			{
				throw new FtpException("getFile failed: " + out);
			}
			
			os = file.openOutputStream();
			if (content.length() > 0)
			{
				Diagnostics.System_out_println("write to file \r");
				os.write(content.getBytes("ISO-8859-1"));
				os.flush();
			}
		} 
		catch (Throwable e)
		{
			// transfer errors are not passed on, the last reply is returned
		}
		finally 
		{
			if (s != null) 
			{
				s.close();
			}
			if (os != null) 
			{
				os.close();
			}
			if (file != null && file.isOpen())
			{
				file.close();
			}
		}
		return out;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	//same as getFile method but returns a string instead of writting to a file
		public static String getFileContent(String from, int mode) throws IOException 
		{
			FtpSocket s = null;
			String out = null;
			
			if (!isConnected()) 
			{
				throw new IOException("Not connected");
			}
			
			try 
			{
				int size = getFileSize(from);
				setTransferType(mode);
				s = openPassiveSocket();
				InputStream is = s.getInputStream();
				
				sendCommand("RETR " + from);
				StringBuffer buffer = new StringBuffer();
				int data;
				Diagnostics.System_out_println("retreiving \r");
				while ((data = is.read()) != -1) 
				{
					buffer.append((char) data);
				}
				out = buffer.toString();
				// in binary mode a download of twice the remote size is cut in half
				if (mode==MODE_BIN && (size << 1) == out.length()){
					out = out.substring(0, out.length() / 2);
				}
				Diagnostics.System_out_println("ready "+out.length()+" \r");
				s.close();
				String reply = sendCommand(null);
				if (reply.indexOf("226") < 0) 
				{
					throw new FtpException("getFile failed: " + reply);
				}				
			} 
			catch (Throwable e)
			{
				throw rethrow(e);
			}
			finally 
			{
				
				if (s != null) 
				{
					s.close();
				}				
			}
			return out;
		}
	
	
	//returns the size of a file on the FTP server
	public static int getFileSize(String f) throws IOException 
	{
		if (!isConnected()) 
		{
			throw new IOException("Not connected");
		}
		setTransferType(MODE_BIN);
		String resp = sendCommand("SIZE " + f);
		if (resp != null && resp.startsWith("213")) {
			int retVal = parseSizeResponse(resp.substring(4));
			if (retVal == -1) {
				throw new FtpException("Bad response on SIZE command!");
			}
			return retVal;
		} 
		else 
		{
			throw new FtpException("Bad response on SIZE command! " + resp);
		}
	}
	
	//builds the file URL of a path below FSROOT, refusing ".." path segments
	private static String localUrl(String path) throws IOException {
		if (path != null) {
			String p = path.replace('\\', '/');
			int start = 0;
			while (start <= p.length()) {
				int end = p.indexOf('/', start);
				if (end < 0) {
					end = p.length();
				}
				String seg = p.substring(start, end).toLowerCase();
				if (seg.equals("..") || seg.equals(".%2e") || seg.equals("%2e.") || seg.equals("%2e%2e")) {
					throw new FtpException(path + " is outside " + FSROOT);
				}
				start = end + 1;
			}
		}
		return FSROOT + path;
	}

	//keeps only the digit characters of the response and parses them
	private static int parseSizeResponse(String str) {
		if (str == null) {
			return -1;
		}
		char[] chars = str.toCharArray();
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			if ((chars[i] > 47) && (chars[i] < 58))
				sbuf.append(chars[i]);
		}
		if (!sbuf.toString().equals("")) {
			return Integer.parseInt(sbuf.toString());
		}
		return -1;
	}

	public void renameFile(String from, String to) throws IOException 
	{
		if (!isConnected()) 
		{
			throw new IOException("Not connected");
		} 
		else 
		{
			sendCommand("RNFR " + from);
			sendCommand("RNTO " + to);
		}
	}

	public void setDebug(boolean enable) {

		debug = enable;
	}

	/**
	 * Any mode other than MODE_BIN or MODE_ASCII throws before anything is sent.
	 */
	private static void setTransferType(int mode) throws IOException 
	{
		String args;
		switch (mode) 
		{
			case MODE_BIN:
				args = "I";
				break;
		
			case MODE_ASCII:
				args = "A";
				break;
			default:
				throw new FtpException("Illegal mode " + mode);
		}
		sendCommand("TYPE " + args);
	}

	private static FtpSocket openPassiveSocket() throws IOException 
	{
		String resp = sendCommand("PASV");
		StringBuffer parsed = new StringBuffer();
		boolean inside = false;
		int fieldIndex = 0;
		int port1 = 0;
		StringBuffer num = new StringBuffer();
		String address = null;
		FtpSocket s = null;
		parse:
		for (int i = 0; i < resp.length(); i++) 
		{
			switch (resp.charAt(i)) 
			{
				case '(':
					inside = true;
					break;
		
				case ')':
				case ',':
					if (inside) {
						int val = Integer.parseInt(num.toString());
						switch (fieldIndex) {
							case 0:
								parsed.append(val);
								break;
							case 1:
							case 2:
							case 3:
								parsed.append('.').append(val);
								break;
							case 4:
								port1 = val;
								break;
							case 5:
								parsed.append(':').append((port1<<8) + val);
								address = parsed.toString();
								// address complete, stop parsing
								break parse;
						}
						fieldIndex++;
						num = new StringBuffer();
					}
					break;
					default:
						if (inside) {
							num.append(resp.charAt(i));
						}
						break;
			}
		}
		if (address != null) {
			s = new FtpSocket("socket://"+address);
		}
		return s;
	}

	/**
	 * Appends CR LF to the command. Returns the last line of the reply, and raises it as
	 * FtpException when it starts with 4 or 5.
	 */
	private static String sendCommand(String command) throws IOException 
	{
		if (command != null) 
		{
			if (debug) 
			{
				Diagnostics.System_out_println("[FTP-SEND] " + command + "\r");
			}
			if (socket.getOutputStream() != null) 
			{
				socket.getOutputStream().write(
				(command + (char) 0x0D + (char) 0x0A).getBytes());
			} 
			else 
			{
				throw new IOException("No connection!");
			}
		}
		Vector response = readResponse();
		String last = (String) response.lastElement();
		// error replies (4xx, 5xx) are raised
		if (last != null && (last.charAt(0) == '4' || last.charAt(0) == '5')) {
			throw new FtpException(last);
		}
		return last;
	}

	/**
	 * A single-line reply returns after one line. A line like "230-..." starts a multi-line reply,
	 * which is read until a line starting "230 ".
	 */
	private static Vector readResponse() throws IOException 
	{
		String line, code = null;
		Vector lines = new Vector();
		boolean stop = false;
		boolean multiline = false;
		do 
		{
			line = readLine();
			lines.addElement(line);
			if (!stop && !multiline && line.length() >= 4
					&& line.charAt(3) == '-') 
			{
				// We have a multiple line text response
				multiline = true;
				code = line.substring(0, 3) + " ";
			} 
			else if (multiline && line.startsWith(code)) 
			{
				// Multiline response is read if we have the enclosing lines
				stop = true;
			}
		} while (!stop && multiline);
		return lines;
	}

	/**
	 * A line ends only at LF right after CR; a bare LF stays in the text. The CR is removed, and
	 * end of stream throws.
	 */
	private static String readLine() throws IOException 
	{
		StringBuffer result = new StringBuffer();
		int data;
		InputStream is = socket.getInputStream();
		while ((data = is.read()) != 10 || result.length() == 0 || result.charAt(result.length() - 1) != 13) 
		{
			if (data == -1) 
			{
				throw new IOException("Connection closed");
			}
	 		result.append((char) data);
		}
		result.setLength(result.length() - 1);
		if (debug) 
		{
			Diagnostics.System_out_println("[FTP-RECV] " + result + "\r");
		}
		return result.toString();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
