/*
 * Builds text commands and sends each one over a new TCP connection. Every message is the command
 * name, then "#jobNo:componentID:tryCount#", then a payload that depends on the command. The
 * scheduler-side send goes to the job's remote address, the runner-side send goes to the scheduler
 * address, and the reporter form carries free text. For JOB_NEW the runner packs policy flags,
 * identity and a reduced RSL multi-request built through the JDL and DM modules; that packing also
 * sets the job's priority from the wall time. Failures while building the description end the
 * process.
 */
package org.bralevo.common;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.bralevo.DM.IFileTransfer;
import org.bralevo.JDL.JobDescriptionLanguage;
import org.bralevo.internals.FileInfo;
import org.bralevo.internals.Globals;
import org.bralevo.internals.JCompRunnerInfo;
import org.bralevo.internals.JCompSchedInfo;
import org.bralevo.internals.JobRunnerInfo;
import org.bralevo.internals.JobSchedInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;
import org.bralevo.internals.Utils;

public class CommandCenter {

	/*
	 * Schedinfo side
	 */ 
	public static void send(JobSchedInfo job,int componentID,
			Globals.KOALA_CMDS cmd) {
		JCompSchedInfo component = null;

		StringBuffer cmdLine = new StringBuffer(cmd.toString());
		// For job 7, component 0 and try 1, the header is "#7:0:1#"; a JOB_ID command for a job
		// with 2 components then ends in "#7:0:1#2".
		cmdLine.append("#" + job.getJobNo() + ":" + componentID + ":"+job.getJobTryCount()+"#");

		// The component stays null when componentID is 0, so commands whose payload reads a
		// component need a positive id.
		if (componentID > 0)
			component = job.getJobComponent(componentID);

		switch (cmd) {
			case JOB_ID: 
				cmdLine.append(job.countComponents());
				break;
			case COMPONENT_PLACED:
				cmdLine.append(component.getExecSite());
				break;
			case TRANSFER_FILES:
				// With no file list the payload stays empty.
				if (component.getFileSites()==null)
					break;
				
				KLogger.debug("Total number of files to transfer "+component.getFileSites().size());
				if (component.getFileSites().isEmpty())
					cmdLine.append("DONT_TRANSFER!");
				else
					for (FileInfo file : component.getFileSites()) {
						// Each file adds "DONT_TRANSFER!" or "replica:url->execSite:url!"; for
						// example replica a, url /d/f and site b give "a:/d/f->b:/d/f!".
						if (!file.isToTransfer()) {
							cmdLine.append("DONT_TRANSFER!");
							continue;
						}
						cmdLine.append(file.getReplica() + ":"
								+ file.getUrl() + "->");
						cmdLine.append(component.getExecSite() + ":"
								+ file.getUrl() + "!");

					}
				// delete the last !
				int index = cmdLine.lastIndexOf("!");
				// This removes the last '!' found anywhere in the buffer, which here is the
				// separator after the final file entry.
				if (index > 0)
					cmdLine.deleteCharAt(index);

				break;
			case COMPONENT_SUBMIT:
				cmdLine.append(component.getSize());
				break;
			case CLEAR_COMPONENT_RESERVATION:
				cmdLine.append(component.getSize());
				break;
			case JOB_ABORT:
				cmdLine.append("Aborting the job");
				break;
			case JOB_GROW:
				// The pending data is appended and its last '!' removed; unlike JOB_SHRINK, the
				// data is neither cleared nor unlocked here.
				cmdLine.append(job.getTmpData());				
				int i = cmdLine.lastIndexOf("!");
				if (i>0)
					cmdLine.deleteCharAt(i);
				break;
				
			case JOB_SHRINK:
				cmdLine.append(job.getTmpData());
				// The data is copied into the message first, then cleared and unlocked, so the
				// next holder of the lock finds it empty.
				job.setTmpData(null);
				job.unlockTmpData();
				break;
		}
		send(job.getRemoteInetAddr(), cmdLine.toString());
	}
	
	/*
	 * Runner side
	 */
	public static void send(JobRunnerInfo job,int componentID, Globals.KOALA_CMDS cmd) {
		JCompRunnerInfo component = null;
		
		StringBuffer cmdLine = new StringBuffer(cmd.toString());
		cmdLine.append("#" + job.getJobNo() + ":" + componentID + ":"+job.getJobTryCount()+"#");

		if (componentID > 0)
			component = job.getComponent(componentID);
		
		switch (cmd) {
		case CLEAR_COMPONENT_RESERVATION: 
			cmdLine.append(component.getSize());
			break;
		case JOB_ABORT:
			cmdLine.append(job.getAST()+":"+job.getJAT());
			break;
		case JOB_SHRINK:
			cmdLine.append(job.getTmpData());
			job.setTmpData(null);
			job.unlockTmpData();
			break;
		case JOB_NEW:
			cmdLine.append(packSchedBuffer(job));			
			break;
		case ACK_GROW:
			cmdLine.append(job.getTmpData());
			job.setTmpData(null);
			job.unlockTmpData();
            break;
		case JOB_RESTART:
			// The payload lists the execution sites of failed components, separated by commas;
			// with no failures it stays empty and no comma is removed.
			for (JCompRunnerInfo comp:job.getComponents())
			if (comp.getStatus()==Globals.Status.COMPONENT_FAIL)
				cmdLine.append(comp.getExecSite()+",");
			// delete the trailing comma
			int index = cmdLine.lastIndexOf(",");
			if (index > 0)
				cmdLine.deleteCharAt(index);			
			break;
		case JOB_DONE: 
			cmdLine.append(job.getAST()+":"+job.getJAT());
			break;
		}
		send(job.getSchedInetAddr(),cmdLine.toString());
	}

