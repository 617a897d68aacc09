/*
 * Reads the raw data stream while the owning ATCommand is in transparent data mode (state 3),
 * blocking on the shared monitor until the reader thread signals new data. read, skip and
 * available throw an IOException when called outside that mode.
 */
package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;
import java.io.InputStream;

final class CommandInputStream extends InputStream {
    private final ATCommand owner;
    private byte[] single = new byte[1];

    CommandInputStream(ATCommand owner) {
        this.owner = owner;
    }

    public final int read() {
        int bytesRead;
        if ((bytesRead = this.read(this.single, 0, 1)) < 0) {
            return bytesRead;
        } else {
            // Maps the signed byte to 0..255; for example, byte -1 gives 127 + 128 = 255 and byte
            // 65 gives 65.
            return this.single[0] >= 0 ? this.single[0] & 127 : (this.single[0] & 127) + 128;
        }
    }

    public final int read(byte[] b) {
        return this.read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) {
        try {
            synchronized(this.owner.monitor) {
                if (this.owner.state != 3) {
                    throw new IOException("ATCommand class instance is not in transparent data mode");
                } else {
                    int bytesRead;
                    do {
                        // A result of zero or less means no data yet, so the thread waits for the
                        // next monitor signal instead of polling.
                        if ((bytesRead = ATCommandHelper.nativeReadBytes(this.owner.handle, b, off, len)) <= 0) {
                            try {
                                this.owner.monitor.await();
                            } catch (InterruptedException e) {
                            }
                        }

                        // After a wake-up with no data, leaving state 3 ends the stream with -1;
                        // otherwise the loop reads again.
                        if (bytesRead <= 0 && this.owner.state != 3) {
                            return -1;
                        }
                    } while(bytesRead <= 0);

                    return bytesRead;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final long skip(long n) {
        synchronized(this.owner.monitor) {
            long i;
            // Skips one byte at a time while holding the monitor and returns the count consumed; n
            // <= 0 returns 0, and end of stream stops the loop early.
            for(i = n; i > 0L && this.read() >= 0; --i) {
            }

            return n - i;
        }
    }

    public final int available() {
        try {
            synchronized(this.owner.monitor) {
                if (this.owner.state != 3) {
                    throw new IOException("ATCommand class instance is not in transparent data mode");
                } else {
                    return ATCommandHelper.nativeAvailableBytes(this.owner.handle);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
