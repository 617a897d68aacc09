/*
 * Stand-in: the modem maker's device API (com.galsatia.misc): the modem's software watchdog; not kicked
 * within its time, it resets the module (standin.Console.reset).
 */
package com.galsatia.misc;

import standin.Console;

public class Watchdog {
	private static long ms;
	private static long kicked;

	public static synchronized void start(int seconds) {
		boolean running = ms > 0;
		ms = seconds * 1000L;
		kicked = System.currentTimeMillis();
		if (running) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (Watchdog.class) {
						if (System.currentTimeMillis() - kicked > ms) {
							ms = 0;
							break;
						}
					}
				}
				Console.reset();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void kick() {
		kicked = System.currentTimeMillis();
	}
}
