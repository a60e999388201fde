package org.bralevo.common;

import org.bralevo.DM.IFileTransfer;
import org.bralevo.JDL.JobDescriptionLanguage;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;

/**
 * 
 * Factory holding the Job Description Language and Data Management modules
 * registered for use by the other components
 * 
 */
public class RFModuleFactory {
	/** Job Description Language */
	private static JobDescriptionLanguage JDL = null;

	/** Data Management module */
	private static IFileTransfer DM = null;

	/**
	 * Registers the Job description as selected by user
	 * 
	 * @param jdl
	 */
	public static void registerJDL(JobDescriptionLanguage jdl) {
		// The field is assigned before logging, so a null argument clears the registration and
		// then throws.
		JDL = jdl;
		KLogger.debug("SharedFactory has registered " + JDL.getClass().getName());
	}

	/**
	 * Registers the Data Management as selected by user
	 * 
	 * @param dm
	 */
	public static void registerDM(IFileTransfer dm) {
		DM = dm;
		KLogger.debug("SharedFactory has registered " + DM.getClass().getName());
	}

	/**
	 * Returns the Data Management Module selected by the user
	 * 
	 * @return IFileTransfer
	 */
	public static IFileTransfer getDM() {

		return DM;
	}

	/**
	 * Returns the Job Description Language as selected by the user
	 * 
	 * @return JobDescriptionLanguage
	 */
	public static JobDescriptionLanguage getJDL() {
		return JDL;
	}

	/**
	 * Returns the Job Description Language instantiated as selected by the user
	 * with the cds given
	 * 
	 * @return JobDescriptionLanguage
	 */
	public static JobDescriptionLanguage getJDL(String cds) {
		JobDescriptionLanguage jdl = null;
		try {
			// Each call builds a fresh instance of the registered class, so every CDS gets its own
			// JDL. This needs registerJDL to have run first and a public no-argument constructor;
			// otherwise a NullPointerException or KRuntimeException is thrown.
			jdl = JDL.getClass().newInstance();
			jdl.setCDS(cds);
			return jdl;
		} catch (IllegalAccessException e) {
			KLogger.error("JDL - Failed to Instantiate JDL class ");
			throw new KRuntimeException(e);
		} catch (InstantiationException e) {
			KLogger.error("JDL - Failed to Instantiate JDL class ");
			throw new KRuntimeException(e);
		}
	}
}
