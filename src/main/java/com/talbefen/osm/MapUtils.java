package com.talbefen.osm;

import android.content.res.Resources;

import com.welretia.R;

/**
 * Web Mercator tile numbers (fractional, 2^zoom tiles a side) and distances formatted for display.
 */
public class MapUtils {
	private static final double FEET_IN_METER = 3.2808399;
	private static final int FEET_IN_MILE = 5280;

	public static double getTileNumberX(int zoom, double longitude) {
		return (longitude + 180d) / 360d * (1 << zoom);
	}

	public static double getTileNumberY(int zoom, double latitude) {
		double latRad = Math.toRadians(latitude);
		return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << zoom);
	}

	public static double getLongitudeFromTile(int zoom, double x) {
		return x / (1 << zoom) * 360d - 180d;
	}

	public static double getLatitudeFromTile(int zoom, double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (1 << zoom)))));
	}

	/**
	 * Metres up to a kilometre, then kilometres with one decimal; or, when useMeters is false,
	 * feet up to a mile, then miles with one decimal.
	 */
	public static String getFormattedDistance(int meters, boolean useMeters, Resources res) {
		if (useMeters) {
			if (meters >= 1000) {
				return String.format("%.1f %s", meters / 1000f, res.getString(R.string.Talbefen_UtilKilometers));
			}
			return meters + " " + res.getString(R.string.Talbefen_UtilMeters);
		}
		int feet = (int) (meters * FEET_IN_METER);
		if (feet >= FEET_IN_MILE) {
			return String.format("%.1f %s", (float) feet / FEET_IN_MILE, res.getString(R.string.Talbefen_UtilMiles));
		}
		return feet + " " + res.getString(R.string.Talbefen_UtilFeets);
	}
}
