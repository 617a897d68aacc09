/*
 * A thread per notification that calls one listener method when its ticket comes up, so callbacks
 * run off the reader thread but in creation order. The first constructor carries a command
 * response for an ATCommandResponseListener. The second carries a line change or an unsolicited
 * event for an ATCommandListener.
 */
package com.galsatia.io;

final class EventNotifier extends OrderedThread {
    private ATCommandListener listener = null;
    private ATCommandResponseListener responseListener = null;
    private int event;
    private boolean value;
    private String text;

    public EventNotifier(ATCommand owner, ATCommandResponseListener listener, String response) {
        super(owner);
        this.responseListener = listener;
        this.text = response;
    }

    public EventNotifier(ATCommand owner, ATCommandListener listener, int event, boolean value, String data) {
        super(owner);
        this.listener = listener;
        this.event = event;
        this.value = value;
        this.text = data;
    }

    /**
     * The response listener is called first if set. Event codes map 0 to RING, 1 to DSR, 2 to DCD,
     * 3 to CONN and 4 to unsolicited text. Text that is null or empty is dropped, and any other
     * code does nothing.
     */
    public final void deliver() {
        if (this.responseListener != null) {
            this.responseListener.ATResponse(this.text);
        } else if (this.listener != null) {
            switch(this.event) {
                case 0:
                    this.listener.RINGChanged(this.value);
                    return;
                case 1:
                    this.listener.DSRChanged(this.value);
                    return;
                case 2:
                    this.listener.DCDChanged(this.value);
                    return;
                case 3:
                    this.listener.CONNChanged(this.value);
                    return;
                case 4:
                    if (this.text != null && this.text.length() > 0) {
                        this.listener.ATEvent(this.text);
                    }
            }

        }
    }
}
