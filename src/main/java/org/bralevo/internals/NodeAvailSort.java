package org.bralevo.internals;

import java.util.Comparator;

/**
 * This is a class that realizes sorting the cluster list. The latter is sorted
 * descending by the amount of available, not reserved processors of each cluster
 *
 */
public class NodeAvailSort implements Comparator<SiteInfo> {
    public int compare(SiteInfo o1, SiteInfo o2) {
        // Free nodes are the available count minus the reserved count. o2 comes first, so the
        // order is descending: free 3 against 10 gives 7, so the site with 10 sorts first.
        return o2.getAvailNodes() - o2.getReservation() - (o1.getAvailNodes() - o1.getReservation()); 
    }
}
