/*
 * Stand-in for com.radiusnetworks.ibeacon.BleNotAvailableException of the Radius Networks Android
 * iBeacon Library: thrown by IBeaconManager.checkAvailability without Bluetooth LE.
 */
package com.radiusnetworks.ibeacon;

public class BleNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BleNotAvailableException(String message) {
		super(message);
	}
}
