package org.bralevo.internals;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.bralevo.internals.Globals.Status;

/**
 * Runner-side view of a component. The no-arg constructor leaves the site list and status null.
 */
public class JCompRunnerInfo extends AJCompInfo{
	
	private String execID = null;
	private String cds = null;
	private int kreservePort = 0; 
	private ArrayList<Future<Integer>> transferStatus = null;
	
	/**
	 * Used when allocating memory for a new Component
	 * during KOALA job submission
	 * @param componentNo the component number to set
	 */
	public JCompRunnerInfo(int componentNo) {
		setComponentNo(componentNo);
		// The site list must exist before any setExecSite, getExecSite or clearExecSite call.
		setExecSites(new ArrayList<String>());
		setStatus(Status.COMPONENT_NEW);
	}
	
	/**
	 * Default Component constructor
	 */
	public JCompRunnerInfo() {}

	/**
	 * Returns component's execution id, used when submitting to an execution site.
	 * @return execID component's execution id.
	 */
	public String getExecID() {
		
		return execID;
	}
	
	/**
	 * Sets up component's execution id, used when submitting to an execution site.
	 * @param execID component's execution id.
	 */
	public synchronized void setExecID(String execID) {
		
		this.execID = execID;
	}
	
	/**
	 * Blocks the execution until all the file transfers are complete
	 * 
	 * @return result of the first file transfer that failed with a positive code, else of the last
	 */
	public int waitFileTransfers(){ 
		// Returns 0 when no transfer was ever added.
		int err = 0;
		try { 
			if (transferStatus == null) { 
				return err;
			}

			// Each get() blocks until that transfer ends, in the order they were added. err keeps
			// the first positive result, else ends up holding the last future's result.
			for (Future<Integer> fut : transferStatus) {
				int res = fut.get();
				if (err <= 0) err = res;
			}
     	}  catch(InterruptedException e){
     		KLogger.error("Runner - Possible Execution interruption");
     		throw new KJobRestartException(e);
     	} catch(ExecutionException e) { 
     		KLogger.error("Runner - Possible Execution Exception");
     		throw new KJobRestartException(e);
     	}
	
     	return err; 
	}
	
	/**
	 * Adds a new file transfer to the component
	 */
	public void addFileTransfers(Future<Integer> fut){
		// The list is created on first use, so transferStatus stays null for components without
		// transfers.
		if (transferStatus == null) { 
			transferStatus = new ArrayList<Future<Integer>>(); 
		}
		
		transferStatus.add(fut);
	}
	
	/**
	 * Cancels transfers immediately
	 */
	public void cancelFileTransfers(){
		if (transferStatus == null) {
			return;
		}
		// cancel(true) also interrupts transfers already running. Futures stay in the list, so
		// transfersInProgress still reports true afterwards.
		for (Future<Integer> fut : transferStatus) 
			fut.cancel(true);
	}
	
	/**
	 * Checks if there are still transfers in progress
	 * @return true if transfers were registered
	 */
	public boolean transfersInProgress(){
		// True whenever any transfer was registered, even finished or cancelled ones. It does not
		// check isDone.
		return transferStatus != null && !(transferStatus.isEmpty());
	}
	
	/**
	 * Returns cluster directory service, where the component is running
	 * @return 
	 */
	public String getCds() {
		return cds;
	}

	/**
	 * Sets cluster directory service, where the component is running
	 * @param cds the cluster directory service to set
	 */
	public void setCds(String cds) {
		this.cds = cds;
	}

	/**
	 * Returns clusters Reservation Port
	 * @return kreservePort
	 */
	public int getKreservePort() {
		return kreservePort;
	}

	/**
	 * Sets clusters Reservation Port
	 * @param kreservePort 
	 */
	public void setKreservePort(int kreservePort) {
		this.kreservePort = kreservePort;
	}
	
	/**
	 * Sets up the estimated component runtime
	 */
	public void setEstimatedRuntime(long estimatedRuntime) {
		// Stored as given, while JCompSchedInfo converts minutes to milliseconds.
		this.estimatedRuntime= estimatedRuntime;
	}
}
