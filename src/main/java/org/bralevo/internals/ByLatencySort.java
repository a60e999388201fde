package org.bralevo.internals;

import java.util.Comparator;

/**
 * This is a class that realizes sorting the cluster list. The latter is sorted
 * ascending by the average network latency of each cluster
 *
 */

public class ByLatencySort implements Comparator<SiteInfo> {
    /** 
	 * Compares two objects of type SiteInfo by average network latency  
	 * 
	 *@param o1 first SiteInfo object
	 *@param o2 second SiteInfo object
	 *@return 1 if o1 has greater avg latency than o2, -1 if o1 has smaller, 0 if equal
	 */
    public int compare(SiteInfo o1, SiteInfo o2) {
    	// Only the sign of the float difference is used, so a gap of 0.4 still orders the pair
    	// instead of truncating to 0. The result is always -1, 0 or 1, giving ascending latency.
    	float tmp = o1.getAvgLatency() - o2.getAvgLatency(); 
    	int rVal = 0; 
    	
    	if(0 == tmp)
    		rVal = 0;
    	else{
    		rVal = ((tmp < 0)?(-1):(1));  
    	}
        return rVal;
    }
}
