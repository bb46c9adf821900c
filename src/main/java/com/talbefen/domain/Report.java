package com.talbefen.domain;

import com.talbefen.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Report implements Serializable
{
 	private static final long serialVersionUID = 1L;
	
 	/**
 	 * Starts empty rather than null; the setter can still replace it with null.
 	 */
 	private List<StatisticsEntry> phoneStatistics = new ArrayList<StatisticsEntry>();
	
	private Long reportDate = null;
	private String version;
	private String tourId;
		
	public List<StatisticsEntry> getPhoneStatistics()
	{
		return phoneStatistics;
	}

	public void setPhoneStatistics(List<StatisticsEntry> phoneStatistics)
	{
		this.phoneStatistics = phoneStatistics;
	}

	public Long getReportDate()
	{
		return reportDate;
	}

	public void setReportDate(Long reportDate)
	{
		this.reportDate = reportDate;
	}
	
	public Report(){
		// Every new report gets the current time in epoch milliseconds and the app's version.
		reportDate = new Date().getTime();
		version = Version.APP_VERSION;
	}

	/**
	 * @return the version
	 */
	public String getVersion()
	{
		return version;
	}
	
	

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	
	
	/**
	 * @return the tourId
	 */
	public String getTourId()
	{
		return tourId;
	}

	/**
	 * @param tourId the tourId to set
	 */
	public void setTourId(String tourId)
	{
		this.tourId = tourId;
	}
	
	
}
