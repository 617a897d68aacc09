package dratevel;

import java.io.IOException;

/**
 * Error replies and local file errors; as an IOException it is caught by existing IOException
 * handlers.
 */
public class FtpException extends IOException {
	
	public FtpException(String s) {
		super(s);
	}
}
