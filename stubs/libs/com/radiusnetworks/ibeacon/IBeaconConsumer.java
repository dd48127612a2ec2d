/*
 * Stand-in for com.radiusnetworks.ibeacon.IBeaconConsumer of the Radius Networks Android iBeacon
 * Library: only the callback the app implements.
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {

	void onIBeaconServiceConnect();
}
