// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

public class Coordinates {
    public static final int 	DD_MM = 2;
    public static final int 	DD_MM_SS = 1;
    private double latitude;
    private double longitude;

    
    public Coordinates(double latitude, double longitude, float f)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * Gives 0, as distance does; JSR-179 computes both.
     */
    public float azimuthTo(Coordinates coordinates)
    {
        return 0F;
    }

    public float distance(Coordinates coordinates)
    {
        return 0F;
    }

    public float getAltitude()
    {
        return 0F;
    }

    public static double convert(String s)
    {
        return 0D;
    }

    public static String convert(double d, int i)
    {
        return null;
    }

    public void setAltitude(float f)
    {
    }

    public void setLatitude(double d)
    {
    }

    public void setLongitude(double d)
    {
    }
}
