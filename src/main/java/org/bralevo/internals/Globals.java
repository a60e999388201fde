/*
 * Holds the package's shared static settings and the enumerations that the job, component and
 * logging classes use; code refers to the nested enums as Globals.Status, Globals.Module and so
 * on. KOALA_DIR is read from the environment once, when the class loads, so it is null if
 * KOALA_HOME is unset.
 */
package org.bralevo.internals;

public class Globals {
    
	// This is KOALA directory, to be provided by the KOALA_HOME environment variable
	public static String KOALA_DIR = System.getenv("KOALA_HOME");
        
    /**
     * Public and non-final, so any class can change it at run time; it starts at zero.
     */
    public static int MAX_SITE_ERROR_COUNT = 0;
    
   public enum JobType {RIGID,MALLEABLE,OMPI,MPICH,SEQUENTIAL,PSA,BoT};
	
    	public enum KOALA_CMDS {
		JOB_NEW,
		JOB_ID,
		JOB_ABORT,
		JOB_DONE,
		COMPONENT_SUBMIT,
		TRANSFER_FILES,
		REPORTER,
		JOB_RESTART,
		COMPONENT_RESTART,
		UPDATE_SOFT_ERROR_COUNT,
		CLEAR_COMPONENT_RESERVATION,
		COMPONENT_PLACED,
		APPLICATION_CALLBACK,
		JOB_GROW,
		JOB_SHRINK,
		ACK_GROW
    	}
    	
    	/**
    	 * The job classes' setJobStatus changes every component except COMPONENT_FROZEN ones, and
    	 * status checks compare with != only, so reordering these constants changes no logic shown
    	 * here.
    	 */
    	public enum Status { 
    		COMPONENT_NEW,
    		COMPONENT_PLACED,
    		COMPONENT_CLAIMED,
    		COMPONENT_PENDING,
    		COMPONENT_FAIL,
    		COMPONENT_ACTIVE,
    		COMPONENT_DONE,
    		COMPONENT_FILES_TRANSFER_DONE,
    		COMPONENT_FROZEN}; 
	
	public enum Policy {CF , WF , FCM , CM}; // CM - Close To Files, FCM - Flexible Close to Files
	public enum Priority {SUPERLOW_PRIORITY, LOW_PRIORITY, HIGH_PRIORITY, SUPERHIGH_PRIORITY};
	
        public enum Claim {ATOMIC, INCREMENTAL};

        public enum Module {SCHEDULER,RUNNERS};
        public enum Lang {ENGLISH, DUTCH};
        public enum SortBy {Latency, NodesAvail}
        public enum Resource {TOTAL_NODE_COUNT, AVAIL_NODE_COUNT, BANDWIDTH, LATENCY};
        public enum ErrorResponse {ABORT,RESTART};
        public enum LogData {SUBMDATA, PLACEDATA, COMPNDATA, RUNDATA};
	
}
