/*
 * Serializes listener callbacks for each ATCommand: each instance takes the owner's next ticket in
 * its constructor, and its run blocks on orderLock until currentTicket reaches that ticket.
 */
package com.galsatia.io;

// Runs deliver() in the order the threads were created, using a ticket per thread.
abstract class OrderedThread extends Thread {
    private int ticket;
    private final ATCommand owner;

    public OrderedThread(ATCommand owner) {
        this.owner = owner;
        synchronized(this.owner.orderLock) {
            // Every instance constructed must be started, because every later ticket waits until
            // this one advances currentTicket.
            this.ticket = owner.nextTicket++;
        }
    }

    public abstract void deliver();

    public void run() {
        synchronized(this.owner.orderLock) {
            try {
                while(this.owner.currentTicket != this.ticket) {
                    this.owner.orderLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        try {
            this.deliver();
        } finally {
            synchronized(this.owner.orderLock) {
                ++this.owner.currentTicket;
                this.owner.orderLock.notifyAll();
            }
        }
    }
}
