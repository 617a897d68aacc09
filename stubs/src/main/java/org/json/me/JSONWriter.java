/*
 * Stand-in: the J2ME JSON library (org.json.me), handing on to Maven Central's org.json
 * (its fields mode and writer are the ones JSONStringer reads).
 */
package org.json.me;

import java.io.Writer;

public class JSONWriter extends org.json.JSONWriter {
	public JSONWriter(Writer w) {
		super(w);
	}
}
