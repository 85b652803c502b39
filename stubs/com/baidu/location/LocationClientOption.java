/*
 * Stand-in for the location SDK's options (no registry serves that SDK): only what the app calls.
 * LocationClient reads the mode, scan span and address flag; coordinates stay Android's WGS-84.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Device_Sensors }

	LocationMode mode = LocationMode.Hight_Accuracy;
	int scanSpan = 0;
	boolean needAddress = false;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coorType) {
		// Android gives WGS-84; no other coordinate system is offered.
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		// The GPS provider is always asked for; Android reports whether it is on.
	}
}