	public static void send(JobSchedInfo job, String msg) {
		StringBuffer cmdLine = new StringBuffer(Globals.KOALA_CMDS.REPORTER.toString());
		// Reporter messages always use component 0.
		cmdLine.append ( "#"+job.getJobNo()+":"+0 + ":"+job.getJobTryCount()+"#"); 
		cmdLine.append(msg);
		send(job.getRemoteInetAddr(),cmdLine.toString());
		
	}
	
	/**
	 * The message is written in the platform default charset, and each call opens and closes its
	 * own connection.
	 */
	private static void send(InetSocketAddress ch, String buffer) {
		SocketChannel toClient = null;
		KLogger.debug("Sending to " + ch.getHostName() + " payLoad: " + buffer);
		try {
			// sending a reponse back to client
			//opening a channel
			toClient = SocketChannel.open(ch);
			// open(remote) connects in blocking mode, so finishConnect normally reports true at
			// once.
			if (toClient.finishConnect())
				toClient.write(ByteBuffer.wrap(buffer.getBytes()));
			else {
				KLogger.info("Connection failed to finish ");
			}
		} catch (ConnectException e) {
			KLogger.error("Cannot connect to the remote site");
			// ConnectException is caught before IOException because it is a subclass of it; its
			// cause is not passed on.
			throw new KRuntimeException();
		} catch (IOException e) {
			KLogger.error(e.getMessage());
			throw new KRuntimeException(e);
		} finally {
			// A failure while closing also throws, and that exception replaces any exception from
			// the try block.
			try {
				if (toClient != null)
					toClient.close();
			} catch (IOException e) {
				KLogger.error(e.getMessage());
				throw new KRuntimeException(e);
			}
			toClient = null;
		}
	}

	/**
	 * Fields are joined with '!'. A flexible, co-allocating job with no exclusions gives
	 * "Policy=<FCM>!PORT=..!User=..!Runner=..!Priority=..!JDS=+..!JobType=..!". When neither
	 * flexible nor cluster-minimise is set, the policy comes from the runners' DPLACEMENT_POLICY
	 * setting; when both are set, two Policy fields are sent.
	 */
	private static String packSchedBuffer(JobRunnerInfo job) {
		StringBuffer schedBuffer = new StringBuffer();
		String SEP1 = "!";
		// processing policy
		if (job.isFlexible())
			schedBuffer.append("Policy="+Globals.Policy.FCM.toString() + SEP1);
		if (job.isClusterMinimize())
			schedBuffer.append("Policy="+Globals.Policy.CM.toString() + SEP1);
		if (job.isOptimizeComm())
			schedBuffer.append("OptimizeComm"+SEP1);
		if (!job.isFlexible() && !job.isClusterMinimize())
			schedBuffer.append("Policy="+Utils.readConfigFile("DPLACEMENT_POLICY",
					Globals.Module.RUNNERS)
					+ SEP1);

		// add coallocation support if needed
		if (!job.isCoallocate()) {
			schedBuffer.append("nocoal" + SEP1);
		}

		// exclude clusters
		List<String> hosts = job.getExcludeClusters();
		if (hosts != null) {
			schedBuffer.append("Exclude=");
			for (String host : hosts) {
				schedBuffer.append(host + ",");
			}
			// The hosts a and b give "Exclude=a,b!" once the trailing comma is removed.
			int index = schedBuffer.lastIndexOf(",");
			schedBuffer.deleteCharAt(index);
			schedBuffer.append(SEP1);
		}

		
		// job description for the scheduler
		String jobdescription = getSchedJDS(job);
		if (jobdescription == null) {
			KLogger.error("Runner: Cannot read the JDF file");
			System.exit(1);
		}

		// Send port PORT=xxxxx
		schedBuffer.append("PORT=" + job.getLocalPort() + SEP1);
		// Send user name : User=username
		schedBuffer.append("User=" + System.getenv("USER") + SEP1);
		// Send Client name
		schedBuffer.append("Runner=" + job.getRunnerName() + SEP1);
		//send job prio
		schedBuffer.append("Priority="+ String.valueOf(job.getPriority()) + SEP1);
		// Send JOB DESCRIPTION
		schedBuffer.append("JDS=" + jobdescription + SEP1);
		
		//add the job type
		schedBuffer.append("JobType="+job.getJobType().toString()+SEP1);
		return schedBuffer.toString();
	}
	
