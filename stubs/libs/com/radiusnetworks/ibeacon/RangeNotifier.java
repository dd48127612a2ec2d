/*
 * Stand-in for com.radiusnetworks.ibeacon.RangeNotifier of the Radius Networks Android iBeacon
 * Library.
 */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {

	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
