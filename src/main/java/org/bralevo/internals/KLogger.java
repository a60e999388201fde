package org.bralevo.internals;

import static org.bralevo.internals.Globals.KOALA_DIR;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.bralevo.internals.Globals.Lang;
import org.bralevo.internals.Globals.Module;

/**
 * Used to provide runtime information about KOALA's execution
 * 
 *
 */
public class KLogger {
	
	/**
	 * Every method logs through this one "org.bralevo" logger.
	 */
	private static Logger logger = Logger.getLogger("org.bralevo");
	
	public void init(Module module, Lang lang) throws IOException{
		// The configuration file is chosen by module, and both paths start from KOALA_DIR.
		if (module == Module.RUNNERS){
			PropertyConfigurator.configure(KOALA_DIR +"/etc/runners.log4j.properties");
		} else{
			PropertyConfigurator.configure(KOALA_DIR +"/etc/scheduler.log4j.properties");
		}
	}

	/** 
	 * Sets the log level (info, debug, error). 
	 * 
	 * @param level
	 */
	public static void setLogging(Level level) {
		Logger.getLogger("org.bralevo").setLevel(level);

		// Only DEBUG changes the layout, and switching to another level later does not restore the
		// old pattern.
		if (level == Level.DEBUG) {
			Logger rootLog = Logger.getRootLogger();

			if (null != rootLog.getAppender("A1")) {
				// The cast requires appender A1 to use a PatternLayout. Any other layout throws
				// ClassCastException.
				PatternLayout pl = (PatternLayout) rootLog.getAppender("A1").getLayout();
				if (null != pl) {
					pl.setConversionPattern("%-5p [%t]: %m%n");
					logger.debug("Logger set to produce detailed information");
				}
			}
		}
	}

	/** 
	 * Sends debug information into log file
	 * 
	 * @param msg
	 */
	public static synchronized void debug(String msg) {
		
		// Follows the effective level of "org.bralevo", which setLogging controls.
		if (isVerbose()) {
			logger.debug(msg);
		}
	}
	
	/** 
	 * Sends informational messages into log file
	 * 
	 * @param msg
	 */
	public static synchronized void info(String msg) {
		
		logger.info(msg);
	}
	
	/** 
	 * Sends error messages into log file
	 * 
	 * @param msg
	 */
	public static synchronized void error(String msg) {
		
		logger.error(msg);
	}
	
	/** 
	 * Checks if logging level is set to verbose
	 * @return true or false
	 */
	public static boolean isVerbose() {
		return logger.isDebugEnabled();
	}
}
