/*
 * Immutable latitude and longitude pair in degrees, returned by the map view's screen-to-map
 * conversion.
 */
package com.talbefen.osm;

/**
 * A geographic point in degrees.
 */
public class LatLon {
	private final double latitude;
	private final double longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
