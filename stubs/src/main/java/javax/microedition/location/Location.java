// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

/**
 * Always reports an invalid fix with zero values and null extras; only getQualifiedCoordinates
 * returns a value, the package-visible coordinates field.
 */
public class Location {
	public static final int 	MTA_ASSISTED = 262144;
	public static final int 	MTA_UNASSISTED = 524288;
	public static final int 	MTE_ANGLEOFARRIVAL = 32;
	public static final int 	MTE_CELLID = 8;
	public static final int 	MTE_SATELLITE = 1;
	public static final int 	MTE_SHORTRANGE = 16;
	public static final int 	MTE_TIMEDIFFERENCE = 2;
	public static final int 	MTE_TIMEOFARRIVAL = 4;
	public static final int 	MTY_NETWORKBASED = 131072;
	public static final int 	MTY_TERMINALBASED = 65536;
	QualifiedCoordinates coordinates;
    
	protected Location()
	{
	}

	public boolean isValid()
	{
		return false;
	}

	public float getCourse()
	{
		return 0F;
	}

	public float getSpeed()
	{
		return 0F;
	}

	public int getLocationMethod()
	{
		return 0;
	}

	public String getExtraInfo(String s)
	{
		return null;
	}

	public AddressInfo getAddressInfo()
	{
		return null;
	}

	public QualifiedCoordinates getQualifiedCoordinates()
	{
		return coordinates;
	}

	public long getTimestamp()
	{
		return 0L;
	}
}
