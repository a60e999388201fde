package org.bralevo.internals;

import java.util.ArrayList;
import java.util.List;

import org.bralevo.internals.Globals.Status;

/**
 * Scheduler-side view of a component, including file and timing estimates used for placement.
 */
public class JCompSchedInfo extends AJCompInfo {
	
	private boolean fixed = false;
	
	/* Component Files Transfer Time, an estimation of the maximum time needed by all files to be
	 * moved to the execution site, given as a latency when the transfer of all files starts at time 0
	 */
	private long CFTT;
	
	/* Component Communication Time, an estimation of a component communication time to others
	 */
	private long CCT;
	
	/* The actual processing time
	 */
	private long CPT;
	
	private List<FileInfo> fileSites = null;
	
	/**
	 * Used when allocating memory for a new Component
	 * during KOALA job submission
	 * @param componentNo the component number to set
	 */
	public JCompSchedInfo(int componentNo, int componentSize, String rmc) {
		
		this.setComponentNo(componentNo);
		this.setSize(componentSize);
		this.setStatus(Status.COMPONENT_NEW);
		// The list must exist before the setExecSite call below appends to it.
		this.setExecSites(new ArrayList<String>());
		this.fileSites = new ArrayList<FileInfo>();
		// An address that validateAddress accepts pins the component to that site (fixed). A
		// rejected one (null) leaves placement open.
		rmc = Utils.validateAddress(rmc);

		if(rmc != null) {
			this.setExecSite(rmc);
			this.setFixed(true);
		}
		else {
			this.setFixed(false);
		}
	}
	
	/**
	 * Leaves the site list, file list and status null until they are set explicitly.
	 */
	public JCompSchedInfo() {}

	/**
	 * Returns component's file or set of files required at execution.
	 * @return siteName component's file replica sites.
	 */
	public List<FileInfo> getFileSites() {
		
		return fileSites;
	}
	
	/**
	 * Sets up component's file or set of files required at execution.
	 * @param files list.
	 */
	public void setFileSites(List<FileInfo> fileSites) {
		
		this.fileSites = fileSites;
	}
	
	/**
	 * Adds a file to the component's file list.
	 * @param file the file to add.
	 */
	public void addFileSite(FileInfo file) {
		
		this.fileSites.add(file);
	}
	
	/**
	 * Return components' files replicas sites - used usually by the scheduler
	 * 
	 * @return a list containing one replica site for each file site 
	 */
	public String getFileSite() {
				
		// One replica per file, each followed by a space: two files give "a b ". A file with no
		// replicas throws IndexOutOfBoundsException.
		StringBuffer repl = new StringBuffer(); 
		
		for(FileInfo rep : fileSites)
			repl.append(rep.getReplica() + " ");
		
		return repl.toString();
	}
	
	/**
	 * Checks if component's file list is empty
	 * 
	 * @return true if the component has no files
	 */
	public boolean isFilesListEmpty() {
		
		// Throws NullPointerException on an instance built with the no-arg constructor until
		// setFileSites is called.
		if(fileSites.isEmpty())
			return true;
		else 
			return false;
	
	}

	
	/**
	 * @return the CCT
	 */
	public long getCCT() {
		return CCT;
	}
	/**
	 * @param CCT the CCT to set
	 */
	public void setCCT(long cCT) {
		CCT = cCT;
	}
	/**
	 * @return the CFTT
	 */
	public long getCFTT() {
		return CFTT;
	}
	/**
	 * @param CFTT the CFTT to set
	 */
	public void setCFTT(long cFTT) {
		CFTT = cFTT;
	}
	
	/**
	 * Sets the CFTT correctly by finding the file with the largest FTT  
	 */
	public void computeCFTT(){
		// Example: Files File1/FTT=12, File2/FTT=5, then CFTT = File1/FTT = 12
		// Example: Files File1/FTT=3, File2/FTT=48, then CFTT = File2/FTT = 48
		
		for (FileInfo file : fileSites){
			// Only ever raises CFTT. To recompute after estimates drop, reset CFTT to 0 first.
			if(file.getFTT() > this.getCFTT())
				this.setCFTT(file.getFTT());
		}
		
	}
	/**
	 * @return the CPT
	 */
	public long getCPT() {
		return CPT;
	}
	/**
	 * @param CPT the CPT to set
	 */
	public void setCPT(long cPT) {
		CPT = cPT;
	}
	
	/**
	 * @return true if  component's execution site is FIXED
	 */
	public boolean isFixed() {
		return fixed;
	}

	/**
	 * @param fixed The fixed to set
	 */
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	
	/**
	 * Sets up the estimated component runtime, stored in milliseconds
	 * @param estimatedRuntime requested estimated runtime (in minutes)
	 */
	public void setEstimatedRuntime(long estimatedRuntime) {
		// Minutes to milliseconds, computed in long: 5 gives 5*60*1000 = 300000.
		this.estimatedRuntime= estimatedRuntime*60*1000;
	}
}
