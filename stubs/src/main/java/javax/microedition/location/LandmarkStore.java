// Stand-in: JSR-179 Location API (javax.microedition.location) placeholder.
package javax.microedition.location;

import java.util.Enumeration;

/**
 * Every lookup, including getInstance and listLandmarkStores, returns null and every change is
 * ignored, unlike the real store.
 */
public class LandmarkStore {
	public Enumeration getCategories()
	{
		return null;
	}

	public Enumeration getLandmarks()
	{
		return null;
	}

	public Enumeration getLandmarks(String s, double d, double d1, double d2, double d3)
	{
		return null;
	}

	public Enumeration getLandmarks(String s, String s1)
	{
		return null;
	}

	public static String[] listLandmarkStores()
	{
		return null;
	}

	public static LandmarkStore getInstance(String s)
	{
		return null;
	}

	public static void createLandmarkStore(String s)
	{
	}

	public static void deleteLandmarkStore(String s)
	{
	}

	public void addCategory(String s)
	{
	}

	public void addLandmark(Landmark landmark, String s)
			
	{
	}

	public void deleteCategory(String s)
	{
	}

	public void deleteLandmark(Landmark landmark)
	{
	}

	public void removeLandmarkFromCategory(Landmark landmark, String s)
			
	{
	}

	public void updateLandmark(Landmark landmark)
	{
	}

	LandmarkStore()
	{
	}
}
