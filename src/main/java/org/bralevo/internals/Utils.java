package org.bralevo.internals;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * All the utility functions are in this
 * class.
 *
 */
public class Utils {
	
	/**
	 * This function reads the configuration file
	 * this will be passed to the use Globals.Module type
	 * to select the module - either runner or scheduler
	 * @param confElement
	 * @param module
	 * @return
	 */
	public static String readConfigFile(String confElement, Globals.Module module) {
		
		String rVal = null;
		String str = null;
		BufferedReader config = null;
		FileReader confFile = null;
		
		if(Globals.KOALA_DIR == null) {
			throw new RuntimeException("KOALA_HOME not set");
		}
		
		// Any module other than RUNNERS reads the scheduler configuration.
		String file = (module == Globals.Module.RUNNERS)?Globals.KOALA_DIR + "/etc/runners.conf":Globals.KOALA_DIR + "/etc/scheduler.conf" ;
		
		try {
			confFile = new FileReader(file);
			config = new BufferedReader (confFile);					
			/* split the lines from the configuration file for extracting
			 * configuration element and its value */
			while ((str = config.readLine()) != null) {
				// Only lines whose first character is '#' are skipped; an indented '#' is parsed
				// like any other line.
				if(str.startsWith("#")){
					continue;
				}
				// The limit -1 keeps a trailing empty value, so "KEY=" gives "".
				String[] splitedStr = str.split("=", -1);
				// Scanning goes on after a match, so the last matching line wins; the result stays
				// null when no line matches.
				if(splitedStr[0].trim().compareTo(confElement) == 0) {
					rVal = splitedStr[1].trim();
				}
			}
			
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Configuration file not found", e);
		} catch (IOException e) {
			throw new KRuntimeException(e);
		} finally {
			try {
				if(confFile != null) {
					confFile.close();
					confFile = null;
				}
				if(config != null) {
					config.close();
					config = null;
				}
			} catch (IOException e) {
				throw new KRuntimeException(e);
			}
			
		}
		return rVal;
	}
	
	/**
	 * After reading the hostnames it is required to validate 
	 * whether given or found in paths are correct and we get
	 * the correct address 
	 * @param host
	 * @return
	 */
	public static String validateAddress(String host){
		
		InetAddress addr = null;
		
		if(host == null) {
			return null;
		}
			
		try {
			addr = InetAddress.getByName(host);
			// Waits up to 8000 ms for the host to answer; an unreachable host yields null rather
			// than an exception.
			if(addr.isReachable(8000)) {
				// The caller receives the canonical hostname, which may differ from the name
				// passed in.
				host = addr.getCanonicalHostName();
			} else {
				KLogger.error("The host " + host  + " possibly not reachable ");
				return null;
			}			
		} catch (UnknownHostException e) {
			KLogger.error("The host " + host  + " address is incorrect ");
			if(KLogger.isVerbose()) {
				e.printStackTrace();
			}
			return null;
		} catch (IOException e) {
			KLogger.error("The host " + host  + " address is incorrect ");
			if(KLogger.isVerbose()) {
				e.printStackTrace();
			}
			return null;
		}
		return host;
	}
	
	/**
	 * Merging two lists: adds the elements of fromList
	 * that are not yet in finList
	 * @param finList
	 * @param fromList
	 */
	public static <E> List<E> mergeLists(List<E> finList, List<E> fromList){
		
		// Either list being null gives null, not an empty list.
		if(finList == null || fromList == null) {
			return null;
		}
		
		for(int i=0; i<fromList.size(); i++) {
			// finList is changed in place and returned; entries already repeated in it stay, and a
			// value repeated in fromList is added once.
			if(!finList.contains(fromList.get(i))){
				finList.add(fromList.get(i));
			}
		}
		return finList;
	}
	
	/**
	 * read all the contents of a file and send it to the
	 * requested 
	 * @param file
	 * @return
	 */
	public static String readFile(String file){
		
		BufferedReader reader = null;
		String line = null;
		StringBuffer resultString = null;
		
		try {
			reader = new BufferedReader (new FileReader(file));
			resultString = new StringBuffer();
			while(( line = reader.readLine()) != null){
				// Lines are joined with no separator, so a file holding "a" and "b" on two lines
				// yields "ab".
				resultString.append(line);
			}
		} catch (IOException e) {
			KLogger.error("Cannot read file : " +  e.getMessage());
			throw new KRuntimeException(e);
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					KLogger.error("Cannot close the file : " +  e.getMessage());
					throw new KRuntimeException(e);
				}
			}
		}		
		return resultString.toString();
	}
	
	/**
	 * Execute the given command as a process
	 * @param cmd
	 * @return stdout 
	 */
	public static synchronized String execCMD(String []cmd){
		Process p = null;
		InputStreamReader reader = null;
		BufferedReader in = null;
		String buf = null;
		
		try{
			// The method is synchronized, so only one command runs through here at a time.
			p = Runtime.getRuntime().exec(cmd);
			reader = new InputStreamReader(p.getInputStream());
			in = new BufferedReader(reader);
			// Only the first line of standard output is returned; null when the process prints
			// nothing.
			buf = in.readLine();
			
		} catch(IOException e) {
			KLogger.error("Cannot  execute the command " + cmd[0]);
			throw new KRuntimeException(e);
		} finally {
			try {
				if(reader != null) {
					reader.close();
				}
				if(in != null) {
					in.close();
				}
				if(p != null) {
					p.getErrorStream().close();
					p.getOutputStream().close();
				}
				reader = null;
				in = null;
			} catch (IOException e) {
				KLogger.error("Cannot  close IO streams ");
				throw new KRuntimeException(e);
			}
		}
		
		return buf;
	}
}
