/*
 * Stand-in for com.radiusnetworks.ibeacon.Region of the Radius Networks Android iBeacon Library:
 * a region to range (null fields: any beacon; the app ranges one such region, and
 * IBeaconManager.deliver does not filter). Only one 4-argument constructor, or the app's call with
 * nulls would be ambiguous. As in the library, regions are equal by their unique id.
 */
package com.radiusnetworks.ibeacon;

public class Region {

	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}
}
