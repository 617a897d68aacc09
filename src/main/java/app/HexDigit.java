package app;

final class HexDigit {

	// lowercase hex digit for values 0..15, otherwise 0
	public static char toDigit(int digit, int radix){
		// radix is never used, so the digit is always hexadecimal.
		if ( digit>=16 || digit<0 ) return 0;
		if ( digit<10 ) return (char)('0' + digit);
		return (char)('a' - 10 + digit);
	}
}
