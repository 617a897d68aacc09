/*
 * Sends raw bytes straight to the native handle while the owner is in transparent data mode;
 * nothing is buffered, so flush has nothing to do.
 */
package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;
import java.io.OutputStream;

final class CommandOutputStream extends OutputStream {
    private final ATCommand owner;
    private byte[] single = new byte[1];

    CommandOutputStream(ATCommand owner) {
        this.owner = owner;
    }

    public final void write(int b) {
        this.single[0] = (byte)b;
        this.write(this.single, 0, 1);
    }

    public final void write(byte[] b) {
        if (b == null) {
            throw new NullPointerException();
        } else {
            this.write(b, 0, b.length);
        }
    }

    public final void write(byte[] b, int off, int len) {
        try {
            if (b == null) {
                throw new NullPointerException();
            } else if (off >= 0 && off <= b.length && len >= 0 && off + len <= b.length && off + len >= 0) {
                // The data mode is checked after the bounds, so bad arguments raise
                // IndexOutOfBoundsException even outside state 3.
                if (this.owner.state != 3) {
                    throw new IOException("ATCommand class instance is not in transparent data mode");
                } else {
                    // A zero-length write passes every check but sends nothing.
                    if (len > 0) {
                        ATCommandHelper.nativeSendBytes(this.owner.handle, b, off, len);
                    }

                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void flush() {
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
