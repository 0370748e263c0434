/*
 * Takes a single snapshot of the last known location when constructed, trying GPS first and the
 * network provider only when GPS has none. No updates are requested, so the value never changes
 * afterwards. A SecurityException leaves no location, and then canGetLocation is false and both
 * getters return 0.0.
 */
package com.bellebex.tsas.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last location that the system knows, from GPS or else from the network.
 */
public class GPSTracker
{
	/**
	 * Neither static field is assigned anywhere in this class.
	 */
	public static double latitude;
	public static double longitude;

	private Location location;

	public GPSTracker(Activity activity)
	{
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location == null)
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		catch(SecurityException e)
		{
			location = null;
		}
	}

	public boolean canGetLocation()
	{
		return location != null;
	}

	public double getLatitude()
	{
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude()
	{
		return location != null ? location.getLongitude() : 0.0;
	}
}
