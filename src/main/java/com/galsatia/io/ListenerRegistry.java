/*
 * Holds the set of ATCommandListeners and fans each event out as one EventNotifier thread per
 * listener.
 */
package com.galsatia.io;

import java.util.Enumeration;
import java.util.Hashtable;

final class ListenerRegistry {
    private Hashtable table;
    private final ATCommand owner;

    ListenerRegistry(ATCommand owner) { this.owner = owner; this.table = new Hashtable(10); }

    /**
     * Keying by the listener itself collapses duplicate adds into one entry; Hashtable rejects a
     * null listener.
     */
    public final synchronized void add(ATCommandListener listener) { this.table.put(listener, listener); }

    public final synchronized void remove(ATCommandListener listener) { this.table.remove(listener); }

    public final synchronized void clear() { this.table.clear(); }

    public final synchronized void fire(int event, boolean value, String data) {
        Enumeration l = this.table.elements();

        while(l.hasMoreElements()) {
            // Tickets follow the enumeration order, which Hashtable does not define, so the
            // listeners for one event run in no fixed order, though all of them run before any
            // later event.
            new EventNotifier(this.owner, (ATCommandListener)l.nextElement(), event, value, data).start();
        }

    }
}
