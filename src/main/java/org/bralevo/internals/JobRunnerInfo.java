package org.bralevo.internals;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.bralevo.internals.Globals.Module;
import org.bralevo.internals.Globals.Status;

/**
 * This is a job object at run-time
 */
public class JobRunnerInfo extends AJobInfo {

    private boolean flexibleJob = false; 
 
    private boolean clusterMinimize = false;
    /* Local listening port */
	private int localPort = 0;
	private String runnerName = "DEFAULT";
    /**
     * Null until setComponents. Every component method below dereferences it.
     */
    private ArrayList<JCompRunnerInfo> components = null; 
	
	/**
	 * Returns the same address as getRemoteInetAddr.
	 */
	public InetSocketAddress getSchedInetAddr() {
		
		return this.getRemoteInetAddr();
	}
	
	/**
	 * Checks whether job will be using a flexible job 
	 * that utilizes KOALA's Flexible Runtime Framework
	 * @return True if job is runtime flexible
	 */
	public boolean isFlexible() {
		return flexibleJob;
	}
	
	/**
	 * Sets if job will be runtime flexible
	 * @param flexibleJob the flexibleJob to set
	 */
	public void setFlexibleJob(boolean flexibleJob) {
		this.flexibleJob = flexibleJob;
	}
	
    /**
     * @return the localPort
     */
    public int getLocalPort() {
        return localPort;
    }
    
    /**
     * @param localPort the localPort to set
     */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }
    
    /**
     * @return the components
     */
    public ArrayList<JCompRunnerInfo> getComponents() {
        return components;
    }
    
    /**
     * @param componentNo component number to return
     * @return required job component
     */
    public JCompRunnerInfo getComponent(int componentNo) {
    	
    	// Searches by component number, not list index. Returns null when no component matches.
    	for (JCompRunnerInfo component : this.components){
    		if (component.getComponentNo() == componentNo){
    			return component;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * @param jobComponents the components to set
     */
    public void setComponents(ArrayList<JCompRunnerInfo> jobComponents) {
        this.components = jobComponents;
    }
    
    /**
     * Add a new component to <code>components</code> list
     * @param component component to add
     */
	public void addComponent(JCompRunnerInfo component) {
		components.add(component);
	}
	
	/**
     * Get a total number of components
     * @return total number of job components
     */
	public int countJobComponents() {
		return components.size();
	}
	
    /**
     * Clear all components from a list.
     */
	public void clearJobComponents() {
		components.clear();	
	}
	
	/**
	 * Count the total size of the job
	 * @return totalSize - return a total size of the job 
	 */
	public int size() {
		// Total processors over all components, for example sizes 4 and 8 give 12.
		int size = 0; 
		if(components.size()<1) return 0;
		
		for (JCompRunnerInfo component : components) {
			size+=component.getSize();
		}	
		return size;
	}
	
	/**
	 * Reads scheduler's address from configuration files and sets it into a job object.
	 */
	public void setSchedInetAddr() {
		
		// An address already set is kept, so the configuration is read at most once per job.
		if(this.getRemoteInetAddr() != null) 
			return;
		
		String schedulerSite = Utils.readConfigFile("SCHEDULER_SITE", Module.RUNNERS);
		// Integer.parseInt throws NumberFormatException when the value is missing or not numeric.
		int schedPORT = Integer.parseInt(Utils.readConfigFile("SCHED_PORT_LISTEN", Module.RUNNERS));
		
		// InetSocketAddress rejects ports outside 0..65535 with IllegalArgumentException. A host
		// name that does not resolve leaves the address unresolved instead of failing.
		this.setRemoteInetAddr(new InetSocketAddress(schedulerSite, schedPORT));		
	}
		
	/**
	 * Checks if all job components have the given status.
	 * @return true or false depending on whether all components have the same status
	 */
	public boolean isJobStatus(Status status) {
		
		// An empty component list returns true.
		for (JCompRunnerInfo component : this.components) 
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
		for (JCompRunnerInfo component : this.components) 
			if (component.getStatus() != Status.COMPONENT_FROZEN)
				component.setStatus(toStatus);
	}
	
	/**
	 * Sets up the job estimated runtime
	 * HOW: The estimated runtime of the job is the longest of the job component estimated runtimes
	 */
	public void setERT () {

		// Only raises ERT, for example estimates 10, 30, 20 starting from 0 give 30. A later
		// smaller set never lowers it.
		for(JCompRunnerInfo component : this.components){ 
			if ( component.getEstimatedRuntime() > this.getERT() ){
				this.setERT(component.getEstimatedRuntime());
			}
		}
	}
	/**
	 * @return the clusterMinimize
	 */
	public boolean isClusterMinimize() {
		return clusterMinimize;
	}
	/**
	 * @param clusterMinimize the clusterMinimize to set
	 */
	public void setClusterMinimize(boolean clusterMinimize) {
		this.clusterMinimize = clusterMinimize;
	}
	/**
	 * @return the runnerName
	 */
	public String getRunnerName() {
		return runnerName;
	}
	/**
	 * @param runnerName the runnerName to set
	 */
	public void setRunnerName(String runnerName) {
		this.runnerName = runnerName;
	}
}
