// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

/**
 * Every setter discards its argument and every getter returns false or zero, so cost reads as not
 * allowed, whereas the real Criteria allows cost by default.
 */
public class Criteria {
    public static final int 	POWER_USAGE_HIGH = 3;
    public static final int 	POWER_USAGE_LOW = 1;
    public static final int 	POWER_USAGE_MEDIUM = 2;
    public static final int 	NO_REQUIREMENT = 0;
  
    public Criteria()
    {
    }

    public boolean isAddressInfoRequired()
    {
        return false;
    }

    public boolean isAllowedToCost()
    {
        return false;
    }

    public boolean isAltitudeRequired()
    {
        return false;
    }

    public boolean isSpeedAndCourseRequired()
    {
        return false;
    }

    public int getHorizontalAccuracy()
    {
        return 0;
    }

    public int getPreferredPowerConsumption()
    {
        return 0;
    }

    public int getPreferredResponseTime()
    {
        return 0;
    }

    public int getVerticalAccuracy()
    {
        return 0;
    }

    public void setAddressInfoRequired(boolean flag)
    {
    }

    public void setAltitudeRequired(boolean flag)
    {
    }

    public void setCostAllowed(boolean flag)
    {
    }

    public void setHorizontalAccuracy(int i)
    {
    }

    public void setPreferredPowerConsumption(int i)
    {
    }

    public void setPreferredResponseTime(int i)
    {
    }

    public void setSpeedAndCourseRequired(boolean flag)
    {
    }

    public void setVerticalAccuracy(int i)
    {
    }
}
