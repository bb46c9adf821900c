/*
 * IAction that only stores its base point and the two interruption flags, with both flags false by
 * default.
 */
package com.talbefen.domain;

public class SurveyStartAction implements IAction
{

	private IPoint basePoint;
	private boolean canInterrupt;
	private boolean canContinueAfterInterruption;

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
		// A null base point is tolerated here: the call simply has no effect.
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
