/*
 * Stand-in: the J2ME regular expression library (me.regexp), handing on to java.util.regex.
 */
package me.regexp;

import java.util.regex.Pattern;

public class RE {
	private final Pattern pattern;

	public RE(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	// true when the pattern occurs anywhere in s
	public boolean match(String s) {
		return pattern.matcher(s).find();
	}
}
