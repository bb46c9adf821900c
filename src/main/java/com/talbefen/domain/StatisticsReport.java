package com.talbefen.domain;

import java.io.Serializable;

/**
 * A report of collected statistics, tagged with the device's unique id.
 */
public class StatisticsReport extends Report implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uid;

	public void setUid(String uid) {
		this.uid = uid;
	}
}
