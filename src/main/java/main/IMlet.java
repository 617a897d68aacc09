/*
 * Entry point of the MIDP application: it records the running instance for static access, runs
 * Startup on start, and runs Shutdown before signalling destruction.
 */
package main;

import hardware.WatchDog;

import javax.microedition.midlet.MIDlet;

public class IMlet extends MIDlet
{
	private static MIDlet instance = null;

	public IMlet()
	{
		instance = this;
	}

	public static MIDlet getInstance()
	{
		return instance;
	}

	public void startApp()
	{
		try
		{
			Startup.startup();
		}
		catch (Exception e)
		{
			System.out.println("Exception found in StartApp: " + e.toString() + "\r");
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean cond)
	{
		WatchDog.kickWatchdog();
		System.out.println("Stop APP\r");
		Shutdown.prepare_stop();
		notifyDestroyed();
	}
}
