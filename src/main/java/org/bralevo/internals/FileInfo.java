package org.bralevo.internals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This is a class that encapsulates information about a file. 
 *
 */

public class FileInfo implements Comparator<FileInfo>{

	/* URL of the file, including protocol, hostname, path and the filename
	 */
	private String url = null;
	/* A list of replica sites for this file, i.e., where the file resides (full scheduler addresses)
	 */
	private List<String> replicas = null;
	/* The estimated file transfer time
	 */
    private long FTT = 0;		
	/* The size of the file in bytes
	 */
	private long size = 0;
    /* A boolean value marking whether the file must be transferred to its execution site
     * or it is local to its cluster
     */
    private boolean toTransfer = false;

    public boolean isToTransfer() {
		return toTransfer;
	}
	public void setToTransfer(boolean toTransfer) {
		this.toTransfer = toTransfer;
	}
	/**
	 * Initializes the corresponding fields of a FileInfo object
	 * @param filename. Full filename, including location (url)
	 * @param size. The file size in bytes
	 */
	public FileInfo (String filename, long size){
		this.url = filename;
		
		// Both constructors create an empty replica list, so addReplica and retainReplicas work
		// right after construction.
		replicas = new ArrayList<String>();
		this.size = size;
	}
	
	public FileInfo (){
		
		replicas = new ArrayList<String>();
	}
	
	/**
	 * @return the filename
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param filename the file name to set
	 */
	public void setUrl(String filename) {
		this.url = filename;
	}
	
	/**
	 * @return the FTT
	 */
	public long getFTT() {
		return FTT;
	}
	/**
	 * @param FTT the FTT to set
	 */
	public void setFTT(long ftt) {
		this.FTT = ftt;
	}
	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}
	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
	
	 /** 
		 * Compares two objects of type FileInfo by FTT (File transfer time estimate)
		 * 
		 *@param o1 first FileInfo object
		 *@param o2 second FileInfo object
		 *@return positive if o1 has greater FTT than o2, negative if o1 has smaller, 0 if equal
		 */
	    public int compare(FileInfo o1, FileInfo o2) {
	    	// Ascending by FTT, so the shorter transfer sorts first. The instance itself is ignored,
	    	// so any FileInfo can serve as the comparator.
	    	return Long.compare(o1.getFTT(), o2.getFTT());
	    }
	public List<String> getReplicas() {
		return replicas;
	}
	
	public void setReplicas(List<String> replicaSites) {
		// Keeps the caller's list object, so later edits to either side are shared.
		this.replicas = replicaSites;
	}

	public void addReplica(String site){
		this.replicas.add(site);
	}
	
	public String getReplica(){
		// The first replica counts as the chosen one. An empty list throws
		// IndexOutOfBoundsException.
		return replicas.get(0); 
	}
	
	public void retainReplicas(List<String> list){
		// Keeps only replicas also present in list (matched by equals). Removed entries are not
		// restored by a later call.
		this.replicas.retainAll(list);	
	}
}
