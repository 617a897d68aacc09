// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

public abstract class LocationProvider  {
    public static final int 	AVAILABLE = 1;
    public static final int 	OUT_OF_SERVICE = 3;
    public static final int 	TEMPORARILY_UNAVAILABLE = 2;
    
	protected LocationProvider()
	{
	}

	public abstract int getState();

	public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;

	public abstract void reset();

	public abstract void setLocationListener(LocationListener locationlistener, int i, int j, int k);
			

	public static Location getLastKnownLocation()
	{
		return null;
	}

	/**
	 * Criteria is ignored: always a provider, where JSR-179 may give null.
	 */
	public static LocationProvider getInstance(Criteria criteria)
	{
		return new GpsProvider();
	}

	public static void addProximityListener(ProximityListener proximitylistener, Coordinates coordinates, float f)
	{
	}

	public static void removeProximityListener(ProximityListener proximitylistener)
	{
	}
}
