/*
 * Stand-in for the location SDK's client (no registry serves that SDK). It hands on to Android:
 * start() asks LocationManager for updates every scan span from the GPS provider, and from the
 * network provider too unless the mode is Device_Sensors; a GPS fix has type 61, a network fix 161,
 * and the address comes from android.location.Geocoder when the options ask for it.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final Geocoder geocoder;
	private final List<LocationFixListener> listeners = new ArrayList<LocationFixListener>();
	private final Relay gps = new Relay(LocationFix.GPS);
	private final Relay network = new Relay(LocationFix.NETWORK);
	private LocationClientOption option = new LocationClientOption();

	public LocationClient(Context context) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.geocoder = new Geocoder(context);
	}

	public void registerLocationListener(LocationFixListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		stop();
		request(LocationManager.GPS_PROVIDER, gps);
		if (option.mode != LocationClientOption.LocationMode.Device_Sensors)
			request(LocationManager.NETWORK_PROVIDER, network);
	}

	public void stop() {
		manager.removeUpdates(gps);
		manager.removeUpdates(network);
	}

	private void request(String provider, Relay relay) {
		try {
			manager.requestLocationUpdates(provider, option.scanSpan, 0f, relay);
		} catch (RuntimeException e) {
			// The device has no such provider, or the permission is missing: no fixes from it.
		}
	}

	private String address(Location location) {
		if (!option.needAddress || !Geocoder.isPresent()) return "";
		try {
			List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found == null || found.isEmpty()) return "";
			Address a = found.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) text.append(a.getAddressLine(i));
			return text.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private class Relay implements LocationListener {
		private final int locType;

		Relay(int locType) {
			this.locType = locType;
		}

		@Override
		public void onLocationChanged(Location location) {
			LocationFix fix = new LocationFix(location, locType, address(location));
			for (LocationFixListener listener : listeners) listener.onReceiveLocation(fix);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
