package org.bralevo.internals;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class contains site specific information such as;
 * site usability, hostname and structures used for scheduling
 *
 */
public class SiteInfo {	
	
	private String hostname; 		/* hostname this site info is associated with */
	
	/* keep nodes, current workload and number errors */
	private AtomicInteger totalNodes = null;
	private AtomicInteger availNodes = null;
	private AtomicInteger errorCount = null;
	
	/* creation time of this site info */
	private long initTime;
	
	/* average latency value */
	private float avgLatency = 0.0f;
	
	/* network metrics with their values */	
	HashMap<String,Float> netInfo = null;
	
	/* keeps detailed information for reservations 'resvID' and value 'nrNodes' */
	HashMap<Integer,Integer> reservationTable = new HashMap<Integer,Integer>();

	/* empty constructor */
	public SiteInfo() {
		
	}
	
	/* more relevant constructor use it */
	public SiteInfo(String hostname) {
		this.hostname = hostname;
		// Creation time in milliseconds since the epoch.
		this.initTime = System.currentTimeMillis();
		this.totalNodes = new AtomicInteger(0);
		this.availNodes = new AtomicInteger(0);
		this.errorCount = new AtomicInteger(0);
	}
	
	/** 
	 * Return the number of nodes a cluster can run
	 * in order not to contradict subsequent reservations.
	 * @return
	 */
	public int nodes2Schedule() {
		// Can go negative when reserved nodes exceed available ones; callers get the raw
		// difference.
		return (availNodes.get() - getReservation());
	}
	
	/* getter and setters for various information */
	public int getAvailNodes() {
		return availNodes.get();
	}

	public void setAvailNodes(int availNodes) {
		this.availNodes.set(availNodes);
	}

	public int getErrorCount() {
		return errorCount.get();
	}

	public void setErrorCount(int errorCount) {
		this.errorCount.set(errorCount);
	}
	
	public void addErrorCount() {
		this.errorCount.incrementAndGet();
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public long getInitTime() {
		return initTime;
	}

	public void setInitTime(long initTime) {
		this.initTime = initTime;
	}
	
	public int getReservation() {
		int sum = 0;
		
		// Sums node counts over every reservation id; zero when the table is empty.
		for (Integer key : reservationTable.keySet()) {
			sum += reservationTable.get(key);
		}
		return sum;
	}
	
	public int getReservation(int id) {
		Integer rVal = reservationTable.get(id);
		if(rVal == null) {
			// Unknown ids count as zero reserved nodes rather than an error.
			return 0;
		} else {
			return rVal;
		}
	}

	public void addReservation(int id, int value) {
		
		// Repeated adds under one id accumulate: adding 2 then 3 under id 7 stores 5.
		if(reservationTable.containsKey(id)) {
			value += reservationTable.get(id);
		} 
		reservationTable.put(id, value);
	}
	
	public void removeReservation(int id) {
		if(reservationTable.containsKey(id)) {
			reservationTable.remove(id);
		} 	
	}
	
	/* in case remove request is received for smaller number of nodes */
	public void removeReservation(int id,int value) {
		int nodes;
		if(reservationTable.containsKey(id)) {
			// Subtracts from the stored count: 5 reserved minus 3 keeps 2, while minus 5 or more
			// drops the entry entirely.
			nodes = reservationTable.get(id) - value;
			reservationTable.remove(id);
			if(nodes > 0) {
				reservationTable.put(id, nodes);
			}
		} 	
	}
	
	

	public int getTotalNodes() {
		return totalNodes.get();
	}

	public void setTotalNodes(int totalNodes) {
		this.totalNodes.set(totalNodes);
	}
	
	/** 
	 * Function to determine site is usable in terms of consecutive errors
	 */
	public boolean isUsable() {
		// A count equal to the limit still counts as usable; only exceeding it makes the site
		// unusable.
		if(errorCount.get() > Globals.MAX_SITE_ERROR_COUNT) {
			return false;
		} else {
			return true;
		}
	}
	
	/** 
	 * Function to set site is back from errors
	 */
	public void setUsable() {
		// Resetting the counter is the only way shown here to make a site usable again.
		errorCount.set(0);
	}
	
	/** 
	 * Return the site utilization; currently always 0.
	 * @return
	 */
	public int getUtilization() {
		return 0;
	}

	
	/**
	 * Obtain network metrics - net-info
	 * @param key
	 * @return value
	 */
	public float getNetInfo(String key) {
		return netInfo.get(key);
	}
	
	/**
	 * Set network metrics - net-info
	 * @param key
	 * @param value
	 */
	public void setNetInfo(String key, float value) {
		// The map is created on the first write only.
		if(netInfo == null) {
			netInfo = new HashMap<String,Float>();
		}
		netInfo.put(key,value);
	}
	
	/**
	 * Obtain average latency
	 * @return
	 */
	public float getAvgLatency() {
		return avgLatency;
	}

	/**
	 * Set the average latency
	 * @param avgLatency
	 */
	public void setAvgLatency(float avgLatency) {
		this.avgLatency = avgLatency;
	}
	
}
