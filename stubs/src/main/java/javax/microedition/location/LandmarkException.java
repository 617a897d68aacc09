// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

public class LandmarkException extends Exception {
	public LandmarkException()
	{
	}

	public LandmarkException(String s)
	{
	}
}
