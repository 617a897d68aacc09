/*
 * Stand-in: the module's GPS receiver as JSR-179 LocationProvider: the position typed on the console
 * (standin.Pins.gps).
 */
package javax.microedition.location;

class GpsProvider extends LocationProvider {
	public int getState()
	{
		return AVAILABLE;
	}

	// timeout in seconds, -1 for the default; without a fix by then a LocationException
	public Location getLocation(int timeout) throws LocationException, InterruptedException
	{
		// JSR-179 rejects timeout 0 or below -1; this does not.
		double[] p = standin.Pins.position((timeout == -1 ? 10 : timeout) * 1000L);
		if (p == null) {
			throw new LocationException("timeout");
		}
		Location location = new Location();
		location.coordinates = new QualifiedCoordinates(p[0], p[1], Float.NaN, Float.NaN, Float.NaN);
		return location;
	}

	public void reset()
	{
	}

	public void setLocationListener(LocationListener locationlistener, int i, int j, int k)
	{
	}
}
