// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

/**
 * The constructor and setters keep nothing, and every getter returns null, unlike the real
 * Landmark.
 */
public class Landmark {

	public Landmark(String s, String s1, QualifiedCoordinates qualifiedcoordinates,
			AddressInfo addressinfo)
	{
	}

	public String getDescription()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public AddressInfo getAddressInfo()
	{
		return null;
	}

	public QualifiedCoordinates getQualifiedCoordinates()
	{
		return null;
	}

	public void setAddressInfo(AddressInfo addressinfo)
	{
	}

	public void setDescription(String s)
	{
	}

	public void setName(String s)
	{
	}

	public void setQualifiedCoordinates(QualifiedCoordinates qualifiedcoordinates)
	{
	}
}
