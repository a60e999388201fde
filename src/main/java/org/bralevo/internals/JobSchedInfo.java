package org.bralevo.internals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bralevo.internals.Globals.Status;

/**
 * Scheduler-side view of a job, holding the timing and locality figures used for placement.
 */
public class JobSchedInfo extends AJobInfo{
	private long JST;					// Scheduled Job Submission Time
	private long JPT;					// Job's Processing Time = the longest runtime among all job's components 
	private long JCT;					// Job Communication Time
	private long EST;					// Earliest Starting Time
	private long FTT;					// Files Transfer Time
	private double L;					// Locality/Closeness
	/**
	 * Atomic so that concurrent addCT and addPT calls are all counted.
	 */
	private AtomicInteger CT  = new AtomicInteger(0);	//number of components assigned to this job
	private AtomicInteger PT = new AtomicInteger(0);	//number of current planned components for this job (subset of CT)
	private String userID;
	private String Runner;
	private ArrayList<JCompSchedInfo> components = null; 
	
	/** 
     * Get number of components assigned to this job
     * @return CT
     */
	public int getCT() {
		return CT.get();
	}

	/** 
     * Increment the number of components assigned to this job
     */
	public void addCT() {
		this.CT.incrementAndGet();
	}
	
	/** 
     * Initialize the current components field
     * @param CT - 
     */
	public void setCT(AtomicInteger CT) {
		// Replaces the counter object. The caller's AtomicInteger is shared, so its later
		// increments show here too.
		this.CT = CT; 
	}
	
	/**
	 * Return earliest possible starting time for a job.
	 * @return EST
	 */
	public long getEST() {
		return EST;
	}
	/**
	 * Set earliest possible starting time for a job.
	 * @param EST
	 */
	public void setEST(long EST) {
		this.EST = EST;
	}
	/**
	 * Get the Files Transfer Time field. 
	 * @return FTT
	 */
	public long getFTT() {
		return FTT;
	}
	/**
	 * Set the Files Transfer Time field. 
	 * @param FTT
	 */
	public void setFTT(long FTT) {
		this.FTT = FTT;
	}
	
	/**
	 * Compute the max CFTT out of all job components. 
	 * Set the max value as job FTT value. 
	 */
	public void setFTT(){		
		// Only raises FTT, for example component CFTTs 12 and 48 give 48. Components must be set,
		// and their CFTT computed first.
		for( JCompSchedInfo comp: this.getComponents()){
			if( comp.getCFTT() > this.getFTT() )
				this.setFTT(comp.getCFTT());
		}
	}
	
	/**
	 * Get the Job Communication Time field. 
	 * @return JCT
	 */
	public long getJCT() {
		return JCT;
	}
	/**
	 * Set the Job Communication Time field. 
	 * @param JCT
	 */
	public void setJCT(long JCT) {
		this.JCT = JCT;
	}
	/**
	 * Get the Job Processing Time field. 
	 * @return JPT
	 */
	public long getJPT() {
		return JPT;
	}
	/**
	 * Set the Job Processing Time field. 
	 * @param JPT
	 */
	public void setJPT(long JPT) {
		this.JPT = JPT;
	}
	/**
	 * Get the Job`s Scheduled Submission Time field. 
	 * @return JST
	 */
	public long getJST() {
		return JST;
	}
	/**
	 * Set the Job`s Scheduled Submission Time field. 
	 * @param JST
	 */
	public void setJST(long JST) {
		this.JST = JST;
	}
	/**
	 * Get the Locality field. 
	 * @return L
	 */
	public double getL() {
		return L;
	}
	/**
	 * Set the Locality field. 
	 * @param L
	 */
	public void setL(double L) {
		this.L = L;
	}
	
	/** 
     * Get number of planned components for this job
     * @return PT
     */
	public int getPT() {
		return PT.get();
	}

	/** 
     * Sets planned components field
     */
	public void setPT(AtomicInteger PT) {
		this.PT = PT;
	}
	
