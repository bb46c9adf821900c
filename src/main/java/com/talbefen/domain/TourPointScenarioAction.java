/*
 * IAction that holds a title, an audio file name and image file names, all fixed at construction
 * because they have no setters. The base point and the two flags work as in the other actions.
 */
package com.talbefen.domain;

import java.util.ArrayList;
import java.util.List;

public class TourPointScenarioAction implements IAction
{

	public TourPointScenarioAction(String title, String audioFile, List<String> imageFiles)
	{
		super();
		this.title = title;
		this.audioFile = audioFile;
		this.imageFiles = imageFiles;
	}

	/**
	 * Supplies an empty title and a fresh empty ArrayList, so getImageFiles is never null on this
	 * path. For example, passing only an audio name gives title "" and zero images.
	 */
	public TourPointScenarioAction(String audioFile)
	{
		this("", audioFile, new ArrayList<String>());
	}

	private String title;
	private String audioFile;
	private List<String> imageFiles;
	private IPoint basePoint;
	private boolean canInterrupt;
	private boolean canContinueAfterInterruption;

	public String getTitle()
	{
		return title;
	}

	public String getAudioFile()
	{
		return audioFile;
	}

	/**
	 * Returns the stored list itself, so callers can add or remove images in place.
	 */
	public List<String> getImageFiles()
	{
		return imageFiles;
	}

	@Override
	public IPoint getBasePoint()
	{
		return this.basePoint;
	}
	
	@Override
	public void setBasePoint(IPoint basePoint)
	{
		this.basePoint=basePoint;
	}
	
	@Override
	public void setBaseObjectVisited()
	{
		if(basePoint != null)
		{
			basePoint.setVisited(true);
		}
	}

	@Override
	public boolean canInterrupt()
	{
		return this.canInterrupt;
	}
	@Override
	public void setCanInterrupt(boolean canInterrupt)
	{
		this.canInterrupt=canInterrupt;
	}
	@Override
	public boolean canContinueAfterInterruption()
	{
		return this.canContinueAfterInterruption;
	}
	
	@Override
	public void setCanContinueAfterInterruption(boolean canCont)
	{
		this.canContinueAfterInterruption=canCont;
	}
}
