/*
 * Serializable description of one tour: text, map centre and start coordinates, zoom settings,
 * media, price, language and the in-app product id. Fields are plain values set through setters
 * with no checks. Unset numbers read as 0 and unset objects as null. getShortInfo copies a subset
 * of the fields into a TourShortInfo.
 */
package com.talbefen.domain;

import java.io.Serializable;
import java.util.List;

public class TourInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String shortdesc;
	private String desc;
	/**
	 * lat and lon are primitive doubles, so an unset position reads as 0.0, 0.0 rather than null;
	 * startlat and startlon behave the same way.
	 */
	private double lat;
	private double lon;
	private double startlat;
	private double startlon;
	private List<String> images;
	/**
	 * Duration and length are kept as unparsed text, so any units live in the string itself.
	 */
	private String duration;
	private String length;
	private int zoom;
	private int zoomMin;
	private int zoomMax;
	private String url;
	
	/**
	 * The version is an int that defaults to 0 and is carried over into the short info.
	 */
	private int version;
	
	private String price;
	private String language;
	private String timeOfDay;
	private String travelType;
	private String introAudio;
	private String inAppProductId; //identifier of the tour's in-app product (used for billing)
	private List<TourFile> files;
	private TourFile iconFile;
	private TourFile introFile;
	
	// show path flag
	private int sp=0;
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setShortdesc(String shortdesc) {
		this.shortdesc = shortdesc;
	}
	public String getShortdesc() {
		return shortdesc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getDesc() {
		return desc;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLat() {
		return lat;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public double getLon() {
		return lon;
	}
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
	public int getZoom() {
		return zoom;
	}
	public void setZoomMin(int zoomMin) {
		this.zoomMin = zoomMin;
	}
	public int getZoomMin() {
		return zoomMin;
	}
	public void setZoomMax(int zoomMax) {
		this.zoomMax = zoomMax;
	}
	public int getZoomMax() {
		return zoomMax;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getDuration() {
		return duration;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public String getLength() {
		return length;
	}
	public void setStartlat(double startlat) {
		this.startlat = startlat;
	}
	public double getStartlat() {
		return startlat;
	}
	public void setStartlon(double startlon) {
		this.startlon = startlon;
	}
	public double getStartlon() {
		return startlon;
	}
	/**
	 * The list is stored as passed, not copied, so later changes made by the caller show up here,
	 * and getImages hands back that same list.
	 */
	public void setImages(List<String> images) {
		this.images = images;
	}
	public List<String> getImages() {
		return images;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getLanguage() {
		return language;
	}
	public void setTimeOfDay(String timeOfDay) {
		this.timeOfDay = timeOfDay;
	}
	public String getTimeOfDay() {
		return timeOfDay;
	}
	public void setTravelType(String travelType) {
		this.travelType = travelType;
	}
	public String getTravelType() {
		return travelType;
	}
	public void setIntroAudio(String introAudio) {
		this.introAudio = introAudio;
	}
	public String getIntroAudio() {
		return introAudio;
	}
	public TourFile getIntroFile() {
		return introFile;
	}
	public void setIntroFile(TourFile introFile) {
		this.introFile = introFile;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getVersion() {
		return version;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getInAppProductId() {
		return inAppProductId;
	}
	public void setInAppProductId(String inAppProductId) {
		this.inAppProductId = inAppProductId;
	}
	public List<TourFile> getFiles() {
		return files;
	}
	/**
	 * Works like images: the caller's list is kept and returned unchanged.
	 */
	public void setFiles(List<TourFile> files) {
		this.files = files;
	}
	public TourFile getIconFile() {
		return iconFile;
	}
	public void setIconFile(TourFile iconFile) {
		this.iconFile = iconFile;
	}
	
	/**
	 * Copies id, price, name, short description, version, intro audio, intro file, URL, product id
	 * and icon file. Coordinates, zoom, images, files, language and the show-path flag are left
	 * out.
	 */
	public TourShortInfo getShortInfo(){
		TourShortInfo tsi=new TourShortInfo();
		tsi.setId(this.id);
		tsi.setPrice(this.price);
		tsi.setName(this.name);
		tsi.setShortdesc(this.shortdesc);
		tsi.setVersion(this.version);
		tsi.setIntroAudio(this.introAudio);
		tsi.setIntroFile(introFile);
		tsi.setUrl(this.url);
		tsi.setInAppProductId(this.inAppProductId);
		tsi.setIconFile(iconFile);
		return tsi;
	}
	/**
	 * Returns sp as an int, 0 unless setShowPath stored another value.
	 */
	public int isShowPath() {
		return sp;
	}
	public void setShowPath(int sp) {
		this.sp = sp;
	}
	
}
