/*
 * Stand-in: the modem maker's device API (com.galsatia.io): text into the GSM 03.38 default alphabet,
 * the AT interface's "GSM" character set: one char per septet, ESC (0x1B) leading the extension table.
 */
package com.galsatia.io;

public class ATStringConverter {
	// the default alphabet, index = septet (0x1B, the escape, stands for no character)
	public static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\uffffÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
	// the extension table: EXTENSION.charAt(i) is ESC followed by EXTENSION_CODES.charAt(i)
	public static final String EXTENSION = "\f^{}\\[~]|€";
	public static final String EXTENSION_CODES = "\n\u0014()/<=>@e";

	public static String Java2GSM(String text) {
		StringBuffer gsm = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\uffff' && GSM.indexOf(c) >= 0) {
				gsm.append((char) GSM.indexOf(c));
			} else if (EXTENSION.indexOf(c) >= 0) {
				gsm.append('\u001b').append(EXTENSION_CODES.charAt(EXTENSION.indexOf(c)));
			} else {
				throw new IllegalArgumentException("not in the GSM alphabet: " + c);
			}
		}
		return gsm.toString();
	}
}
