package com.talbefen.domain;

/**
 * A point of the tour path. A point with a radius triggers its actions when the walker comes that
 * close (and, if it has a heading and angle, walks that way); flags are 1 when set. The linked POI
 * is found by showPOI when the tour loads and is not serialized.
 */
public class TourPoint implements IPoint
{
	private Double lat;
	private Double lon;
	private int radius;
	private long showPOI;
	private String voiceRef;
	private int showSurvey;
	private int startShare;
	private int generated;
	private int inactive;
	private int canInterrupt;
	private int canContinueAfterInterruption;
	private Double heading;
	private Double angle;
	private boolean visited;
	private transient TourPOI poi;

	@Override
	public void setLat(Double lat) {
		this.lat = lat;
	}
	@Override
	public void setLon(Double lon) {
		this.lon = lon;
	}
	@Override
	public Double getLat() {
		return lat;
	}
	@Override
	public Double getLon() {
		return lon;
	}
	public int getRadius() {
		return radius;
	}
	public long getShowPOI() {
		return showPOI;
	}
	public String getVoiceRef() {
		return voiceRef;
	}
	public int getShowSurvey() {
		return showSurvey;
	}
	public int getStartShare() {
		return startShare;
	}
	public int getGenerated() {
		return generated;
	}
	public int getInactive() {
		return inactive;
	}
	public int canInterrupt() {
		return canInterrupt;
	}
	public int canContinueAfterInterruption() {
		return canContinueAfterInterruption;
	}
	public Double getHeading() {
		return heading;
	}
	public Double getAngle() {
		return angle;
	}
	@Override
	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	@Override
	public boolean isVisited() {
		return visited;
	}
	public TourPOI getPoi() {
		return poi;
	}
	public void setPoi(TourPOI poi) {
		this.poi = poi;
	}
}
