package com.talbefen.domain;

import java.util.List;

/**
 * A point of interest of a tour, as read from its POI file: the pin number shown on the map, the
 * texts, the images and the voice file played there.
 */
public class TourPOI implements IPoint
{
	private long id;
	private Double lat;
	private Double lon;
	private int numberLabel;
	private String name;
	private String title;
	private String desc;
	private List<String> images;
	private String voiceRef;
	private boolean visited;

	public long getId() {
		return id;
	}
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
	public int getNumberLabel() {
		return numberLabel;
	}
	public String getName() {
		return name;
	}
	public String getTitle() {
		return title;
	}
	public String getDesc() {
		return desc;
	}
	public List<String> getImages() {
		return images;
	}
	public String getVoiceRef() {
		return voiceRef;
	}
	@Override
	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	@Override
	public boolean isVisited() {
		return visited;
	}
}
