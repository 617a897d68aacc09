package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import main.Diagnostics;

public class URLEncoder {
	/**
	 * The space is listed here so that it reaches the '+' conversion rather than being
	 * percent-encoded.
	 */
	private static String SAFE_CHARS="" + 
	"0123456789" + 
	"abcdefghijklmnopqrstuvwxyz" + 
	"ABCDEFGHIJKLMNOPQRSTUVWXYZ" + 
	" " + 
	"-_.*"; 


	public static String encode(String s, String enc)
			throws java.io.UnsupportedEncodingException {
		// String to hold the result
		StringBuffer buff = new StringBuffer(s.length());

		// Output stream for writing characters
		ByteArrayOutputStream bsBytes = null;
		OutputStreamWriter osWriter = null;
		boolean bNeedToConvert = false;
		boolean bNeedNewWriter = false;

		bsBytes = new ByteArrayOutputStream(10);
		osWriter = new OutputStreamWriter(bsBytes, enc);

		// Iterate over the string
		for (int i = 0; i < (s.length()); i++) {
			char c = s.charAt(i);

			if (dontNeedEncoding(c)) {
				// No need to convert character
				if (c == ' ') {
					// If the character is a space, convert to a '+'
					c = '+';
					bNeedToConvert = true;
				}
				// Append it to the resulting String
				buff.append(c);
				bNeedNewWriter = true;
			} else {
				try {
					if (bNeedNewWriter) {
						osWriter = new OutputStreamWriter(bsBytes, enc);
						bNeedNewWriter = false;
					}
					osWriter.write(c);
					// A high surrogate followed by a low surrogate is written as one pair, so the
					// charset encodes one code point. A lone surrogate is written alone.
					if (c >= 0xd800 && c <= 0xdbff) {
						if ((i + 1) < s.length()) {
							char d = s.charAt(i + 1);
							if (d >= 0xdc00 && d <= 0xdfff) {
								osWriter.write(d);
								i++;
							}
						}
					}
					osWriter.flush();
				} catch (IOException e) {
					// A character that fails to encode is dropped from the output.
					bsBytes.reset();
					continue;
				}

				// Now get the encoded bytes
				byte[] bba = bsBytes.toByteArray();
				for (int j = 0; j < bba.length; j++) {

					// Append to the resulting string
					buff.append('%');

					// Append as 2 digit hex value
					buff.append(HexDigit.toDigit(
							(bba[j] >> 4) & 0xF, 16));
					buff.append(HexDigit.toDigit(
							(bba[j]) & 0xF, 16));
					
				}
				
				
				bsBytes.reset();
				bNeedToConvert = true;
			}
		}

		// Return encoded string
		if (bNeedToConvert) {
			return buff.toString();
		} else {
			return s;
		}
	}

	
	/**
	 * Tells whether the character can be used without encoding
	 */
	public static boolean dontNeedEncoding(int c) {
		int i;
		boolean ret = false;
		int length = SAFE_CHARS.length();

		for (i = 0; i < length; i++) {
			if (SAFE_CHARS.charAt(i) == c) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static void main(String[] args) {

		// A missing argument throws ArrayIndexOutOfBoundsException.
		String str = args[0];

		try {
			Diagnostics.System_out_println(encode(str,"UTF-8"));
		} catch (UnsupportedEncodingException e) {

		}

	}
}
