/*
 * Gathers text read from the native handle and decides when it forms a complete final response.
 * match pulls pending bytes and tests the whole buffer against the final-result patterns. On
 * success it returns and clears the text and sets the owner to state 0; otherwise the text stays
 * for the next attempt. take empties the buffer unconditionally, and readUrc appends unsolicited
 * text through a separate native read.
 */
package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import me.regexp.RE;

class ResponseBuffer {
    private StringBuffer buffer;
    private byte[] readBuf;
    private int matchIndex;
    private final RE[] patterns;
    private final ATCommand owner;

    ResponseBuffer(ATCommand owner) {
        this.owner = owner;
        this.buffer = new StringBuffer(256);
        this.readBuf = new byte[256];
        this.matchIndex = -1;
        // Order matters: the first matching pattern wins, and index 0 must stay the CONNECT
        // pattern because isConnect tests matchIndex == 0.
        this.patterns = new RE[]{new RE("(\r\n)+CONNECT( \\d+((/\\D+)*))*(\r\n)+"), new RE("(\r\n)+(OK|ERROR|ABORTED)(\r\n)+"), new RE("(\r\n)+(BUSY|NO DIALTONE|NO CARRIER|NO ANSWER)(\r\n)+"), new RE("(\r\n)+\\+CM(E|S) ERROR: .+(\r\n)+"), new RE("(\r\n)+> $")};
    }

    public final String take() {
        String data = this.buffer.toString();
        this.buffer.setLength(0);
        this.matchIndex = -1;
        return data;
    }

    public final int length() {
        return this.buffer.length();
    }

    public final boolean isConnect() {
        return this.matchIndex == 0;
    }

    public final void readUrc() {
        this.read(true);
    }

    public final String match() {
        this.read(false);
        // Reset before matching so that isConnect reflects only this attempt.
        this.matchIndex = -1;
        if (this.buffer.length() > 0) {
            String data = this.buffer.toString();

            for (int i = 0; i < patterns.length; ++i) {
                if (patterns[i].match(data)) {
                    this.matchIndex = i;
                    this.buffer.setLength(0);
                    this.owner.state = 0;
                    return data;
                }
            }
        }

        return null;
    }

    private void read(boolean unsolicited) {
        try {
            int n;
            do {
                if (unsolicited) {
                    n = ATCommandHelper.nativeReadUrc(this.owner.handle, this.readBuf, 0, this.readBuf.length);
                } else {
                    n = ATCommandHelper.nativeReadBytes(this.owner.handle, this.readBuf, 0, this.readBuf.length);
                }

                if (n > 0) {
                    try {
                        this.buffer.append(new String(this.readBuf, 0, n, "US-ASCII"));
                    } catch (UnsupportedEncodingException e) {
                        this.buffer.append(new String(this.readBuf, 0, n));
                    }
                }
            } while (n >= this.readBuf.length);
        } catch (IOException e) {
        }

    }
}