	/** 
     * Increment planned components field
     */
	public void addPT() {
		this.PT.incrementAndGet();
	}
	
	/** 
     * @return the runner
     */
	public String getRunner() {
    	return Runner;
	}
	
	
    /**
     * @param runner the runner to set
     */
	public void setRunner(String runner) {
		this.Runner = runner;
	}

	/**
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID the userID to set
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	
	/**
	 * Returns job component.
	 * 
	 * @param componentNo.
	 * @return componentInfo 
	 */
	public JCompSchedInfo getJobComponent(int componentNo) {
		
		// Matches on component number. Returns null when none matches.
		for (JCompSchedInfo component : components) {
			
			if(component.getComponentNo() == componentNo)
				return component;
		}
		
		return null;
	}
	
	/**
	 * Returns job's components assigned to a particular site.
	 * 
	 * @param site
	 * @return componentsList
	 */
	public List<JCompSchedInfo> getComponents(String site) {
		
		List<JCompSchedInfo> list = new ArrayList<JCompSchedInfo>();
		
		for (JCompSchedInfo component : components) {
			
			// Components without a site are skipped. Only the first site is compared, by equals.
			if(component.getExecSite() == null) continue;
			
			if(component.getExecSite().equals(site)) 
				list.add(component);
		}
		
		return list;
	}
	
	/**
	 * Returns a list of job components.
	 * 
	 * @return components
	 */
	public List<JCompSchedInfo> getComponents() {
		return components;
	}
	
	/**
	 * Sets list of job components.
	 * 
	 * @param jobComponents
	 */
	public void setComponents(ArrayList<JCompSchedInfo> jobComponents) {
	    this.components = jobComponents;
	}
	
	/**
     * Add a new component to <code>components</code> list
     * @param component component to add
     */
	public void addComponent(JCompSchedInfo component) {
		components.add(component);
	}
	
	/**
     * Get a total number of components
     * @return total number of job components
     */
	public int countComponents() {
		return components.size();
	}
	
    /**
     * Clear all components from a list.
     */
	public void clearComponents() {
		components.clear();	
	}
	
	/**
	 * Count the total size of the job
	 * @return totalSize - return a total size of the job 
	 */
	public int size() {
		// Total processors over all components, for example sizes 2 and 6 give 8.
		int size = 0; 
		if(components.size()<1) return 0;
		
		for (JCompSchedInfo component : components) {
			size+=component.getSize();
		}	
		return size;
	}
	
	/**
	 * Checks if all job components have the given status.
	 * @return true or false depending on whether all components have the same status
	 */
	public boolean isJobStatus(Status status) {
		
		// An empty component list returns true.
		for (JCompSchedInfo component : components) 
			if (component.getStatus() != status)
				return false;
		
		return true;
	}
	
	/**
	 * Assigns particular status to all non-frozen components of the job
	 * @param toStatus the status to set
	 */
	public void setJobStatus(Status toStatus) {
		
		// Frozen components keep their status, so a job-wide change never unfreezes them.
		for (JCompSchedInfo component : components) 
			if (component.getStatus() != Status.COMPONENT_FROZEN)
				component.setStatus(toStatus);
	}
	
	/**
	 * Cleanup the object.
	 */
	public void destruct (){
		this.setRemoteInetAddr(null);
		
		// After this, component methods throw NullPointerException until setComponents is called
		// again.
		this.components = null; 
	}
	
	/**
	 * Sets up the job estimated runtime
	 * HOW: The estimated runtime of the job is the longest of the job component estimated runtimes
	 */
	public void setERT () {

		// Values are in milliseconds here: components of 5 and 20 minutes give 1200000.
		for(JCompSchedInfo component : this.getComponents()){ 
			if ( component.getEstimatedRuntime() > this.getERT() ){
				this.setERT(component.getEstimatedRuntime());
			}
		}
	}
}
