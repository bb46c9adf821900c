/*
 * Plain holder with a getter and setter for each tour field and no logic of its own; the tour
 * list, the install flow and the update check read and flip its values.
 */
package com.talbefen.domain;

import java.io.Serializable;

/**
 * The part of a tour that the tour list shows; its JSON names are those of TourInfo, so a saved
 * tour-info file reads as a TourShortInfo too. The three flags are the device's state of the tour.
 */
public class TourShortInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String shortdesc;
	private String price;
	/**
	 * The tests' update case lowers this number in the saved tour-info file from 2 to 1, after
	 * which the list shows the update button.
	 */
	private int version;
	private String introAudio;
	/**
	 * introFile and iconFile carry a whole TourFile (url, MD5, size and type), unlike introAudio,
	 * which is only a name.
	 */
	private TourFile introFile;
	private String url;
	private String inAppProductId;
	private TourFile iconFile;

	/**
	 * In the tests, installTour leaves downloaded set to true, and the delete button turns it
	 * false once the tour folder is removed.
	 */
	private boolean downloaded;
	private boolean purchased;
	private boolean updated;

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
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getVersion() {
		return version;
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
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public String getInAppProductId() {
		return inAppProductId;
	}
	public void setInAppProductId(String inAppProductId) {
		this.inAppProductId = inAppProductId;
	}
	public TourFile getIconFile() {
		return iconFile;
	}
	public void setIconFile(TourFile iconFile) {
		this.iconFile = iconFile;
	}
	public boolean isDownloaded() {
		return downloaded;
	}
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	public boolean isPurchased() {
		return purchased;
	}
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	public boolean isUpdated() {
		return updated;
	}
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
}
