/*
 * Wraps one native AT command interpreter instance and drives it through a small state machine
 * kept in state. Caller threads hold the monitor while they change state, call the native side,
 * and then wait on the monitor. A reader thread reads native notifications, updates state, lines
 * and response, and signals the waiters. Listener callbacks go out on EventNotifier threads. After
 * a CONNECT reply, the same handle carries raw data through the data streams until breakConnection
 * or loss of the connection ends transparent mode.
 */
package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ATCommand {
    /**
     * -2 means there is no open native handle. release sets it back to -2 and closes the handle
     * only when it is >= 0.
     */
    int handle = -2;
    /**
     * The reader thread writes this before it signals the monitor, and send(String) and
     * breakConnection read it after they wake.
     */
    String response = null;
    /**
     * One-shot: the reader hands the matched response to this listener and then clears it, and
     * send resets it if the native send fails.
     */
    ATCommandResponseListener responseListener = null;
    // 0/2: no command running, 1: command running, 3: transparent data mode, 4: leaving data mode, 5: released
    int state = 0;
    // line bits: 0x10 DSR, 0x40 DCD, 0x80 RING, 0x4000 CONN
    int lines = 0;
    /**
     * Each helper holds this instance and works directly on its package-private fields; the
     * constructor starts the reader thread.
     */
    private final ReaderThread reader = new ReaderThread(this);
    final ListenerRegistry listeners = new ListenerRegistry(this);
    final ResponseBuffer responseBuffer = new ResponseBuffer(this);
    private final CommandOutputStream dataOutput = new CommandOutputStream(this);
    private final CommandInputStream dataInput = new CommandInputStream(this);
    /**
     * Each OrderedThread takes a ticket from nextTicket when it is created, and currentTicket is
     * the ticket allowed to deliver next; orderLock guards both.
     */
    int nextTicket = 0;
    int currentTicket = 0;
    final Object orderLock = new Object();
    // sent to abort a running command
    private static final byte[] ESCAPE = {13, 13, 27};
    /**
     * Lock and wait/notify point shared by caller threads, the reader thread and the streams;
     * state changes are made only while holding it.
     */
    Monitor monitor;

    /**
     @throws java.lang.IllegalStateException
     @throws com.galsatia.io.ATCommandFailedException
     **/
    public ATCommand(boolean echoOff) {
        this.monitor = new Monitor(this);

        try {
            // -5 means no interpreter instance is free, and any other negative value means the
            // open failed.
            this.handle = ATCommandHelper.nativeOpenATCommand(echoOff);

            if (this.handle == -5) {
                throw new IllegalStateException("No free AT interpreter instance");
            }

            if (this.handle < 0) {
                throw new ATCommandFailedException();
            }

            // This thread holds the reader's lock from start() until wait(), so the notifyAll in
            // run() cannot fire before it waits, and the constructor returns only once the reader
            // is running.
            synchronized (this.reader) {
                this.reader.start();

                try {
                    this.reader.wait();
                } catch (InterruptedException e) {
                }
            }
        } catch (Throwable t) {
            // Rethrows the original exception unchanged, including the checked
            // ATCommandFailedException.
            throw sneakyThrow(t);
        }

    }

    public ATCommand(boolean echoOff, boolean rts_cts, boolean dcd, boolean dsr, boolean dtr, boolean ring) {
        this(echoOff);
    }

    /**
     * Shuts down in a fixed order: cancel any running command, mark the instance released, wake
     * the monitor waiters, and nudge the native side so the reader's wait returns. It then waits
     * for the reader's signal and exit before it closes the handle.
     */
    public synchronized void release() {
        synchronized (this.monitor) {
            this.listeners.clear();
            if (this.handle >= 0) {
                try {
                    // Errors are swallowed because cancelCommand throws whenever no command is
                    // running.
                    this.cancelCommand();
                } catch (Exception e) {
                }

                this.state = 5;
                this.monitor.signal();
                ATCommandHelper.nativeNotifyCom(this.handle);

                try {
                    this.monitor.await();
                    this.reader.join();
                } catch (InterruptedException e) {
                }

                ATCommandHelper.nativeCloseATCommand(this.handle);
            }

            // This is also reached when the handle never opened, so a second release only resets
            // the handle.
            this.handle = -2;
        }
    }

    /**
     * Blocking form: starts the command through the listener form with no listener, sleeps on the
     * monitor until the reader signals, and then returns whatever the reader last stored in
     * response.
     */
    public synchronized String send(String command) {
        synchronized (this.monitor) {
            this.send(command, null);

            try {
                this.monitor.await();
            } catch (InterruptedException e) {
            }

            return this.response;
        }
    }

    /**
     * Accepts 1 to 1024 characters, and only in state 0 or 2. For example, a 1025-character
     * command, or any call while state is 1, is rejected before anything is sent.
     */
    public synchronized void send(String command, ATCommandResponseListener listener) {
        try {
            synchronized (this.monitor) {
                if (command == null) {
                    throw new IllegalArgumentException("Null object passed");
                } else if (command.length() == 0) {
                    throw new IllegalArgumentException("Empty command passed");
                } else if (command.length() > 1024) {
                    throw new IllegalArgumentException("AT command too long");
                } else {
                    switch (this.state) {
                        case 1:
                            throw new IllegalStateException("There is already an AT command running");
                        case 3:
                        case 4:
                            throw new IllegalStateException("ATCommand instance is in transparent data mode");
                        case 5:
                            throw new IllegalStateException("ATCommand instance has been released");
                        default:
                            byte[] buf;
                            try {
                                // US-ASCII gives one byte per character; the platform default
                                // charset is only the fallback.
                                buf = command.getBytes("US-ASCII");
                            } catch (UnsupportedEncodingException e) {
                                buf = command.getBytes();
                            }

                            try {
                                // The listener and state are set before sending, so the reader
                                // sees a running command even if the reply arrives at once; both
                                // are reset if the native send fails.
                                this.responseListener = listener;
                                this.state = 1;
                                ATCommandHelper.nativeSendBytes(this.handle, buf, 0, buf.length);
                            } catch (IOException e) {
                                this.responseListener = null;
                                this.state = 0;
                                throw new ATCommandFailedException();
                            }
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Legal only in state 1: sends the escape bytes and waits for the reader to signal the end of
     * the command. On failure it forces state 0 and wakes any thread blocked in send.
     */
    public synchronized void cancelCommand() throws ATCommandFailedException {
        synchronized (this.monitor) {
            switch (this.state) {
                case 0:
                case 2:
                    throw new IllegalStateException("There is currently no AT command running");
                case 3:
                case 4:
                    throw new IllegalStateException("ATCommand instance is in transparent data mode");
                case 5:
                    throw new IllegalStateException("ATCommand instance has been released");
                default:
                    try {
                        this.sendEscape();
                        this.monitor.await();
                    } catch (Exception e) {
                        this.state = 0;
                        this.monitor.signal();
                        throw new ATCommandFailedException();
                    }
            }
        }
    }

    public synchronized void setDTR(boolean value) {
        synchronized (this.monitor) {
            ATCommandHelper.nativeSetDtrHW(this.handle, value);
        }
    }

    public synchronized boolean getRING() {
        synchronized (this.monitor) {
            // The bits come from lines, which the reader thread keeps current.
            return (this.lines & 128) != 0;
        }
    }

    public synchronized boolean getDCD() {
        synchronized (this.monitor) {
            return (this.lines & 64) != 0;
        }
    }

    public synchronized boolean getDSR() {
        synchronized (this.monitor) {
            return (this.lines & 16) != 0;
        }
    }

    public synchronized boolean getCONN() {
        synchronized (this.monitor) {
            return (this.lines & 16384) != 0;
        }
    }

    public boolean csdSupported() {
        try {
            // Any exception is reported as no support.
            return ATCommandHelper.nativeGetCSDSupport(this.handle);
        } catch (Exception e) {
            return false;
        }
    }

    public void addListener(ATCommandListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(ATCommandListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Legal only in state 3. It moves to state 4, discards buffered text and wakes a blocked
     * data-stream reader, which then sees that state is not 3 and returns -1. It then asks the
     * native side to leave data mode and waits for the reader thread's signal.
     */
    public synchronized String breakConnection() {
        try {
            synchronized (this.monitor) {
                if (this.state != 3) {
                    throw new IOException("ATCommand instance is not in transparent data mode");
                } else {
                    this.state = 4;
                    this.responseBuffer.take();
                    this.monitor.signal();
                    ATCommandHelper.nativeBreakData(this.handle);

                    try {
                        this.monitor.await();
                    } catch (InterruptedException e) {
                    }

                    return this.response;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public OutputStream getDataOutputStream() {
        return this.dataOutput;
    }

    public InputStream getDataInputStream() {
        return this.dataInput;
    }

    /**
     * Used by cancelCommand, and by the reader thread when a response grows past 1024 characters
     * with no listener.
     */
    void sendEscape() {
        try {
            ATCommandHelper.nativeSendBytes(this.handle, ESCAPE, 0, ESCAPE.length);
        } catch (IOException e) {
        }

    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
