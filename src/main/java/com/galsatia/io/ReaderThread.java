/*
 * Background loop that handles all input from the native AT handle. It blocks in nativeWaitCom,
 * then, while holding the owner's monitor, updates state, lines and the response buffer according
 * to the notification code, and wakes waiting callers. Listener callbacks are handed to
 * EventNotifier threads rather than run here. The loop ends only when notification 4 arrives after
 * release has set state 5.
 */
package com.galsatia.io;

import com.galsatia.internal.ATCommandHelper;

import java.io.IOException;

final class ReaderThread extends Thread {
    private final ATCommand owner;

    ReaderThread(ATCommand owner) {
        this.owner = owner;
    }

    public final void run() {
        // Priority 10 is Thread.MAX_PRIORITY.
        this.setPriority(10);
        synchronized(this) {
            // Wakes the constructor, which waits on this thread's lock before it returns.
            this.notifyAll();
        }

        // An IOException from a native call is printed, and the loop starts again.
        while(true) {
            try {
                while(true) {
                    // The native call blocks until the next notification, and the monitor is taken
                    // only afterwards, so callers are not blocked while it waits.
                    int notification = ATCommandHelper.nativeWaitCom(this.owner.handle);
                    synchronized(this.owner.monitor) {
                        int newLines;
                        int oldLines;
                        switch(notification) {
                            case 1:
                                this.owner.response = null;
                                // In state 2 the pending unsolicited text is read and reported
                                // before the response is handled. In state 3 the data belongs to
                                // the input stream, so only its reader is woken. In state 5 the
                                // notification is ignored.
                                switch(this.owner.state) {
                                    case 0:
                                    case 1:
                                    case 4:
                                        break;
                                    case 2:
                                        this.owner.responseBuffer.readUrc();
                                        this.owner.listeners.fire(4, false, this.owner.responseBuffer.take());
                                        this.owner.state = 0;
                                        break;
                                    case 3:
                                        this.owner.monitor.signal();
                                        continue;
                                    default:
                                        continue;
                                }
                                this.handleResponse();
                                break;

                            case 2:
                                newLines = ATCommandHelper.nativeReadV24(this.owner.handle);
                                oldLines = this.owner.lines;
                                this.owner.lines = this.owner.lines & ~0xff | newLines & 0xff;
                                if ((oldLines & 0x10) != (newLines & 0x10)) {
                                    this.owner.listeners.fire(1, (newLines & 0x10) != 0, null);
                                }

                                if ((oldLines & 0x40) != (newLines & 0x40)) {
                                    this.owner.listeners.fire(2, (newLines & 0x40) != 0, null);
                                }

                                if ((oldLines & 0x80) != (newLines & 0x80)) {
                                    this.owner.listeners.fire(0, (newLines & 0x80) != 0, null);
                                }
                                break;

                            case 3:
                                newLines = ATCommandHelper.nativeReadOpt(this.owner.handle);
                                oldLines = this.owner.lines;
                                // Only the high byte comes from nativeReadOpt.
                                this.owner.lines = this.owner.lines & ~0xff00 | newLines & 0xff00;
                                if ((oldLines & 16384) != (newLines & 16384)) {
                                    // A rising CONN bit is dropped again, so the CONN flag in
                                    // lines is set only by handleResponse after a CONNECT reply.
                                    if ((newLines & 16384) != 0) {
                                        this.owner.lines &= -16385;
                                        break;
                                    }

                                    // A drop during breakConnection (state 4) leaves state alone.
                                    // Otherwise data mode ends at once, leftover text is discarded
                                    // and blocked callers are woken.
                                    if (this.owner.state != 4) {
                                        this.owner.state = 0;
                                        this.owner.responseBuffer.take();
                                        this.owner.monitor.signal();
                                    }

                                    this.owner.listeners.fire(3, false, null);
                                }
                                break;
                            case 4:
                                // This ends the thread only after release has set state 5, and it
                                // signals release so that release can join it.
                                switch(this.owner.state) {
                                    case 5:
                                        this.owner.monitor.signal();
                                        return;
                                    default:
                                        continue;
                                }
                            case 5:
                                this.handleResponse();
                                // Setting state 2 after handleResponse overrides any state that
                                // matching set, and makes the next notification 1 read unsolicited
                                // text first.
                                this.owner.state = 2;
                                break;
                            case 6:
                                this.owner.listeners.fire(4, false, this.owner.responseBuffer.take());
                                this.owner.state = 0;
                                break;
                            case 7:
                                this.owner.state = 2;
                                this.owner.responseBuffer.readUrc();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Tries to complete the running command from buffered text. On a match it wakes blocked
     * callers and passes the text to the one-shot response listener. For a CONNECT reply it also
     * enters state 3, sets CONN and notifies the listeners.
     */
    private void handleResponse() {
        this.owner.response = this.owner.responseBuffer.match();
        if (this.owner.response != null) {
            this.owner.monitor.signal();
            if (this.owner.responseListener != null) {
                (new EventNotifier(this.owner, this.owner.responseListener, this.owner.response)).start();
                this.owner.responseListener = null;
            }

            if (this.owner.responseBuffer.isConnect()) {
                this.owner.state = 3;
                this.owner.lines |= 16384;
                ATCommandHelper.nativeNotifyCom(this.owner.handle);
                this.owner.listeners.fire(3, true, null);
            }

        } else if (this.owner.responseBuffer.length() > 1024) {
            if (this.owner.responseListener != null) {
                (new EventNotifier(this.owner, this.owner.responseListener, this.owner.responseBuffer.take())).start();
            } else {
                this.owner.sendEscape();
            }

        }
    }
}
