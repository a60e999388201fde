package org.bralevo.internals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bralevo.internals.Globals.Claim;
import org.bralevo.internals.Globals.JobType;
import org.bralevo.internals.Globals.Policy;
import org.bralevo.internals.Globals.Priority;
import org.bralevo.internals.Globals.Status;

/**
 * This is an abstract class for holding job's meta information and required resources in a unified form
 */
public abstract  class AJobInfo {

    private int jobNo;
    private long AST;					// Average Slowdown Time for complete job 
    private long JAT;					// Job Arrival Time to the scheduler
    
    // Estimated runtime of the complete job (longest reported estimated runtime of all components)
	protected long ERT;
	
	private Policy placePolicy;
    private Priority priority;
    private Claim claimType;
    private boolean coallocate;
    //whether communication-related optimizations must be turned on for this job
    private boolean optimizeComm = false;
	private String excludeClusters = null;
    /**
     * Atomic so that concurrent addJobTrycount calls from several threads are all counted.
     */
    private AtomicInteger jobTryCount = new AtomicInteger(0); 
    /**
     * Null until set. JobRunnerInfo.setSchedInetAddr fills it only while it is still null.
     */
    private InetSocketAddress remoteInetAddr = null;

    private String JDS; 				// Job Description String
    private String tmpData = null;	
    /**
     * Guarded by this job's monitor. lockTmpData waits while another thread holds the lock.
     */
    private boolean tmpDataLock = false;
    
    /**
     * Every job is RIGID until setJobType is called.
     */
    private JobType jobType = JobType.RIGID;
    
    /**
     * Each subclass applies these over its own component list.
     */
    public abstract boolean isJobStatus(Status status);
    public abstract void setJobStatus(Status status);

    
    /**
	 * @return the claimType
	 */
	public Claim getClaimType() {
		return claimType;
	}
	/**
	 * @param claimType the claimType to set
	 */
	public void setClaimType(Claim claimType) {
		this.claimType = claimType;
	}
	/**
	 * @return the coallocate
	 */
	public boolean isCoallocate() {
		return coallocate;
	}
	/**
	 * @param coallocate the coallocate to set
	 */
	public void setCoallocate(boolean coallocate) {
		this.coallocate = coallocate;
	}
	/**
	 * Returns the clusters where components shall NOT be scheduled to.
	 * @return site addresses.
	 */
	public List<String> getExcludeClusters() {
		
		// Returns null, not an empty list, when no exclusions were ever set.
		String[] sites = null;
		List<String> hosts = null;
		
		if(excludeClusters != null) {
			hosts = new ArrayList<String>();
			// Each comma-separated entry is checked on its own. Entries that Utils.validateAddress
			// rejects (null) are dropped, so "a,bad,b" yields at most two hosts.
			sites = excludeClusters.split(",");
			
			for (int i=0; i < sites.length; i++) {
				String tmp = Utils.validateAddress(sites[i]);
				if(tmp!=null)
					hosts.add(tmp);
			}
		}
		
		return hosts;
	}
    /**
	 * Sets up execution sites (comma separated) where components shall NOT be scheduled.
	 * @param excludeClusters sites' addresses
	 */
	public void setExcludeClusters(String excludeClusters) {

		// Accumulates instead of overwriting: setting "a" and then "b" stores "a,b".
		if(this.excludeClusters == null)
			this.excludeClusters = excludeClusters;
		else
			this.excludeClusters = this.excludeClusters + "," + excludeClusters;
	}    
    
    /**
     * Returns scheduling job-id
     * @return integer
     */
    public int getJobNo(){
    	return this.jobNo;
    }
    
    /**
     * @param jobNo the job number to set
     */
    public void setJobNo(int jobNo) {
        this.jobNo = jobNo;
    }
    
    /**
	 * Returns how many times this job was restarted by the scheduler.
	 * @return number of job's rescheduling tries.
	 */
	public int getJobTryCount() {

		return jobTryCount.get();
	}

	/**
	 * Increases job's try count (upon job arrivals or rescheduling).
	 */
	public void addJobTrycount() {

		jobTryCount.incrementAndGet();
	}
    
    /**
     * @return the Policy
     */
    public Policy getPlacePolicy() {
        return placePolicy;
    }
    
    /**
     * @param placePolicy the placePolicy to set
     */
    public void setPlacePolicy(Policy placePolicy) {
        this.placePolicy = placePolicy;
    }
    
    /**
     * @return the priority
     */
    public Priority getPriority() {
        return priority;
    }
    
    /**
     * @param priority the priority to set
     */
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

	/**
	 * Returns the address of the scheduler's receiving socket.
	 * 
	 * @return address
	 */
	public InetSocketAddress getRemoteInetAddr() {

		return remoteInetAddr;
	}

	/**
	 * Sets the address of the scheduler's receiving socket.
	 * 
	 * @param address
	 */
	public void setRemoteInetAddr(InetSocketAddress remoteInetAddr) {

		this.remoteInetAddr = remoteInetAddr;
	}
    
	/**
	 * @return the JDS
	 */
	public String getJDS() {
		return JDS;
	}

	/**
	 * @param jDS the JDS to set
	 */
	public void setJDS(String jDS) {
		JDS = jDS;
	}

	/**
	 * @return the aST
	 */
	public long getAST() {
		return AST;
	}

	/**
	 * @param AST the AST to set
	 */
	public void setAST(long aST) {
		AST = aST;
	}

	/**
	 * @return the jAT
	 */
	public long getJAT() {
		return JAT;
	}

	/**
	 * @param jAT the jAT to set
	 */
	public void setJAT(long jAT) {
		JAT = jAT;
	}
	
	/**
	 * Returns a place where larger data objects can be stored.
	 * @return the tmpData
	 */
	public String getTmpData() {
		return tmpData;
	}

	/**
	 * Sets a place where larger data objects can be stored.
	 * @param tmpData the tmpData to set
	 */
	public void setTmpData(String tmpData) {
		this.tmpData = tmpData;
	}
	
	/**
	 * Returns the type of the job.
	 * @return the jobType
	 */
	public JobType getJobType() {
		return jobType;
	}

	/**
	 * Sets the type of the job.
	 * @param jobType the jobType to set
	 */
	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
	
	/**
	 * Checks whether data from the tmpData field is locked for other threads. 
	 * @return true if data is locked
	 */
	public synchronized boolean isTmpDataLocked() {
		return tmpDataLock;
	}
	
	/**
	 * Locks data in the tmpData field such that only one thread will access it at a particular time.  
	 */
	public synchronized void lockTmpData() {
		while (tmpDataLock) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new KRuntimeException(e);
			}
		}
		this.tmpDataLock = true;
	}
	
	/**
	 * Unlocks access to data in tmpData field, allowing its access by other threads. 
	 */
	public synchronized void unlockTmpData() {
		this.tmpDataLock = false;
		notifyAll();
	}
	
	/**
	 * Returns job's estimated runtime
	 * @return The estimated runtime of the complete job (longest reported of all components)
	 */
	public long getERT() {
		// ERT is protected so that each subclass's setERT() can derive it from its components.
		return ERT;
	}
	
	/**
	 * Sets job's estimated runtime
	 */
	public void setERT(long ert) {
		this.ERT = ert;
	}
	/**
	 * @return the optimizeComm
	 */
	public boolean isOptimizeComm() {
		return optimizeComm;
	}
	/**
	 * @param optimizeComm the optimizeComm to set
	 */
	public void setOptimizeComm(boolean optimizeComm) {
		this.optimizeComm = optimizeComm;
	}
    
    

}
