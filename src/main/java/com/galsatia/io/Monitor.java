/*
 * Wraps wait and notifyAll on one object so a thread can block until another thread signals a
 * change.
 */
package com.galsatia.io;

final class Monitor {
    Monitor(ATCommand owner) {
    }

    public final synchronized void await() throws InterruptedException {
        this.wait();
    }

    public final synchronized void signal() {
        this.notifyAll();
    }
}
