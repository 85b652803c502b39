/* Stand-in for the location SDK: one fix, from Android's Location and Geocoder. */
package com.baidu.location;

import android.location.Location;

public class LocationFix {
	public static final int GPS = 61;
	public static final int NETWORK = 161;

	private final Location location;
	private final int locType;
	private final String addrStr;

	LocationFix(Location location, int locType, String addrStr) {
		this.location = location;
		this.locType = locType;
		this.addrStr = addrStr;
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public float getRadius() {
		return location.getAccuracy();
	}

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
