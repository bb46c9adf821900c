/*
 * Contract for actions tied to a base point: marking that point visited, plus flags for
 * interruption and for resuming afterwards.
 */
package com.talbefen.domain;

public interface IAction {

	public IPoint getBasePoint();

	public void setBasePoint(IPoint basePoint);

	public void setBaseObjectVisited();
	
	public boolean canInterrupt();
	public void setCanInterrupt(boolean canInterrupt);
	
	public boolean canContinueAfterInterruption();
	public void setCanContinueAfterInterruption(boolean canCont);
}
