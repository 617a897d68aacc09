/*
 * Writer that gathers all text in an in-memory StringBuffer; JSONStringer hands one to JSONWriter
 * and later reads the built JSON through toString.
 */
package org.json.me;

import java.io.Writer;

public class StringWriter extends Writer {

    private final StringBuffer buffer;

    public StringWriter() {
        super();
        buffer = new StringBuffer();
    }

    public StringWriter(int initialSize) {
        super();
        buffer = new StringBuffer(initialSize);
    }

    public void write(char[] cbuf, int off, int len) {
        buffer.append(cbuf, off, len);
    }
    
    public void write(String str) {
        buffer.append(str);
    }

    public void write(String str, int off, int len) {
        // off is a start index and len a count, so off 2, len 3 appends characters 2 to 4.
        buffer.append(str.substring(off, off + len));
    }

    public void flush() {
    }

    public void close() {
    }
    
    public String toString() {
        return buffer.toString();
    }

    public int length() {
        return buffer.length();
    }

}