	/**
	 * Malleable jobs always get SUPERLOW. Otherwise, with wall time in the job's units: 60 or more
	 * gives SUPERLOW, 5 or less SUPERHIGH, 15 to 59 LOW and 6 to 14 HIGH. For example, 10 gives
	 * HIGH and the default of 15 gives LOW.
	 */
	private static void setJobPriority(int maxWallTime, JobRunnerInfo runInfo){
         
           	if  (runInfo.getJobType()==Globals.JobType.MALLEABLE) {
        		runInfo.setPriority(Globals.Priority.SUPERLOW_PRIORITY);
        		return;
        	}
             
           if (maxWallTime >=60 ) {
               runInfo.setPriority(Globals.Priority.SUPERLOW_PRIORITY);
               return;
           }
           
           if ( maxWallTime <= 5) {
           	runInfo.setPriority(Globals.Priority.SUPERHIGH_PRIORITY);
           	return;
           }
           if (maxWallTime >= 15) {
           	runInfo.setPriority(Globals.Priority.LOW_PRIORITY);
           	return;
           }
           if (maxWallTime < 15) {
           	runInfo.setPriority(Globals.Priority.HIGH_PRIORITY);
           	return;
           }
        }
	
	private static String getSchedJDS(JobRunnerInfo job) {
		// The result is a "+" multi-request with one "(&...)" part per component. A component with
		// count=4 and no other tags gives "(&( count=4)( maxWallTime=15))".
		StringBuffer buf = new StringBuffer("+");
		String walltime = null;
		int wall = 0;
		
		JobDescriptionLanguage JDL = RFModuleFactory.getJDL();
		
		if (JDL==null) {
			KLogger.error("Runner: The JobDescriptionLanguage module is not registered");
			System.exit(1);
		}
		
		if (!JDL.validateJDF(job.getJDS())) {
			KLogger.error("Runner: Syntax error in your JDF");
			System.exit(1);
		}
		
		
		 try {
			 
			
			 for (String cds :JDL.getComponentsDescription(job.getJDS())){
		        	String count= JDL.getSingle("count",cds);
		        	if (count!=null) {
		                buf.append("(&");	
		     			buf.append("( count="+count+")");
		        	} else {
		        		buf.append("(&");
		                buf.append("( count=1)");	
		        	}        
		        	String rmc= JDL.getSingle("resourcemanagercontact",cds);
		        	if (rmc!=null){
		                buf.append("( resourcemanagercontact="+rmc+")");	
		        	    }    
		        	walltime= JDL.getSingle("maxWallTime",cds);
		        	// A missing maxWallTime defaults to 15; a value that is not a number throws,
		        	// which the catch below turns into an exit.
		        	wall = walltime==null?15:Integer.parseInt(walltime);
		        	 buf.append("( maxWallTime="+wall+")");
		        
		        	List<String> list = JDL.getMulti("stagein", cds);
		        	if (list!=null) {
		        		IFileTransfer dm=RFModuleFactory.getDM();
		        		KLogger.debug("The DM to use is "+dm.getClass().getName());
		        		buf.append("( stagein = ");
		        		for (String url :list) {
		        			// An entry with no ':' is prefixed with the HOSTNAME environment
		        			// variable, so it names a file on the local host.
		        			String[] host_file=url.split(":");
		        				if (host_file.length<2)
		        					url=System.getenv("HOSTNAME")+":"+url;
		        				if (dm.isRemoteFilePresent(url)) {
			        				long size=dm.getRemoteFileSize(url);
		        					// Sizes are sent in whole MiB by integer division, so
		        					// 3,000,000 bytes gives 2.
		        					buf.append(url+":"+size/1048576+" ");
		        				}
		        				else {
		        					// A missing input file ends the process.
		        					KLogger.error("RUNNER - The input file "+url+" does not exist");
		        					System.exit(-1);
		                        	buf.append("\"\"");
		        				}
		        				
		        		}
		        		buf.append(")");
		        	}
		        	
		        	buf.append(")");
		        
			 }
		 } catch (Exception e) {
			 // Any exception in the loop, including one from the DM module or from parsing, ends
			 // the process with status -1.
			 if (KLogger.isVerbose())
				 e.printStackTrace();
			   KLogger.error ("There is a syntax error in your JDF ");
			   System.exit(-1);
		 } 
		 
		 // wall holds the value of the last component processed; with no components it stays 0,
		 // which gives SUPERHIGH unless the job is malleable.
		 setJobPriority(wall,job);
		 
		 KLogger.debug("JDS to the scheduler: "+ buf.toString());
		 return buf.toString();
		
	}
}
