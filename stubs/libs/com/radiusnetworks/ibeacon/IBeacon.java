/*
 * Stand-in for com.radiusnetworks.ibeacon.IBeacon of the Radius Networks Android iBeacon Library:
 * one ranged beacon. The library estimates the accuracy (metres, -1 when unknown) from rssi and
 * transmit power; here a try or a test gives it directly.
 */
package com.radiusnetworks.ibeacon;

public class IBeacon {

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final double accuracy;

	public IBeacon(String proximityUuid, int major, int minor, double accuracy) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.accuracy = accuracy;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public double getAccuracy() {
		return accuracy;
	}
}
