/*
 * Forwards a job's statistics to the DBManager call for submission, placement or run data, unless
 * the scheduler's TESTING setting contains YES.
 */
package org.bralevo.common;

import org.bralevo.internals.Globals;
import org.bralevo.internals.JobSchedInfo;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.Utils;

/**
 * Main class to write the statistics logging
 * 
 */
public class LogOutput {

	public void log2DB(JobSchedInfo job, Globals.LogData log) {

		String testing = null;
		testing = Utils.readConfigFile("TESTING", Globals.Module.SCHEDULER);
		// This is a substring match, so any TESTING value containing YES skips every database
		// write.
		if (testing.indexOf("YES") != -1) {
			KLogger.debug("LogOutput is running on Test mode");
			return;
		}

		switch (log) {
		case SUBMDATA:
			DBManager.logSubmissionData(job);
			break;
		case PLACEDATA:
			DBManager.logPlacingData(job);
			break;
		case RUNDATA:
			DBManager.logrunData(job);
			break;
		// Any other LogData value writes nothing.
		default:
			break;
		}
	}
}
