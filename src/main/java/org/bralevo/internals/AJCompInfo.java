package org.bralevo.internals;

import java.util.List;

import org.bralevo.internals.Globals.Status;

/**
 * Shared state of one job component. execSites starts null, so a subclass or caller must call
 * setExecSites before any other site method is used.
 */
public abstract class AJCompInfo {

	private int componentNo = 0;
	private int size = 0;
	private List<String> execSites = null;
	private Status status = null;
	private boolean reserved = false;
	private String tmpData = null;
	protected long estimatedRuntime = 0;
	
	/**
	 * Returns some user-specific data.
	 * @return the tmpData
	 */
	public String getTmpData() {
		return tmpData;
	}

	/**
	 * Sets some user-specific data.
	 * @param tmpData the tmpData to set
	 */
	public void setTmpData(String tmpData) {
		this.tmpData = tmpData;
	}

	
	/**
	 * Returns component's execution site.
	 * @return site's address.
	 */
	public String getExecSite(int num) {
		
		// Throws IndexOutOfBoundsException when num is outside the site list.
		return execSites.get(num);
	}
	
	/**
	 * Returns component's execution site.
	 * @return site's address.
	 */
	public String getExecSite() {
		
		// An empty site list gives null rather than an exception. The first entry counts as the
		// component's site.
		if(execSites.isEmpty())
			return null;
		else
			return execSites.get(0);
	}
	
	/**
	 * Sets up component's execution site.
	 * @param execSite site's address
	 */
	public void setExecSite(String execSite) {

		// Appends rather than replaces, so earlier sites are kept. Call clearExecSite first to
		// reassign a component.
		this.execSites.add(execSite);
	}
	
	/**
	 * Sets up component's execution sites.
	 * @param execSites sites' addresses
	 */
	public void setExecSites(List<String> execSites) {

		// Keeps the caller's list object, so changes the caller makes later show up here.
		this.execSites = execSites;
	}
	
	
	/**
	 * Returns component's number within its parent job.
	 * @return component number.
	 */
	public int getComponentNo() {
		
		return componentNo;
	}
	
	/**
	 * Sets up component's number within its parent job.
	 * @param componentNo component number.
	 */
	public void setComponentNo(int componentNo) {
		
		this.componentNo = componentNo;
	}
	
	/**
	 * Returns component's size (amount of processors).
	 * @return size component's size.
	 */
	public int getSize() {
		
		return this.size;
	}
	
	/**
	 * Sets up component's size.
	 * @param size component's size.
	 */
	public void setSize(int size) {
		
		this.size = size;
	}
	
	/**
	 * Returns the status of the component.
	 * @return status the status of the component.
	 */
	public Status getStatus() {
		
		return status;
	}
	
	/**
	 * Checks if status passed as an argument matches to the current
	 * status of the component.
	 * @param status - the status to check for.
	 * @return true or false depending on whether the statuses do match.
	 */
	public boolean isStatus(Status status) {
		
		// Compares by reference, which is exact for enum constants. A null argument matches a
		// component whose status was never set.
		if (getStatus() != status)
			return false;
		else 
			return true;
	}
	
	/**
	 * Sets the status of the component.
	 * @param status the new status to set
	 */
	public void setStatus(Status status) {
		
		this.status = status;
	}
	
	/**
	 * Clears component's execution site data (usually when rescheduling the component to another site).
	 */
	public void clearExecSite() {

		// Empties the list in place, so a list handed in through setExecSites is emptied as well.
		this.execSites.clear();
	}

	/**
	 * Checks if the job component was claimed.
	 * @return true or false depending on whether the component was claimed.
	 */
	public boolean isReserved() {
		
		return reserved;
		
	}
	
	/**
	 * Returns component's estimated runtime.
	 * @return runtime estimated runtime.
	 */
	public long getEstimatedRuntime() {
		
		return estimatedRuntime;
	}
	

	/**
	 * Marks the component as one that was claimed.
	 * @param reserved - true or false depending on whether the job component was claimed.
	 */
	public void setReserved(boolean reserved) {
		
		this.reserved = reserved;
	}

}
