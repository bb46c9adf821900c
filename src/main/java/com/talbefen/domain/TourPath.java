package com.talbefen.domain;

import java.util.List;

/**
 * The route of a tour as read from its path file, in walking order.
 */
public class TourPath
{
	private List<TourPoint> points;

	public List<TourPoint> getPoints() {
		return points;
	}
}
