// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
	public QualifiedCoordinates(double latitude, double longitude, float f, float f1, float f2)
	{
		super(latitude, longitude, f);
	}

	/**
	 * Always 0; the constructor's accuracy arguments are dropped.
	 */
	public float getHorizontalAccuracy()
	{
		return 0F;
	}

	public float getVerticalAccuracy()
	{
		return 0F;
	}

	public void setHorizontalAccuracy(float f)
	{
	}

	public void setVerticalAccuracy(float f)
	{
	}
}
