package com.talbefen.domain;

import java.io.Serializable;

/**
 * One file of a tour: where it is fetched from, its MD5 and estimated size, and by its type the
 * folder it is stored in.
 */
public class TourFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum TourFileType
	{
		DATA, AUDIO, IMAGE, TILE
	}

	private String name;
	private String url;
	private String md5;
	private long size;
	private TourFileType type;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMd5() {
		return md5;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public TourFileType getType() {
		return type;
	}
	public void setType(TourFileType type) {
		this.type = type;
	}
}
