// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

/**
 * Keeps no constructor arguments; getters return zero or false.
 */
public class Orientation {
	
	public Orientation(float f, boolean flag, float f1, float f2)
	{
	}

	public boolean isOrientationMagnetic()
	{
		return false;
	}

	public float getCompassAzimuth()
	{
		return 0F;
	}

	public float getPitch()
	{
		return 0F;
	}

	public float getRoll()
	{
		return 0F;
	}

	public static Orientation getOrientation()
	{
		return null;
	}
}
