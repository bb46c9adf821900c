/*
 * A coordinate with boxed latitude and longitude, plus a visited flag.
 */
package com.talbefen.domain;

public interface IPoint
{
	public void setLat(Double lat);
	public void setLon(Double lon);
	public Double getLat();
	public Double getLon();
	public void setVisited(boolean visited);
	public boolean isVisited();
}
